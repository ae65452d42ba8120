package com.zenlavik.connection;

import com.zenlavik.discovery.TransferCallback;
import com.zenlavik.transfer.ResultFactory;

import java.io.File;
import java.util.HashMap;

/**
 * Abstract base for DVR connections. All operations (JSON requests, file transfers,
 * status queries, config read/write) are defined here and implemented by concrete
 * subclasses like {@link com.zenlavik.connection.impl.LegacyConnection}.
 */
public abstract class ConnectionBase {

    /**
     * Called by ConnectionManager and DirectConnectionFactory to hand over an attempt or
     * connection that is being dropped.
     */
    public abstract HashMap<String, Object> disconnect(int responseId);

    // Helper to build error response
    protected HashMap<String, Object> errorResult(int code, Object... extra) {
        return ResultFactory.createResult(code, extra);
    }
	
	protected abstract HashMap<String, Object> connect(String dvrName, String model, boolean onlineMode, int responseId);
	
	/**
	 * The returned map carries "errorCode". Callers treat Integer 0 as success and read the key
	 * without a null check.
	 */
	public abstract HashMap<String, Object> connectDevice(String dvrName, boolean onlineMode, int responseId);
    
    protected abstract HashMap<String, Object> listFiles(String folder, int responseId);
    
    protected abstract HashMap<String, Object> setSetting(String jsonName, String value, int responseId);
    
    protected abstract void setListener(TransferCallback listener);

    /**
     * ConnectionManager passes tag, file, file name, image-only flag, offset and response id in this
     * parameter order.
     */
    protected abstract void fetchThumbnail(Object tag, File target, String source, boolean imageOnly, int offset, int responseId);

    /**
     * Same order as fetchThumbnail, with the keep-options flag placed before the response id.
     */
    protected abstract void downloadFile(Object tag, File target, String source, boolean imageOnly, int offset, boolean keepOptions, int responseId);

    protected abstract HashMap<String, Object> queryStatus(int responseId);

    protected abstract HashMap<String, Object> getSetting(String jsonName, int responseId);

    protected abstract HashMap<String, Object> queryByNameAndValue(String jsonName, String value, int responseId);

    /**
     * Receives ConnectionManager's locked flag as the second argument.
     */
    protected abstract void lockFile(String path, boolean locked, int responseId);

    protected abstract HashMap<String, Object> getOptions(String jsonName, int responseId);

    protected abstract HashMap<String, Object> deleteFile(String path, int responseId);

    protected abstract HashMap<String, Object> startRecord(int responseId);

    protected abstract void stopTransfer(String path, int responseId);

    protected abstract HashMap<String, Object> stopRecord(int responseId);

    protected abstract HashMap<String, Object> readCounter(int responseId);

    protected abstract HashMap<String, Object> takeSnapshot(int responseId);

    protected abstract HashMap<String, Object> takePhoto(int responseId);

    protected abstract HashMap<String, Object> readErrors(int responseId);

    protected abstract HashMap<String, Object> readFlag(int offset);

    protected abstract void acknowledge(int notifyId);
}
