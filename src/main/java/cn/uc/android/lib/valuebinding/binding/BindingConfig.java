/*
 * Keeps a process-wide, static exception handler and background-thread warning; each setter
 * replaces the stored instance, and each getter returns whatever was set last, or null if its
 * setter was never called.
 */
package cn.uc.android.lib.valuebinding.binding;

import cn.uc.android.lib.valuebinding.util.BackgroundThreadWarning;
import cn.uc.android.lib.valuebinding.util.MvvmExceptionHandler;

public class BindingConfig {
    private static MvvmExceptionHandler exceptionHandler;
    private static BackgroundThreadWarning backgroundWarning;

    public static void setExceptionHandler(MvvmExceptionHandler handler) {
        exceptionHandler = handler;
    }

    public static MvvmExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }

    public static void setBackgroundWarning(BackgroundThreadWarning warning) {
        backgroundWarning = warning;
    }

    public static BackgroundThreadWarning getBackgroundWarning() {
        return backgroundWarning;
    }
}
