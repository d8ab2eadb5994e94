/*
 * Turns calls on a Java interface into IPCMethod transactions on a bound service and routes the
 * messages that service sends back to per-key handlers. The constructor starts bindService; on
 * connection the callback is registered, remote is stored and pendingCalls are sent, all under the
 * pendingCalls monitor that also guards remote. getRemoteService builds a dynamic proxy whose
 * handler packs the interface name, method name and arguments and passes them to invoke. Incoming
 * messages reach callback, and dispatch hands their content to the handler list of their key.
 */
package cn.uc.android.library.easyipc;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import cn.uc.android.library.log.Logger2;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Client side of a RemoteService: binds the service, hands out proxies of the interfaces the
 * service registered, and passes the messages the service publishes to the handlers subscribed
 * to their keys.
 * Calls of void methods made before the service is connected are kept and sent, in order, once
 * it is; a call that returns a value needs the connection and gives the type's default without it.
 */
public class IPCClient {

    private final Context context;

    private final Class<? extends Service> serviceClass;

    /**
     * Null until connected and again after a disconnect; read and written only while holding the
     * pendingCalls monitor.
     */
    private IIPCRemoteCall remote;

    private final List<IPCMethod> pendingCalls = new ArrayList<>();

    /**
     * Each list is a CopyOnWriteArrayList, so dispatch iterates a snapshot while subscribe or a
     * Disposable changes it.
     */
    private final ConcurrentHashMap<String, List<MessageHandler>> handlers = new ConcurrentHashMap<>();

    private final IIPCMessageCallback callback = new IIPCMessageCallback.Stub() {
        @Override
        public void ipcOnReceiveMessage(IPCArgs args) {
            dispatch(args);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            onConnected(IIPCRemoteCall.Stub.asInterface(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (pendingCalls) {
                remote = null;
            }
        }
    };

    public interface MessageHandler<T> {
        void onMessage(T data);
    }

    /**
     * @param autoCreate whether binding creates the service when it is not running
     */
    public IPCClient(Context context, Class<? extends Service> serviceClass, boolean autoCreate) {
        // Falls back to the given context when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.serviceClass = serviceClass;
        this.context.bindService(new Intent(this.context, serviceClass), connection,
                autoCreate ? Context.BIND_AUTO_CREATE : 0);
    }

    private void onConnected(IIPCRemoteCall service) {
        if (service == null) {
            return;
        }
        try {
            // Registered before remote is published, so the service has the callback by the time
            // queued calls reach it.
            service.ipcSetCallback(callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        synchronized (pendingCalls) {
            remote = service;
            // Sent under the lock invoke uses, so a void call made meanwhile waits, then sees
            // remote set and goes after the queued ones.
            for (IPCMethod call : pendingCalls) {
                callAsync(service, call);
            }
            pendingCalls.clear();
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getRemoteService(Class<T> iInterface) {
        return (T) Proxy.newProxyInstance(iInterface.getClassLoader(), new Class[]{iInterface},
                (proxy, method, args) -> {
                    // Object methods are answered locally: equals by identity, hashCode by
                    // identity hash, and anything else, such as toString, with the interface and
                    // service class names.
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "equals":
                                return proxy == args[0];
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            default:
                                return iInterface.getName() + "@" + serviceClass.getName();
                        }
                    }
                    // args is null for a method with no parameters. Example: foo(1, "a") becomes
                    // an IPCMethod with the interface's name, "foo" and the list [1, "a"].
                    List<Object> argList = args == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(args));
                    IPCMethod call = new IPCMethod(iInterface.getName(), method.getName(), argList);
                    return invoke(call, method.getReturnType());
                });
    }

    private Object invoke(IPCMethod call, Class<?> returnType) {
        IIPCRemoteCall service;
        synchronized (pendingCalls) {
            service = remote;
            // Only void calls are queued; a call with a result falls through and, with service
            // null, logs a warning and returns a default below.
            if (service == null && returnType == void.class) {
                pendingCalls.add(call);
                return null;
            }
        }
        if (returnType == void.class) {
            callAsync(service, call);
            return null;
        }
        Object result = null;
        if (service != null) {
            try {
                IPCArgs args = service.ipcCall(call);
                result = args != null ? args.getContent() : null;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Logger2.warn("remote service not connected: %s", call.getMethodName());
        }
        // A null result for a primitive return type becomes its zero value, since the proxy cannot
        // unbox null: an int method gets 0, a boolean method false.
        return result == null && returnType.isPrimitive() ? defaultValue(returnType) : result;
    }

    private static void callAsync(IIPCRemoteCall service, IPCMethod call) {
        try {
            service.ipcCallAsync(call);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        } else if (type == char.class) {
            return (char) 0;
        } else if (type == byte.class) {
            return (byte) 0;
        } else if (type == short.class) {
            return (short) 0;
        } else if (type == int.class) {
            return 0;
        } else if (type == long.class) {
            return 0L;
        } else if (type == float.class) {
            return 0f;
        }
        // Only double is left here, because invoke calls this just for non-void primitive types.
        return 0d;
    }

    public <T> Disposable subscribe(String key, MessageHandler<T> handler) {
        List<MessageHandler> list = handlers.get(key);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            // When two first subscribers to a key race, the loser adopts the winner's list, so no
            // handler is lost.
            List<MessageHandler> existing = handlers.putIfAbsent(key, list);
            if (existing != null) {
                list = existing;
            }
        }
        final List<MessageHandler> subscribers = list;
        subscribers.add(handler);
        // Disposing removes this handler from its key's list; the list stays in the map even when
        // empty.
        return Disposables.fromAction(() -> subscribers.remove(handler));
    }

    @SuppressWarnings("unchecked")
    private void dispatch(IPCArgs args) {
        // A message without a key has no handler list and is dropped.
        if (args == null || args.getKey() == null) {
            return;
        }
        List<MessageHandler> list = handlers.get(args.getKey());
        if (list == null) {
            return;
        }
        for (MessageHandler handler : list) {
            // Handlers run in subscription order on the thread that delivered the callback, each
            // getting the content cast unchecked to its type.
            handler.onMessage(args.getContent());
        }
    }
}
