/*
 * Common shape of a publish step: an async run, a cancel, and an id.
 */
package com.draratro.android.publish.task;

import io.reactivex.Observable;

public interface IPublishTask {
    // 操作异步任务
    Observable execute();
    // 取消
    void cancel();
    // 任务id
    String getTaskId();
}
