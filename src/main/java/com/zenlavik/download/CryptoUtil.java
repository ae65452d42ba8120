/*
 * Provides two static helpers that keep no state: md5 hex-encodes a digest, and hashIdentifier
 * feeds md5 with the device's Android id, optionally joined to a name.
 */
package com.zenlavik.download;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Hashes for the SDK's state and the identifiers it sends.
 */
public class CryptoUtil {

    /** The lower-case hex MD5 of the text's UTF-8 bytes, or null when it can't be made. */
    public static String md5(String text) {
        if (text == null)
            return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(32);
            // Masking with 0xff turns a negative byte such as -1 into 255 so it prints as ff; the
            // 16 digest bytes give 32 hex digits.
            for (byte b : digest)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * An identifier that does not reveal what it names: the phone's (its Android id) when name is
     * null, else the phone's joined with the name (e.g. a camera's MAC), hashed.
     */
    public static String hashIdentifier(Context context, String name) {
        String phone = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The joined text is the phone's id, an underscore, then name, so the same name hashes
        // differently on another phone.
        return md5(name == null ? phone : phone + "_" + name);
    }
}
