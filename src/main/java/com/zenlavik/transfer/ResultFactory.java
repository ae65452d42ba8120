/*
 * Builds the plain HashMap results that callers read by key.
 */
package com.zenlavik.transfer;

import java.util.HashMap;

/**
 * Builds the result maps of the SDK: "errorCode" as an Integer, then the extra entries given as
 * key, value pairs.
 */
public class ResultFactory {

    public static HashMap<String, Object> createResult(int code, Object... extra) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("errorCode", code);
        // Keys go through String.valueOf, a trailing unpaired value is dropped, and a repeated key
        // keeps the later value, "errorCode" included. Example: createResult(3, "a", 1, "b") gives
        // {errorCode=3, a=1}.
        for (int i = 0; i + 1 < extra.length; i += 2)
            result.put(String.valueOf(extra[i]), extra[i + 1]);
        return result;
    }
}
