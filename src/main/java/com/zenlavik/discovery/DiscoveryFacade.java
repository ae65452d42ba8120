package com.zenlavik.discovery;

import android.app.Application;

import com.zenlavik.connection.ConnectionManager;

import java.io.File;
import java.util.HashMap;

/**
 * DiscoveryFacade
 *
 * Forwards every call to a ConnectionManager. Overloads without an index
 * pass on the default index.
 */
public class DiscoveryFacade {

    /**
     * Each facade owns its own store. defaultIndex is never reassigned in this class, so every
     * overload without an index passes -1.
     */
    private ConnectionManager store = new ConnectionManager();

    /** Index used when none is given. */
    private int defaultIndex = -1;

    /**
     * Static, so it goes to ConnectionManager as a class rather than to this facade's store. It
     * takes the Application, not an Activity.
     */
    public static void initialize(Application application) {
        ConnectionManager.initialize(application);
    }

    public HashMap<String, Object> getDevices() {
        return getDevices(defaultIndex);
    }

    public HashMap<String, Object> getDevices(int index) {
        // Facade names differ from the ConnectionManager methods they call (getDevices goes to
        // disconnect), so follow the target on each line, not the facade name.
        return store.disconnect(index);
    }

    public HashMap<String, Object> getDevicesByKey(String key) {
        return getDevicesByKey(key, defaultIndex);
    }

    public HashMap<String, Object> getDevicesByKey(String key, int index) {
        return store.listFiles(key, index);
    }

    public HashMap<String, Object> getDevicesByKeyPair(String key, String value) {
        return getDevicesByKeyPair(key, value, defaultIndex);
    }

    public HashMap<String, Object> getDevicesByKeyPair(String key, String value, int index) {
        return store.setSetting(key, value, index);
    }

    public HashMap<String, Object> getDevicesByFlag(String key, boolean flag) {
        return getDevicesByFlag(key, flag, defaultIndex);
    }

    public HashMap<String, Object> getDevicesByFlag(String key, boolean flag, int index) {
        // This goes to connectDevice, not to a request or query method like the other getDevices
        // overloads.
        return store.connectDevice(key, flag, index);
    }

    public void registerCallback(TransferCallback listener) {
        store.setListener(listener);
    }

    public void startTransfer(Object id, File file, String remotePath, boolean flag, int mode) {
        startTransfer(id, file, remotePath, flag, mode, defaultIndex);
    }

    public void startTransfer(Object id, File file, String remotePath, boolean flag, int mode, int index) {
        store.fetchThumbnail(id, file, remotePath, flag, mode, index);
    }

    /**
     * A boolean sixth argument picks this overload and an int picks the index one.
     * startTransfer(id, f, p, true, 0, 2) uploads with index 2; startTransfer(id, f, p, true, 0,
     * true) uploads with overwrite and index -1.
     */
    public void startTransfer(Object id, File file, String remotePath, boolean flag, int mode, boolean overwrite) {
        startTransfer(id, file, remotePath, flag, mode, overwrite, defaultIndex);
    }

    public void startTransfer(Object id, File file, String remotePath, boolean flag, int mode, boolean overwrite, int index) {
        store.downloadFile(id, file, remotePath, flag, mode, overwrite, index);
    }

    public HashMap<String, Object> getSessions() {
        return getSessions(defaultIndex);
    }

    public HashMap<String, Object> getSessions(int index) {
        return store.queryStatus(index);
    }

    public HashMap<String, Object> getSessionsByKey(String key) {
        return getSessionsByKey(key, defaultIndex);
    }

    public HashMap<String, Object> getSessionsByKey(String key, int index) {
        return store.getSetting(key, index);
    }

    public HashMap<String, Object> getSessionsByKeyPair(String key, String value) {
        return getSessionsByKeyPair(key, value, defaultIndex);
    }

    public HashMap<String, Object> getSessionsByKeyPair(String key, String value, int index) {
        return store.queryByNameAndValue(key, value, index);
    }

    public void setSessionFlag(String key, boolean flag) {
        setSessionFlag(key, flag, defaultIndex);
    }

    public void setSessionFlag(String key, boolean flag, int index) {
        // Returns nothing, unlike the session getters; the flag is handed to applyCommand.
        store.lockFile(key, flag, index);
    }

    public HashMap<String, Object> getStatus() {
        return getStatus(defaultIndex);
    }

    public HashMap<String, Object> getStatus(int index) {
        return store.startRecord(index);
    }

    public HashMap<String, Object> getStatusByKey(String key) {
        return getStatusByKey(key, defaultIndex);
    }

    public HashMap<String, Object> getStatusByKey(String key, int index) {
        return store.getOptions(key, index);
    }

    public HashMap<String, Object> getInfo() {
        return getInfo(defaultIndex);
    }

    public HashMap<String, Object> getInfo(int index) {
        return store.stopRecord(index);
    }

    public HashMap<String, Object> getInfoByKey(String key) {
        return getInfoByKey(key, defaultIndex);
    }

    public HashMap<String, Object> getInfoByKey(String key, int index) {
        return store.deleteFile(key, index);
    }

    public HashMap<String, Object> getCounters() {
        return getCounters(defaultIndex);
    }

    public HashMap<String, Object> getCounters(int index) {
        return store.readCounter(index);
    }

    public void resetByKey(String key) {
        resetByKey(key, defaultIndex);
    }

    public void resetByKey(String key, int index) {
        store.stopTransfer(key, index);
    }

    public HashMap<String, Object> getState() {
        return getState(defaultIndex);
    }

    public HashMap<String, Object> getState(int index) {
        return store.takeSnapshot(index);
    }

    public HashMap<String, Object> getHistory() {
        return getHistory(defaultIndex);
    }

    public HashMap<String, Object> getHistory(int index) {
        return store.takePhoto(index);
    }

    public HashMap<String, Object> getErrors() {
        return getErrors(defaultIndex);
    }

    public HashMap<String, Object> getErrors(int index) {
        return store.readErrors(index);
    }

    /** Sets the mode. */
    public void setMode(int index) {
        // The argument goes straight to acknowledge. defaultIndex is not used, and there is no
        // overload without the argument.
        store.acknowledge(index);
    }

}
