/*
 * Carries the outcome of one camera call back to its caller: a success flag, an optional error
 * code, and whichever text param, value or local file path the call produced. A result is built by
 * one of the constructors and then filled in by chaining withParam or withValue, which change this
 * same object and return it.
 */
package com.zenlavik.fnmulticam.camera;

import java.util.HashMap;

/**
 * The answer of a camera call: success, the camera's error code (null when there is none), and
 * what the call brought back: a text param (for a setting change, the reset the camera asks for,
 * e.g. "reset_after_disconnect"), a value (a file list, a number, a text) or a local file.
 */
public class CameraResult {

    public boolean success;
    public Integer errorCode;
    /** The text param the camera answered; after a setting change, the reset type. */
    public String resetType;
    /** The value a query brought back (String, Integer, a list of files ...). */
    public Object value;
    /** A local file the call produced (e.g. a stopped live stream's recording). */
    public String filePath;

    public CameraResult(boolean success) {
        this.success = success;
    }

    public CameraResult(boolean success, Integer errorCode) {
        this.success = success;
        this.errorCode = errorCode;
    }

    /**
     * From a camera answer: success when its errorCode is 0. A map without an Integer errorCode
     * is a failure without a code.
     */
    public CameraResult(HashMap response) {
        // A null map, a missing key, or a code of another type such as Long or String all leave
        // errorCode null, and a null code always means failure; for example errorCode 0 gives
        // success, while -3 gives a failure carrying -3.
        Object code = response == null ? null : response.get("errorCode");
        this.errorCode = code instanceof Integer ? (Integer) code : null;
        this.success = this.errorCode != null && this.errorCode.equals(0);
    }

    public CameraResult withParam(String param) {
        this.resetType = param;
        return this;
    }

    public CameraResult withValue(Object value) {
        this.value = value;
        return this;
    }

    @Override
    public String toString() {
        return "success: " + success + ", errorCode: " + errorCode + ", param: " + resetType + ", value: " + value;
    }
}
