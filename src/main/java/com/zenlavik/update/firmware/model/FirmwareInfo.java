/*
 * Mutable name and download url pair; toString prints the name followed by the url in parentheses.
 */
package com.zenlavik.update.firmware.model;

/**
 * One firmware the update server offers: its name and where to download it.
 */
public class FirmwareInfo {
    public String name;
    public String url;

    @Override
    public String toString() {
        return name + " (" + url + ")";
    }
}
