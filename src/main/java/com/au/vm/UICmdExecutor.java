package com.au.vm;

/**
 * Runs a UI command bound with Binding.bindUICmd.
 *
 * @param <T> type the executor expects the command's params to have
 */
public interface UICmdExecutor<T> {
    /**
     * @param params the params of the command, as its sender set them
     */
    void exec(Object params);
}
