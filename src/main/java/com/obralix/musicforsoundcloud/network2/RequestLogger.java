/*
 * Receives the outcome of each JsonRequest, keyed by request type and tag, with the body or error
 * text.
 */
package com.obralix.musicforsoundcloud.network2;

public interface RequestLogger {
    void logSuccess(RequestType requestType, String tag, String response);

    void logParseFailure(RequestType requestType, String tag, String response);

    void logErrorResponse(RequestType requestType, String tag, String response);
}
