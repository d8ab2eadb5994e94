// Stand-in for the ACCS push/IM SDK client (no compatible build is served). There is no ACCS
// gateway: binding the app and the user always succeeds locally, and the bytes given to sendData
// go to a pluggable Transport (set by the backend stand-in). With no transport set, or when the
// transport fails, the send is reported as failed (ERROR_CONNECTION) through the service's
// onSendData, as when the connection is down. Downstream data (responses and pushes) comes back
// through deliverData, which hands it to the app's registered service. Callbacks run on the main
// thread.
package com.taobao.accs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taobao.accs.base.TaoBaseService;

import java.util.HashMap;
import java.util.Map;

public class ACCSClient {

    private static final String TAG = "ACCSClient";

    /** Result code of a successful bind or send. */
    public static final int SUCCESS = 200;
    /** Result code of a send made while there is no connection. */
    public static final int ERROR_CONNECTION = -1;

    /** The link to the server: takes one upstream message. Throwing reports the send as failed. */
    public interface Transport {
        void send(String serviceId, String userId, String dataId, byte[] data) throws Exception;

        /** The app's user left the connection: nothing more is to be pushed to them. */
        default void unbound(String userId) {
        }
    }

    private static volatile Transport transport;
    private static int environment;
    private static final Map<String, ACCSClient> clients = new HashMap<>();
    private static final Map<String, TaoBaseService> services = new HashMap<>();
    private static Handler mainHandler;

    private final AccsClientConfig config;
    private IAppReceiver receiver;
    private String userId;

    private ACCSClient(AccsClientConfig config) {
        this.config = config;
    }

    private static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static void setTransport(Transport newTransport) {
        transport = newTransport;
    }

    public static void setEnvironment(Context context, int env) {
        environment = env;
        Log.d(TAG, "environment=" + env);
    }

    public static void init(Context context, AccsClientConfig config) throws AccsException {
        if (config == null || config.getTag() == null) {
            throw new AccsException("config with a tag is required");
        }
        synchronized (clients) {
            if (!clients.containsKey(config.getTag())) {
                clients.put(config.getTag(), new ACCSClient(config));
            }
        }
    }

    public static ACCSClient getAccsClient(String tag) throws AccsException {
        synchronized (clients) {
            ACCSClient client = clients.get(tag);
            if (client == null) {
                throw new AccsException("client not initialized: " + tag);
            }
            return client;
        }
    }

    public void bindApp(String ttid, IAppReceiver appReceiver) {
        this.receiver = appReceiver;
        Log.d(TAG, "bindApp ttid=" + ttid + ", appKey=" + config.getAppKey());
        mainHandler().post(() -> appReceiver.onBindApp(SUCCESS));
    }

    public void bindUser(String userId) {
        this.userId = userId;
        IAppReceiver appReceiver = receiver;
        if (appReceiver != null) {
            mainHandler().post(() -> appReceiver.onBindUser(userId, SUCCESS));
        }
    }

    public void unbindUser() {
        Transport link = transport;
        if (link != null && userId != null) {
            link.unbound(userId);
        }
        this.userId = null;
        IAppReceiver appReceiver = receiver;
        if (appReceiver != null) {
            mainHandler().post(() -> appReceiver.onUnbindUser(SUCCESS));
        }
    }

    public String sendData(ACCSManager.AccsRequest request) {
        int result;
        Transport link = transport;
        if (link == null) {
            Log.w(TAG, "no connection, dataId=" + request.dataId);
            result = ERROR_CONNECTION;
        } else {
            try {
                link.send(request.serviceId, request.userId, request.dataId, request.data);
                result = SUCCESS;
            } catch (Exception e) {
                Log.w(TAG, "send failed, dataId=" + request.dataId, e);
                result = ERROR_CONNECTION;
            }
        }
        final int errorCode = result;
        TaoBaseService service = serviceFor(receiver, request.serviceId);
        if (service != null) {
            mainHandler().post(() -> service.onSendData(request.serviceId, request.dataId, errorCode,
                    new TaoBaseService.ExtraInfo()));
        } else if (receiver != null) {
            IAppReceiver appReceiver = receiver;
            mainHandler().post(() -> appReceiver.onSendData(request.dataId, errorCode));
        }
        return request.dataId;
    }

    /**
     * Hands downstream data for serviceId to the app: to the registered service's onData, or to the
     * app receiver when no service is registered under that id.
     */
    public static void deliverData(String serviceId, String userId, String dataId, byte[] data) {
        ACCSClient[] all;
        synchronized (clients) {
            all = clients.values().toArray(new ACCSClient[0]);
        }
        for (ACCSClient client : all) {
            IAppReceiver appReceiver = client.receiver;
            if (appReceiver == null) {
                continue;
            }
            TaoBaseService service = serviceFor(appReceiver, serviceId);
            if (service != null) {
                mainHandler().post(() -> service.onData(serviceId, userId, dataId, data,
                        new TaoBaseService.ExtraInfo()));
            } else {
                mainHandler().post(() -> appReceiver.onData(userId, dataId, data));
            }
            return;
        }
        Log.w(TAG, "no bound app for data, serviceId=" + serviceId + ", dataId=" + dataId);
    }

    private static TaoBaseService serviceFor(IAppReceiver appReceiver, String serviceId) {
        if (appReceiver == null || serviceId == null) {
            return null;
        }
        String className = appReceiver.getService(serviceId);
        if (className == null) {
            return null;
        }
        synchronized (services) {
            TaoBaseService service = services.get(className);
            if (service == null) {
                try {
                    service = (TaoBaseService) Class.forName(className).getDeclaredConstructor().newInstance();
                    services.put(className, service);
                } catch (Exception e) {
                    Log.w(TAG, "cannot create service " + className, e);
                }
            }
            return service;
        }
    }
}
