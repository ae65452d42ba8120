package com.alrivel.fnmp4parser.gpsparser;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads the GPS track that DOD cameras on the NT96650 embed in their MP4 files. getGpsData returns a list of
 * GpsParserData, or null when the file is not in this format.
 */
public class FNDOD96650GpsParser extends FNGpsParser {

	private File dataSource;

	public FNDOD96650GpsParser(File dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public ArrayList getGpsData() {
		throw new UnsupportedOperationException("pending: GPS tracks: the five MP4 GPS parsers, the map mode and the analysis screen");
	}
}
