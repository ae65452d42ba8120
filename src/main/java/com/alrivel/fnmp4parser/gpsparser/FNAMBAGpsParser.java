package com.alrivel.fnmp4parser.gpsparser;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads the GPS track that Ambarella-based cameras embed in their MP4 files. getGpsData returns a list of
 * GpsParserData, or null when the file is not in this format.
 */
public class FNAMBAGpsParser extends FNGpsParser {

	private File dataSource;

	public FNAMBAGpsParser(File dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public ArrayList getGpsData() {
		throw new UnsupportedOperationException("pending: GPS tracks: the five MP4 GPS parsers, the map mode and the analysis screen");
	}
}
