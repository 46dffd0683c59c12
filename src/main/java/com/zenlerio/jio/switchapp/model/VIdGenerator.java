/*
 * Changes how the encoder behind TransferLog's ids appends each key-value field, and keeps a
 * reference to the log that created it.
 */
package com.zenlerio.jio.switchapp.model;

import com.zenlerio.jio.switchapp.utils.DeviceInfoEncoder;

class VIdGenerator extends DeviceInfoEncoder {
    final TransferLog transferLog;

    VIdGenerator(TransferLog log) {
        this.transferLog = log;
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
