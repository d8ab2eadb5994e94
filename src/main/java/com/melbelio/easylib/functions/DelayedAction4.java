/*
 * Like DelayedAction, with four typed arguments after the currentThread flag.
 */
package com.melbelio.easylib.functions;

/**
 * 含有四個參數，可延遲執行的操作
 */
public interface DelayedAction4<Param1, Param2, Param3, Param4>
{
    void run(boolean currentThread, Param1 param1, Param2 param2, Param3 param3, Param4 param4);
}
