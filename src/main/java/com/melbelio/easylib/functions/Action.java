/*
 * Runs a piece of work that takes no arguments and returns nothing.
 */
package com.melbelio.easylib.functions;

/**
 * 無參數的操作
 */
public interface Action
{
    void run();
}
