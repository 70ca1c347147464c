package com.sellalin.ppb.browser;

/**
 * Callback that receives an HttpResponse.
 */
public interface ResponseHandler {
    /**
     * Called on the RequestManager worker thread; an exception it throws is printed and ignored.
     */
    public void accept(HttpResponse dataContext);
}
