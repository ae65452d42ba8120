/*
 * Binds one file to the shared indexed reader, passing true so the record starts at block offset
 * 16, after a length field that must equal Mp4Gps.RECORD; each call rereads the file.
 */
package com.alrivel.fnmp4parser.gpsparser;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads the GPS track that Novatek NT96660-based cameras embed in their MP4 files: as the NT96650
 * does, but each block gives the record's length after its "GPS " tag (see Mp4Gps.readIndexed).
 * getGpsData returns a list of GpsParserData, or null when the file is not in this format.
 */
public class FNNOVATEK96660GpsParser extends FNGpsParser {

	private File dataSource;

	public FNNOVATEK96660GpsParser(File dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public ArrayList getGpsData() {
		return Mp4Gps.readIndexed(dataSource, true, "moov", "gps ");
	}
}
