/*
 * Reports how one share ended: a result code, the business type and the business id. The success,
 * cancel and error factories set the result. create takes the type and id from a ShareInfo and
 * uses -1 when the info or its ExtraShareInfo is absent.
 */
package com.weltezo.android.polo.event;

import com.weltezo.android.polo.ShareInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ShareEvent {

    public int result;

    public int bizType;

    public long bizId;


    public ShareEvent(int result, int bizType, long bizId) {
        this.result = result;
        this.bizType = bizType;
        this.bizId = bizId;
    }


    @Retention(RetentionPolicy.SOURCE)
    public static @interface Result {
        int SUCCESS = 1;
        int CANCEL = 2;
        int ERROR = 3;
    }


    public static ShareEvent success(int bizType, long bizId) {
        return new ShareEvent(Result.SUCCESS, bizType, bizId);
    }

    public static ShareEvent cancel(int bizType, long bizId) {
        return new ShareEvent(Result.CANCEL, bizType, bizId);
    }

    public static ShareEvent error(int bizType, long bizId) {
        return new ShareEvent(Result.ERROR, bizType, bizId);
    }

    public static ShareEvent create(int result, ShareInfo info) {
        int bizType = info != null ? info.bizType : -1;
        // -1 if either info or its extra is null: an info with no extra gives the real bizType but
        // a bizId of -1.
        long bizId = info != null && info.extraShareInfo != null ? info.extraShareInfo.bizId : -1;
        return new ShareEvent(result, bizType, bizId);
    }

}
