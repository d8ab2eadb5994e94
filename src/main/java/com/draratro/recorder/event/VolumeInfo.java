/*
 * Event payload holding one volume reading, as given to OnVolumeChangeListener.
 */
package com.draratro.recorder.event;

public class VolumeInfo {

    public double volume;

    public VolumeInfo(double volume) {
        this.volume = volume;
    }
}
