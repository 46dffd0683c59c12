package com.zenlerio.jio.jiocore.objects;

import com.zenlerio.jio.jiocore.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offer error response built from JSON data. If the JSON carries an error code, the errorCode
 * field is assigned with it.
 */
public class OfferError
{
    /**
     * Errors below are written only when the shared Logger's level has been set above LEVEL_NONE.
     */
    private final static Logger logger = Logger.getInstance();

    private String errorCode = null;

    /**
     * Construct a new error object from JSON-encoded data.
     *
     * @param jsonError the error, as JSON string data
     */
    public OfferError(String jsonError)
    {
        try
        {
            JSONObject errorJson = new JSONObject(jsonError);
            // getString throws when the key is missing, which leaves errorCode null and hasError()
            // false. errorCode is set before errorMessage is read, so a missing errorMessage still
            // leaves hasError() true.
            errorCode = errorJson.getString("errorCode");
            logger.error("OfferErrorResponse", "OfferErrorResponse: offer error response: [" + errorCode + "] "
                    + errorJson.getString("errorMessage"));
        }
        catch(JSONException jsonEx)
        {
            logger.error("OfferErrorResponse", "OfferErrorResponse: problem creating JSON object from "
                    + jsonError + ": " + jsonEx.toString());
        }
    }

    /**
     * Determine whether this error object represents an error. If not, then it's been initialized
     * but never assigned any error data.
     *
     * @return true if this error object represents an error, false otherwise
     */
    public boolean hasError() { return errorCode != null; }

    /**
     * Determine if the error code is one of the consumer offer error codes (E0037 to E0040).
     *
     * @return true if this error object carries a consumer offer error code, false otherwise
     */
    public boolean isConsumerOfferError()
    {
        // Matching ignores case, so "e0037.consumeroffer" counts. A bare "E0037" without the
        // suffix does not.
        return errorCode != null &&
                (errorCode.equalsIgnoreCase("E0037.ConsumerOffer") ||
                 errorCode.equalsIgnoreCase("E0038.ConsumerOffer") ||
                 errorCode.equalsIgnoreCase("E0039.ConsumerOffer") ||
                 errorCode.equalsIgnoreCase("E0040.ConsumerOffer"));
    }
}
