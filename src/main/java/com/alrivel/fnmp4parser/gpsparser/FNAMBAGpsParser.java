/*
 * Binds one file to the shared NMEA reader: the constructor only stores the file, and each
 * getGpsData call reopens and rereads it, so nothing is cached between calls.
 */
package com.alrivel.fnmp4parser.gpsparser;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads the GPS track that Ambarella-based cameras embed in their MP4 files: NMEA RMC sentences, one
 * a second, as text in the box moov/udta/nmea (see Mp4Gps.readNmea). getGpsData returns a list of
 * GpsParserData, or null when the file is not in this format.
 */
public class FNAMBAGpsParser extends FNGpsParser {

	private File dataSource;

	public FNAMBAGpsParser(File dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public ArrayList getGpsData() {
		return Mp4Gps.readNmea(dataSource, "moov", "udta", "nmea");
	}
}
