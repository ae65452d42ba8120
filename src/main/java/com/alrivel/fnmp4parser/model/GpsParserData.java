/*
 * Holds one GPS fix and the name of the file it came from. Coordinates, bearing, speed and time
 * are kept in an Android Location and read back through the getters, and toString lists all six
 * values on separate lines.
 */
package com.alrivel.fnmp4parser.model;

import android.location.Location;

public class GpsParserData {
	
	private Location location;
	private String fileName;
	
	public static final int VALUE_NONE = -1;
	
    public GpsParserData(double lon, double lat, float bearing, float speed, long time, String filename) {
    	// The provider name is left empty; only the values set below are read back.
    	location = new Location("");
    	location.setLongitude(lon);
    	location.setLatitude(lat);
    	// Location takes the bearing in degrees and the speed in metres per second.
    	location.setBearing(bearing);
    	location.setSpeed(speed);
    	// Location treats this as milliseconds since the epoch.
    	location.setTime(time);
    	this.fileName = filename;
	}

	public float getBearing() {
		return location.getBearing();
	}

	public String getFileName() {
		return fileName;
	}
	
	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	public float getSpeed() {
		return location.getSpeed();
	}
	
	public long getTime() {
		return location.getTime();
	}
	
	@Override
    public String toString() {
        return "Longitude : " + getLongitude()
             + ",\nLatitude : " + getLatitude()
             + ",\nBearing : " + getBearing()
             + ",\nSpeed : " + getSpeed()
             + ",\nTime : " + getTime()
             + ",\nFileName : " + getFileName();
    }
	
}
