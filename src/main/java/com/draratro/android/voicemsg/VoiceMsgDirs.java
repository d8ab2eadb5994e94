/*
 * Finds and creates the folders that hold voice message recordings. getCacheDir uses a
 * voiceMsgCache folder under the app's external files dir when external storage is mounted, and
 * otherwise under the internal files dir. getDirForId makes a per-id subfolder inside that folder.
 * Both methods create a missing folder, or delete a plain file found at the path and make a folder
 * there instead. They return null when that delete fails, and getDirForId also returns null when
 * getCacheDir does.
 */
package com.draratro.android.voicemsg;

import com.weltezo.android.util.FileUtils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;

import java.io.File;

public class VoiceMsgDirs {

    private static VoiceMsgDirs instance;

    private VoiceMsgDirs() {

    }


    /**
     * Lazily creates the one shared instance on the first call.
     */
    public static VoiceMsgDirs getInstance() {

        if (instance == null) {
            instance = new VoiceMsgDirs();
        }

        return instance;
    }


    /**
     * An id of 42 gives the folder name qx_42.
     */
    private String buildDirName(Long id) {
        if (id == null) {
            throw new IllegalArgumentException("Id can not be null");
        }
        return "qx_" + id;
    }

    public File getDirForId(Long id) {
        if (id == null) {
            throw new IllegalArgumentException("Id can not be null");
        }

        File baseDir = getCacheDir();
        if (baseDir == null) {
            return null;
        }
        File dir = new File(baseDir, buildDirName(id));
        if (!dir.exists()) {
            if (dir.mkdir()) {
                return dir;
            }
        } else if (!dir.isDirectory()) {
            if (dir.delete()) {
                if (dir.mkdir()) {
                    return dir;
                }
            } else {
                return null;
            }
        }

        return dir;
    }

    public File getCacheDir() {
        File state;
        if (FileUtils.isExternalStorageMounted()) {
            state = AppGlobals.getAppContext().getExternalFilesDir("voiceMsgCache");
        } else {
            state = null;
        }

        // getExternalFilesDir can return null even when storage is mounted, so this branch covers
        // both that case and unmounted storage.
        if (state == null) {
            AppLogger.warn("getExternalFilesDir return null");
            state = new File(AppGlobals.getAppContext().getFilesDir(), "voiceMsgCache");
        }

        if (!state.exists()) {
            if (state.mkdir()) {
                return state;
            }
        } else if (!state.isDirectory()) {
            if (state.delete()) {
                if (state.mkdir()) {
                    return state;
                }
            } else {
                return null;
            }
        }

        return state;
    }

}
