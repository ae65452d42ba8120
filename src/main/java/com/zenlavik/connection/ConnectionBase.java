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
    public abstract HashMap<String, Object> resumePending(int responseId);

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
    
    protected abstract HashMap<String, Object> requestByName(String jsonName, int responseId);
    
    protected abstract HashMap<String, Object> requestByNameAndValue(String jsonName, String encryptedValue, int responseId);
    
    protected abstract void setListener(TransferCallback listener);

    /**
     * ConnectionManager passes tag, file, file name, upload flag, offset and length in this
     * parameter order.
     */
    protected abstract void uploadFile(Object fileObject, File target, String source, boolean listed, int complete, int startPos);

    /**
     * Same order as uploadFile, with the keep-options flag placed before the length.
     */
    protected abstract void uploadFileWithOption(Object fileObject, File target, String source, boolean listed, int complete, boolean cached, int startPos);

    protected abstract HashMap<String, Object> queryStatus(int responseId);

    protected abstract HashMap<String, Object> queryByName(String jsonName, int responseId);

    protected abstract HashMap<String, Object> queryByNameAndValue(String jsonName, String encryptedValue, int responseId);

    /**
     * Receives ConnectionManager's isGroup flag as the second argument.
     */
    protected abstract void applyCommand(String command, boolean encrypted, int responseId);

    protected abstract HashMap<String, Object> readInfoByName(String jsonName, int responseId);

    protected abstract HashMap<String, Object> readConfigByName(String jsonName, int responseId);

    protected abstract HashMap<String, Object> readInfo(int responseId);

    protected abstract void writeSetting(String jsonName, int responseId);

    protected abstract HashMap<String, Object> readConfig(int responseId);

    protected abstract HashMap<String, Object> readCounter(int offset);

    protected abstract HashMap<String, Object> readState(int offset);

    protected abstract HashMap<String, Object> readLevel(int offset);

    protected abstract HashMap<String, Object> readValue(int offset);

    protected abstract HashMap<String, Object> readFlag(int offset);

    protected abstract void resetValue(int offset);
}
