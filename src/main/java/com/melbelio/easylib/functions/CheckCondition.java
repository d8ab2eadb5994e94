/*
 * Answers whether a condition currently holds, with no arguments.
 */
package com.melbelio.easylib.functions;

/**
 * 條件檢查
 */
public interface CheckCondition
{
    boolean isConditionMet();
}
