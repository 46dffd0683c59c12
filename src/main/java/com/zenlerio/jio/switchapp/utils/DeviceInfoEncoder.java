package com.zenlerio.jio.switchapp.utils;

import android.os.Build;
import android.util.Base64;

import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * Builds the visitor id ("vId"): a JSON text of the device's identity fields, written one field at
 * a time through appendJsonField, Base64-encoded. Subclasses choose the whitespace between the
 * fields from payload and hash, which are derived from seed and version when the encoder is made.
 */
public class DeviceInfoEncoder {
    public static int version;
    public static int seed;

    protected final byte[] payload;
    protected final byte[] hash;

    public DeviceInfoEncoder() {
        payload = new byte[64];
        new Random(((long) seed << 32) ^ version).nextBytes(payload);
        hash = digest(payload);
    }

    private static byte[] digest(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Appends one field after a comma. */
    public void appendJsonField(StringBuffer buffer, String key, String value) {
        buffer.append(",\n\"").append(key).append("\": \"").append(value.replace("\"", "\\\"")).append("\"");
    }

    public String generateEncodedInfo() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("{\"version\": \"").append(version).append("\"");
        appendJsonField(buffer, "manufacturer", String.valueOf(Build.MANUFACTURER));
        appendJsonField(buffer, "model", String.valueOf(Build.MODEL));
        appendJsonField(buffer, "osVersion", String.valueOf(Build.VERSION.RELEASE));
        appendJsonField(buffer, "deviceUid", String.valueOf(JioSwitchApplication.getDeviceUid()));
        buffer.append("\n}");
        try {
            return Base64.encodeToString(buffer.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
