/*
 * Turns a byte buffer holding UTF-8 JSON into a JSONObject, after dropping any bytes before the
 * first '{' or '['. Encoding and JSON errors are logged and rethrown as MessageException. A null
 * buffer yields null.
 */
package com.zenlerio.jio.jiocore.message;

import com.zenlerio.jio.jiocore.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMessageParser {

    private static final Logger log = Logger.getInstance();

    public JsonMessageParser() { }

    public JSONObject parseJson(ByteBuffer buffer) throws MessageException {
        JSONObject result = null;
        if(buffer != null) {
            stripLeadingGarbage(buffer);
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            try {
                result = new JSONObject(new String(bytes,"UTF-8"));
            } catch (UnsupportedEncodingException | JSONException je) {
                log.warn("JSONMessage", "createJSONObject: PROBLEM " + je.toString());
                je.printStackTrace();
                throw new MessageException(je.getMessage());
            }
        }
        return result;
    }

    // Skips the bytes that precede the opening '{' or '[' of the JSON message.
    private void stripLeadingGarbage(final ByteBuffer buffer) {

        // Index i is read absolutely, while a relative get consumes one byte per step. So with a
        // starting position of 0 the loop stops with the position on the bracket: for example
        // "xy{...}" consumes two bytes. With no bracket at all, every byte is consumed.
        for(int i = 0, n = buffer == null ? 0 : buffer.limit(); i < n; i++) {
            final byte ch = buffer.get(i);
            if(ch == '{' || ch == '[') break;
            byte c = buffer.get();
            log.warn("JSONMessage", "stripInvalidCharacters: byte[" + i + "] " + (char)c + " will be skipped !!");
        }
    }
}
