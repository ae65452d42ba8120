/*
 * Binds one file to the shared indexed reader with no length field after the tag, and looks for
 * the index one box deeper, under udta; each getGpsData call rereads the file.
 */
package com.alrivel.fnmp4parser.gpsparser;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads the GPS track that DOD cameras on the NT96650 embed in their MP4 files: the NT96650 records
 * (see FNNOVATEK96650GpsParser), indexed from the box moov/udta/"gps " instead. getGpsData returns a
 * list of GpsParserData, or null when the file is not in this format.
 */
public class FNDOD96650GpsParser extends FNGpsParser {

	private File dataSource;

	public FNDOD96650GpsParser(File dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public ArrayList getGpsData() {
		return Mp4Gps.readIndexed(dataSource, false, "moov", "udta", "gps ");
	}
}
