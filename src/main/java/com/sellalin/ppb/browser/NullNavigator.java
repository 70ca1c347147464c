/*
 * An element that takes part in navigation but holds nothing. Every lookup returns null and every
 * cursor method does nothing. TableNavigator overrides these methods with real table navigation.
 */
package com.sellalin.ppb.browser;

public class NullNavigator extends Element {
	
	public NullNavigator(int type, Object data, int align) {
		super(type, data, align);
	}
	
	/**
	 * Returns 1 for every action; TableNavigator returns 0 for the actions it handles.
	 */
	public int handleKey(int action) {
		return 1;
	}
	
    public Element getCurrent() {
        return null;
    }
    public void resetCursor() {
    }
    public Element getFirst() {
        return null;
    }
    public Element getLast() {
    	return null;
    }

    public Element getHead() {
        return null;
    }
    public Element getTail() {
        return null;
    }
    public Element getNext() {
        return null;
    }
    public Element getPrevious() {
        return null;
    }
    public void select(Element element) 
    {
    }
    public void selectNext() 
    {
    }
    public void selectPrevious() 
    {
    }
    public void setCursorToEnd() 
    {
    }
}
