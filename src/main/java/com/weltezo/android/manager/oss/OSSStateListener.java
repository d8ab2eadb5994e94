package com.weltezo.android.manager.oss;

/**
 * OSS 状态的监听
 *
 */

public interface OSSStateListener {

    /**
     * Oss 鉴权失效，去重取token失败等引起的异常
     *
     * @param exception 异常信息
     */
    void onFailure(OSSException exception);

}
