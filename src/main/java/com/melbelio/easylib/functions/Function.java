package com.melbelio.easylib.functions;

/**
 * 通用函數式接口
 *
 * @param <T> 輸入對象
 * @param <R> 輸出對象
 */
public interface Function<T, R>
{
    /**
     * The single abstract method lets lambdas and method references implement this interface.
     */
    R apply(T t);
}
