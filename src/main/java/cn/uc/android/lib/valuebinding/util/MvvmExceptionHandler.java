package cn.uc.android.lib.valuebinding.util;

/**
 * Receives the exceptions thrown while a value is pushed into a binding.
 */
public interface MvvmExceptionHandler {

    void catchException(Throwable throwable);
}
