package com.zenlerio.jio.jiocore.managers;

import com.zenlerio.jio.switchapp.utils.DeviceInfoEncoder;

/**
 * Encoder used for the vendor id sent as X-VID. Each field is written after a comma, whitespace
 * chosen from the payload, an optional carriage return and a newline.
 */
class JsonFieldWriter extends DeviceInfoEncoder {
    final JioAppManager appManager;

    JsonFieldWriter(JioAppManager appManager) {
        this.appManager = appManager;
    }

    @Override
    public void appendJsonField(StringBuffer buffer, String key, String value) {
        buffer.append(",");
        // whitespace after the separator is picked from the encoder's payload bytes
        int padding = payload[Math.abs(DeviceInfoEncoder.version++) * 21 % payload.length] & 0xff;
        if (padding < 85) {
            buffer.append("");
        } else if (padding < 170) {
            buffer.append(" ");
        } else {
            buffer.append("\t");
        }
        if ((hash[2] & 1) == 1) {
            buffer.append("\r");
        }
        buffer.append("\n\"").append(key).append("\": \"").append(value.replace("\"", "\\\"")).append("\"");
    }
}
