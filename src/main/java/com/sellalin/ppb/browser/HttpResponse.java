package com.sellalin.ppb.browser;

/**
 * The result of one HTTP request, handed to the ResponseHandler that started it.
 */
final class HttpResponse {

    /** The request completed; code holds the HTTP status. */
    static final int STATUS_OK = 0;
    /**
     * Every status above STATUS_OK is a failure, so a test for status > 0 covers them all.
     */
    static final int STATUS_TIMEOUT = 1;
    static final int STATUS_NO_CONNECTION = 2;
    static final int STATUS_DENIED = 3;
    /** Any other failure, including an HTTP status of 400 or above. */
    static final int STATUS_ERROR = 4;

    /**
     * HTTP 304 Not Modified.
     */
    static final int CODE_NOT_MODIFIED = 304;

    /** The URL as requested, before any rewrite. */
    String url;
    byte[] data;
    /** HTTP status code, or 0 when no response arrived. */
    int code;
    /** 0 when done, above 0 when the request failed. */
    int status;
    String errorMessage;
    /** The caller's request object: an image Element, or null for a page. */
    Object request;
}
