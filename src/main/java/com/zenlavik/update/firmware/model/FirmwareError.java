package com.zenlavik.update.firmware.model;

/**
 * Why a firmware check failed, as FirmwareListener.onError reports it.
 */
public class FirmwareError {
}
