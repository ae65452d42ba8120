/*
 * Binds one file to the shared indexed reader, passing false so the 44-byte record starts right
 * after the tags at block offset 12; each getGpsData call rereads the file, nothing is cached.
 */
package com.alrivel.fnmp4parser.gpsparser;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads the GPS track that Novatek NT96650-based cameras embed in their MP4 files: one record a second,
 * each in a "free" box tagged "GPS ", indexed from the box moov/"gps " (see Mp4Gps.readIndexed).
 * getGpsData returns a list of GpsParserData, or null when the file is not in this format.
 */
public class FNNOVATEK96650GpsParser extends FNGpsParser {

	private File dataSource;

	public FNNOVATEK96650GpsParser(File dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public ArrayList getGpsData() {
		return Mp4Gps.readIndexed(dataSource, false, "moov", "gps ");
	}
}
