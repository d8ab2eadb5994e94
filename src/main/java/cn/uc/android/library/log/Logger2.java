package cn.uc.android.library.log;

import android.util.Log;

/**
 * Static logging facade over android.util.Log.
 *
 * <p>Two call forms are in use. A first argument holding a format specifier is a
 * String.format pattern for the arguments that follow, e.g. {@code warn("key [%s]", key)}.
 * A first argument without one is the log tag and the arguments that follow are the message,
 * e.g. {@code debug("Exo-PlayerWrapper", "stop")}. A single argument is logged as is under
 * the default tag.
 *
 * <p>log, debug and d are written only after setDebug(true); info, warn and error are always
 * written.
 */
public class Logger2 {
    private static final String TAG = "Logger2";

    private static boolean sDebug = false;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void log(String msg, Object... args) {
        if (sDebug) {
            print(Log.VERBOSE, msg, args);
        }
    }

    public static void d(String msg, Object... args) {
        debug(msg, args);
    }

    public static void debug(String msg, Object... args) {
        if (sDebug) {
            print(Log.DEBUG, msg, args);
        }
    }

    public static void info(String msg, Object... args) {
        print(Log.INFO, msg, args);
    }

    public static void warn(String msg, Object... args) {
        print(Log.WARN, msg, args);
    }

    public static void error(String msg, Object... args) {
        print(Log.ERROR, msg, args);
    }

    private static void print(int priority, String msg, Object... args) {
        String tag = TAG;
        if (args != null && args.length > 0) {
            if (msg != null && msg.indexOf('%') >= 0) {
                msg = String.format(msg, args);
            } else {
                tag = msg;
                StringBuilder sb = new StringBuilder();
                for (Object arg : args) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(arg);
                }
                msg = sb.toString();
            }
        }
        Log.println(priority, tag, String.valueOf(msg));
    }
}
