package com.sellalin.ppb.browser;

/**
 * Callback that receives a DataContext.
 */
public interface ActionHandler {
    public void accept(DataContext dataContext);
}
