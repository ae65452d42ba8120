/*
 * Binds one file to the shared indexed reader, passing true so each block must carry a length
 * field equal to Mp4Gps.RECORD; the index sits under moov/udta, and each call rereads the file.
 */
package com.alrivel.fnmp4parser.gpsparser;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads the GPS track that DOD cameras on the NT96660 embed in their MP4 files: the NT96660 records
 * (see FNNOVATEK96660GpsParser), indexed from the box moov/udta/"gps " instead. getGpsData returns a
 * list of GpsParserData, or null when the file is not in this format.
 */
public class FNDOD96660GpsParser extends FNGpsParser {

	private File dataSource;

	public FNDOD96660GpsParser(File dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public ArrayList getGpsData() {
		return Mp4Gps.readIndexed(dataSource, true, "moov", "udta", "gps ");
	}
}
