package com.sellalin.ppb.browser;

/**
 * Callback that receives an HttpResponse.
 */
public interface ActionHandler {
    public void accept(HttpResponse dataContext);
}
