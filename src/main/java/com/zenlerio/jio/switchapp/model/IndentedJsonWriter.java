/*
 * Overrides how the inherited encoder appends one JSON string field. Each call writes a comma,
 * then whitespace picked from inherited state, an optional carriage return, a newline, and the
 * quoted key and value, with any double quotes in the value escaped.
 */
package com.zenlerio.jio.switchapp.model;

import com.zenlerio.jio.switchapp.utils.DeviceInfoEncoder;

class IndentedJsonWriter extends DeviceInfoEncoder {

    final UserActionLogger owner;

    IndentedJsonWriter(UserActionLogger userActionLogger) {
        owner = userActionLogger;
    }

    @Override
    public void appendJsonField(StringBuffer sb, String key, String value) {
        sb.append(",");
        // the whitespace before each field is picked from the payload bytes
        int seed = Math.abs(version++);
        int offset = payload[(seed * 21) % payload.length] & 0xFF;

        // The three bands split the byte range 0–255 almost evenly. A byte of 40 adds nothing, 120
        // adds a space and 200 adds a tab.
        if (offset < 85) {
            sb.append("");
        } else if (offset < 170) {
            sb.append(" ");
        } else {
            sb.append("\t");
        }

        if ((hash[2] & 0x01) == 0x01) {
            sb.append("\r");
        }
        sb.append("\n\"" + key + "\": \"" + value.replace("\"", "\\\"") + "\"");
    }
}
