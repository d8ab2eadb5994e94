/*
 * Receives a method name and its value for background-thread warnings.
 */
package cn.uc.android.lib.valuebinding.util;

/**
 * 在后台线程执行操作时的警告
 */
public interface BackgroundThreadWarning {

    void warn(String methodName, Object value);
}
