/*
 * Audio processor that asks to exit when free space at the configured path drops below the byte
 * limit; otherwise it defers to the base class. setPath must be called before needExit is checked.
 */
package com.draratro.android.noise;

import com.weltezo.android.util.FileUtils;
import com.draratro.android.log.AppLogger;
import com.draratro.recorder.processor.BaseAudioProcessor;

public class StorageSpaceProcessor extends BaseAudioProcessor {
    String path;
    double minBytes;

    public StorageSpaceProcessor(double min) {
        this.minBytes = min;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public boolean needExit() {
        // Checked on each call. For example, with a limit of 50000000 and 40000000 available, the
        // method returns true.
        long availableStorage = FileUtils.getSpaceForPath(path);
        AppLogger.debug("availableStorage: " + availableStorage + "   " + minBytes);
        if (availableStorage < minBytes) {
            return true;
        }
        return super.needExit();
    }
}
