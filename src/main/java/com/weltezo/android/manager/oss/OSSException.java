/*
 * Checked exception that wraps an upload or token failure with an int category from the Type
 * constants, which OSSUploadManager builds and OSSUploadDispatcher hands to listeners.
 */
package com.weltezo.android.manager.oss;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * oss 相关的异常信息
 *
 */

public class OSSException extends Exception {

    /**
     * 异常的类型
     */
    @Type
    private int type;

    public OSSException(@Type int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    @Type
    public int getType() {
        return type;
    }

    /**
     * SOURCE retention keeps the annotation for compile-time checks only; at runtime the type is a
     * plain int and is not validated.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {

        /**
         * 未知异常
         */
        int UNKNOW_EXCEPITON = 0;

        /**
         * 应用内部的异常，如获取 token 失败。
         */
        int WELTEZO_EXCEPTION = 1;

        /**
         * OSS 暴露的异常
         */
        int OSS_CLIENT_EXCEPTION = 2;

        /**
         * OSS 暴露的异常
         */
        int OSS_SERVICE_EXCEPTION = 3;
    }

}
