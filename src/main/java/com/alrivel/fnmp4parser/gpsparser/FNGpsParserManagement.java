/*
 * Gets GPS data from one file by building a parser for each type in enum order and returning the
 * first non-null list. setDataSource must come first, or every parser is built with a null file.
 */
package com.alrivel.fnmp4parser.gpsparser;

import java.io.File;
import java.util.ArrayList;

public class FNGpsParserManagement{

	private FNGpsParser parser;
	private File dataSource;
	
	public FNGpsParserManagement() {
		parser = new FNGpsParser();
	}
	
	public ArrayList getGpsData(){
			ArrayList data = null;
		
		// Try each parser type in order until one yields data
		for(int i = 0; i < FNGpsParser.FNGpsParserType.values().length; i++){
			FNGpsParser typeParser = parser.getParser(FNGpsParser.FNGpsParserType.values()[i], dataSource);
			if(typeParser != null){
				data = typeParser.getGpsData();
			}
			// Only a null result moves on to the next type, so an empty list is returned as found.
			if(data != null){
				break;
			}
		}
		return data;
	}
	
	public void setDataSource(File file){
		dataSource = file;
	}
}
