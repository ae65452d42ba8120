/*
 * Lists the states a transfer can be in; LegacyConnection treats DOWNLOADING as progress and every
 * other value as the end of a transfer.
 */
package com.zenlavik.discovery;

/**
 * The status of a file transfer, as TransferCallback reports it.
 */
public enum MediaFile {
    DOWNLOADING,
    DOWNLOADED,
    DOWNLOAD_STOP,
    DOWNLOAD_FAIL,
    DOWNLOAD_FILE_CREATE_FAIL,
    DOWNLOAD_SOURCE_NOT_FOUND,
    DOWNLOAD_NOT_SUPPORT,
    UPLOADING,
    UPLOADED,
    UPLOAD_STOP,
    UPLOAD_FAIL,
    UPLOAD_SOURCE_NOT_FOUND
}
