/*
 * Result of one recording: output path, start and end times, and completion flag.
 */
package com.draratro.recorder.model;

/**
 * 录制信息
 */
public class RecordInfo {

    public String filePath;

    public long startTime;

    public long endTime;

    public boolean completed;
}
