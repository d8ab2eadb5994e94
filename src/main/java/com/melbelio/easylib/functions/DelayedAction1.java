/*
 * Like DelayedAction, with one typed argument after the currentThread flag.
 */
package com.melbelio.easylib.functions;

/**
 * 含有一個參數，可延遲執行的操作
 */
public interface DelayedAction1<Param1>
{
    void run(boolean currentThread, Param1 param1);
}
