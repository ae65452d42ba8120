/*
 * Wraps one failure message in a final field, and toString returns that message unchanged.
 */
package com.zenlavik.update.firmware.model;

/**
 * Why a firmware check failed, as FirmwareListener.onError reports it.
 */
public class FirmwareError {
    public final String message;

    public FirmwareError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
