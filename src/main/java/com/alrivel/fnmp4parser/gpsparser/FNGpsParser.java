/*
 * Picks a GPS parser for a file by type: getParser builds one of five FNGpsParser subtypes, each
 * given the same file, or returns null when the type matches none of them, for example when it is
 * null.
 */
package com.alrivel.fnmp4parser.gpsparser;

import java.io.File;
import java.util.ArrayList;

public class FNGpsParser {

	public enum FNGpsParserType {
		TYPE_AMBA,
		TYPE_DOD_96650,
		TYPE_DOD_96660,
		TYPE_NOVATEK_96650,
		TYPE_NOVATEK_96660
	}
	
	public FNGpsParser(){}
	/**
	 * In this base class the result is always null, which FNGpsParserManagement reads as "no
	 * data".
	 */
	public ArrayList getGpsData(){
		return null;
	};

	public FNGpsParser getParser(FNGpsParserType type, File dataSource){
		FNGpsParser parser = null;
		if(type == FNGpsParserType.TYPE_AMBA)
			parser = new FNAMBAGpsParser(dataSource);
		else if(type == FNGpsParserType.TYPE_DOD_96650)
			parser = new FNDOD96650GpsParser(dataSource);
		else if(type == FNGpsParserType.TYPE_DOD_96660)
			parser = new FNDOD96660GpsParser(dataSource);
		else if(type == FNGpsParserType.TYPE_NOVATEK_96650)
			parser = new FNNOVATEK96650GpsParser(dataSource);
		else if(type == FNGpsParserType.TYPE_NOVATEK_96660)
			parser = new FNNOVATEK96660GpsParser(dataSource);
		
		return parser;
	}
}
