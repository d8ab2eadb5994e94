package com.au.vm.android;

/**
 * A command for the UI: what names it, params go to its executor.
 */
public class UICmd {
    public String what;
    public Object params;
}
