package cn.uc.android.library.easyipc.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process helpers for an app that runs in several processes. The main process is the one named
 * after the package.
 */
public final class IPCUtil {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r);
        thread.setName("IPCUtil-execute");
        return thread;
    });

    private static String processName;

    private IPCUtil() {
    }

    public static String getProcessName(Context context) {
        if (processName != null) {
            return processName;
        }
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    processName = info.processName;
                    return processName;
                }
            }
        }
        return context.getApplicationInfo().processName;
    }

    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(getProcessName(context));
    }

    /**
     * Runs the task at once, and only when called in the main process.
     */
    public static void runInMainProcess(Context context, Runnable task) {
        if (isMainProcess(context)) {
            task.run();
        }
    }

    /**
     * Runs the task off the calling thread, one task after another, and only in the main process,
     * where the IPC clients live.
     */
    public static void execute(Context context, Runnable task) {
        if (isMainProcess(context)) {
            EXECUTOR.execute(task);
        }
    }
}
