/*
 * Serializable description of an app update; isForce treats only force == 1 as a forced update,
 * and any other value as optional.
 */
package com.weltezo.android.polo;

import java.io.Serializable;

public class UpdateInfo implements Serializable {
    private static final long serialVersionUID = -1518186557957917868L;

    public int version;
    public long fileSize;
    public String desc;
    public String versionName;
    public int force; // [0-可升级] [1-强制升级]
    public String downloadUrl;
    public int isShowAlertDialog; //[0-不弹升级框] [1-弹升级框]

    public boolean isForce() {
        return force == 1;
    }
}
