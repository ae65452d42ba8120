/*
 * Gives callers a thin front over ConnectionManager: each instance method passes its arguments
 * unchanged to one ConnectionManager call and returns that call's map as it is, or nothing for the
 * void ones. Most operations come in pairs, and the overload without an index calls the indexed
 * one with defaultIndex, so the indexed overload is the only place that reaches the manager. The
 * shared state is the manager and the index, which nothing here reassigns, so every short form
 * passes -1. The static initialize works on ConnectionManager alone and needs no facade instance.
 */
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
     * Each facade instance creates its own ConnectionManager here, and every forwarding method
     * below goes through this one object.
     */
    private ConnectionManager store = new ConnectionManager();

    /** Index used when none is given. */
    private int defaultIndex = -1;

    /**
     * Static, so it reaches ConnectionManager's static initialize without a facade and without
     * touching store.
     */
    public static void initialize(Application application) {
        ConnectionManager.initialize(application);
    }

    /**
     * Like every short overload here, this passes defaultIndex, which stays -1, so disconnect()
     * behaves the same as disconnect(-1).
     */
    public HashMap<String, Object> disconnect() {
        return disconnect(defaultIndex);
    }

    public HashMap<String, Object> disconnect(int index) {
        return store.disconnect(index);
    }

    public HashMap<String, Object> listFiles(String key) {
        return listFiles(key, defaultIndex);
    }

    public HashMap<String, Object> listFiles(String key, int index) {
        return store.listFiles(key, index);
    }

    public HashMap<String, Object> setSetting(String key, String value) {
        return setSetting(key, value, defaultIndex);
    }

    public HashMap<String, Object> setSetting(String key, String value, int index) {
        return store.setSetting(key, value, index);
    }

    public HashMap<String, Object> connectDevice(String key, boolean flag) {
        return connectDevice(key, flag, defaultIndex);
    }

    public HashMap<String, Object> connectDevice(String key, boolean flag, int index) {
        return store.connectDevice(key, flag, index);
    }

    /**
     * Hands the listener to the manager's setListener; there is no indexed form, so nothing here
     * ties the listener to an index.
     */
    public void registerCallback(TransferCallback listener) {
        store.setListener(listener);
    }

    /**
     * With five arguments this resolves to the int-index overload below, so it ends in
     * fetchThumbnail with index -1, not in a download.
     */
    public void startTransfer(Object id, File file, String remotePath, boolean flag, int mode) {
        startTransfer(id, file, remotePath, flag, mode, defaultIndex);
    }

    /**
     * This overload asks the manager for a thumbnail through fetchThumbnail; the file download is
     * reached only through the overloads that take a boolean overwrite.
     */
    public void startTransfer(Object id, File file, String remotePath, boolean flag, int mode, int index) {
        store.fetchThumbnail(id, file, remotePath, flag, mode, index);
    }

    /**
     * A boolean sixth argument picks this overload and an int picks the index one.
     * startTransfer(id, f, p, true, 0, 2) fetches the thumbnail with index 2; startTransfer(id, f, p,
     * true, 0, true) downloads the file with overwrite and index -1.
     */
    public void startTransfer(Object id, File file, String remotePath, boolean flag, int mode, boolean overwrite) {
        startTransfer(id, file, remotePath, flag, mode, overwrite, defaultIndex);
    }

    /**
     * Reached from the overwrite overload with -1 or called directly with an index; all seven
     * arguments go unchanged to downloadFile.
     */
    public void startTransfer(Object id, File file, String remotePath, boolean flag, int mode, boolean overwrite, int index) {
        store.downloadFile(id, file, remotePath, flag, mode, overwrite, index);
    }

    public HashMap<String, Object> queryStatus() {
        return queryStatus(defaultIndex);
    }

    public HashMap<String, Object> queryStatus(int index) {
        return store.queryStatus(index);
    }

    public HashMap<String, Object> getSetting(String key) {
        return getSetting(key, defaultIndex);
    }

    public HashMap<String, Object> getSetting(String key, int index) {
        return store.getSetting(key, index);
    }

    public HashMap<String, Object> queryByNameAndValue(String key, String value) {
        return queryByNameAndValue(key, value, defaultIndex);
    }

    public HashMap<String, Object> queryByNameAndValue(String key, String value, int index) {
        return store.queryByNameAndValue(key, value, index);
    }

    /**
     * Unlike most operations here, lockFile returns nothing, so the caller gets no result map back
     * from this path.
     */
    public void lockFile(String key, boolean flag) {
        lockFile(key, flag, defaultIndex);
    }

    public void lockFile(String key, boolean flag, int index) {
        store.lockFile(key, flag, index);
    }

    public HashMap<String, Object> startRecord() {
        return startRecord(defaultIndex);
    }

    public HashMap<String, Object> startRecord(int index) {
        return store.startRecord(index);
    }

    public HashMap<String, Object> getOptions(String key) {
        return getOptions(key, defaultIndex);
    }

    public HashMap<String, Object> getOptions(String key, int index) {
        return store.getOptions(key, index);
    }

    public HashMap<String, Object> stopRecord() {
        return stopRecord(defaultIndex);
    }

    public HashMap<String, Object> stopRecord(int index) {
        return store.stopRecord(index);
    }

    public HashMap<String, Object> deleteFile(String key) {
        return deleteFile(key, defaultIndex);
    }

    public HashMap<String, Object> deleteFile(String key, int index) {
        return store.deleteFile(key, index);
    }

    public HashMap<String, Object> readCounter() {
        return readCounter(defaultIndex);
    }

    public HashMap<String, Object> readCounter(int index) {
        return store.readCounter(index);
    }

    /**
     * Also void: a stop request gives the caller no result map, so any outcome has to come from
     * elsewhere, such as the registered TransferCallback.
     */
    public void stopTransfer(String key) {
        stopTransfer(key, defaultIndex);
    }

    public void stopTransfer(String key, int index) {
        store.stopTransfer(key, index);
    }

    public HashMap<String, Object> takeSnapshot() {
        return takeSnapshot(defaultIndex);
    }

    public HashMap<String, Object> takeSnapshot(int index) {
        return store.takeSnapshot(index);
    }

    public HashMap<String, Object> takePhoto() {
        return takePhoto(defaultIndex);
    }

    public HashMap<String, Object> takePhoto(int index) {
        return store.takePhoto(index);
    }

    public HashMap<String, Object> readErrors() {
        return readErrors(defaultIndex);
    }

    public HashMap<String, Object> readErrors(int index) {
        return store.readErrors(index);
    }

    /** Acknowledges a camera notification. */
    public void acknowledge(int notifyId) {
        // The id goes straight to acknowledge. defaultIndex is not used, and there is no
        // overload without the argument.
        store.acknowledge(notifyId);
    }

}
