/*
 * Lists the Android permissions grouped for editing: audio recording and external-storage writing.
 */
package com.draratro.android.edit;

import android.Manifest;

public class EditPermissions {

    public static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
}
