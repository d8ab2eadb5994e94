/*
 * Holds no fields or logic; its single constructor does nothing.
 */
package com.draratro.android.audio;

public class AudioRoot {


    public AudioRoot() {

    }
}
