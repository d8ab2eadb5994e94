package com.draratro.android.utils;

public class GsonHolder {

    /**
     * One shared Gson instance with default settings, built once when the class loads.
     */
    public static final com.google.gson.Gson GSON = new com.google.gson.Gson();
}
