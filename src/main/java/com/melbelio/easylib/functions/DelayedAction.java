/*
 * Callback taking only a currentThread flag, usable as a lambda.
 */
package com.melbelio.easylib.functions;

/**
 * 可延遲執行的操作
 */
public interface DelayedAction
{
    void run(boolean currentThread);
}
