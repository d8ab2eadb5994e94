/*
 * Process-wide singleton that publishes keyed messages to a local listener, a remote listener, or
 * both. Local delivery is posted to a dedicated handler thread, created when the local listener is
 * first set, so the publisher's thread never runs the local listener. Remote delivery calls the
 * remote listener directly on the caller's thread. If the remote end is dead, that listener is
 * dropped, the service given to init is restarted, and the message is tried once more after three
 * seconds with a flag that blocks a second restart.
 */
package cn.uc.android.library.easyipc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;

import androidx.annotation.IntDef;

import cn.uc.android.library.log.Logger2;

import io.reactivex.Completable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;

/**
 * 支持跨进程消息发送和消息监听订阅的单例
 * 被订阅消息的监听在本地线程内完成
 * 消息发布的本地分发可选择执行在异步线程内
 */
public final class IPCRemoteMessenger {

    /**
     * Set through setLocalMessageListener, which creates the handler first, so handler exists
     * whenever this is non-null.
     */
    private LocalMessageListener localMessageListener;

    /**
     * Cleared when a delivery fails with DeadObjectException; after that, remote messages are
     * skipped until a listener is set again.
     */
    private MessageListener messageListener;

    /**
     * Created lazily on a thread named LocalMessageDispatcher and reused for every later local
     * message.
     */
    private Handler handler;

    private static IPCRemoteMessenger sInstance;

    private Context context;

    private Class<? extends Service> serviceClass;

    public static IPCRemoteMessenger getInstance() {
        if (sInstance == null) {
            synchronized (IPCRemoteMessenger.class) {
                // Checked again under the class lock so two racing first calls create only one
                // instance.
                if (sInstance == null) {
                    sInstance = new IPCRemoteMessenger();
                }
            }
        }
        return sInstance;
    }

    /**
     * Both values are used only to restart the remote service; without init, a message for a dead
     * remote end is dropped.
     */
    public void init(Class<? extends Service> serviceClass, Context applicationContext) {
        if (serviceClass == null || applicationContext == null) {
            throw new NullPointerException("serviceClass and context cannot be null");
        }
        this.serviceClass = serviceClass;
        this.context = applicationContext;
    }

    /**
     * type picks the targets: ALL (0) sends both ways, LOCAL_ONLY (1) only locally and REMOTE_ONLY
     * (2) only remotely. Recovery is allowed on this first attempt.
     */
    public void publish(String key, Object content, @PublishMessageType int type) {
        dispatch(key, content, type, false);
    }

    /**
     * 分发消息
     *
     * @param recovered 是否恢复过进程，explicit boolean to avoid infinite recursion
     */
    private void dispatch(String key, Object content, @PublishMessageType int type, boolean recovered) {
        if (type == PublishMessageType.LOCAL_ONLY ||  type == PublishMessageType.ALL) {
            if (localMessageListener != null) {
                try {
                    // Key and content are captured now, but dispatchLocal reads the listener field
                    // when it runs, so a listener set in between gets the message.
                    handler.post(() -> dispatchLocal(key, content));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (type == PublishMessageType.REMOTE_ONLY || type == PublishMessageType.ALL) {
            if (messageListener != null) {
                try {
                    // Runs synchronously on the publishing thread, with key and content wrapped
                    // together in IPCArgs.
                    messageListener.onMessage(new IPCArgs(key, content));
                } catch (DeadObjectException e) {
                    e.printStackTrace();
                    // Cleared first, so later publishes skip remote delivery instead of calling
                    // the dead end again.
                    messageListener = null;
                    if (!recovered && serviceClass != null && context != null) {
                        Logger2.debug("recovering remote service: %s", serviceClass.getName());
                        try {
                            // try restart the service
                            Intent service = new Intent(context, serviceClass);
                            service.putExtra("REMOTE_RECOVERY", true);
                            context.startService(service);

                            // The retry runs once after 3 seconds on RxJava's default delay
                            // scheduler, with recovered set to true. If the listener is still
                            // missing then, the message is skipped; if it is dead again, it is
                            // dropped without another restart.
                            Completable.fromAction(() -> dispatchRemote(key, content))
                                    .delay(3, TimeUnit.SECONDS)
                                    .subscribe();
                        } catch (Throwable t) {
                            Logger2.warn("failed to start service: %s", serviceClass);
                            t.printStackTrace();
                        }
                    } else {
                        // failed to deliver message
                        Logger2.debug("message with key [%s] will be dropped since the remote end is dead", key);
                    }
                } catch (RemoteException e) {
                    // Other remote failures are only printed, and the listener is kept.
                    e.printStackTrace();
                }
            }
        }
    }

    private void dispatchLocal(String key, Object content){
        localMessageListener.onMessage(key, content);
    }

    /**
     * Declared to throw Exception so it fits Completable.fromAction's Action.
     */
    private void dispatchRemote(String key, Object content) throws Exception {
        dispatch(key, content, PublishMessageType.REMOTE_ONLY, true);
    }

    /**
     * 注册跨进程消息监听
     */
    public void setMessageListener(MessageListener listener){
        this.messageListener = listener;
    }

    /**
     * 注册本地消息监听
     */
    public void setLocalMessageListener(LocalMessageListener listener){
        // The handler thread is started only once; later calls only replace the listener.
        if (handler == null) {
            HandlerThread thread = new HandlerThread("LocalMessageDispatcher");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        this.localMessageListener = listener;
    }

    public interface MessageListener {
        void onMessage(IPCArgs args) throws RemoteException;
    }

    public interface LocalMessageListener {
        void onMessage(String key, Object content);
    }

    /**
     * IntDef lets lint limit publish's type argument to these three values; the annotation is not
     * kept at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PublishMessageType.ALL, PublishMessageType.LOCAL_ONLY, PublishMessageType.REMOTE_ONLY})
    public @interface PublishMessageType {
        int ALL = 0;
        /**
         * 只本地分发消息
         */
        int LOCAL_ONLY = 1;
        /**
         * 只远程分发消息
         */
        int REMOTE_ONLY = 2;
    }
}
