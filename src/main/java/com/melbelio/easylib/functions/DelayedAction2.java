/*
 * Like DelayedAction, with two typed arguments after the currentThread flag.
 */
package com.melbelio.easylib.functions;

/**
 * 含有兩個參數，可延遲執行的操作
 */
public interface DelayedAction2<Param1, Param2>
{
    void run(boolean currentThread, Param1 param1, Param2 param2);
}
