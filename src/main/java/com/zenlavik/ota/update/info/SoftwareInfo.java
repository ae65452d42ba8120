/*
 * Holds the strings read from the "app" object of the update-server answer.
 */
package com.zenlavik.ota.update.info;

/**
 * The app release the update server offers: its name, version, release date and download URL.
 */
public class SoftwareInfo {
    public String name;
    public String version;
    public String date;
    public String url;
}
