/*
 * Bound-service base class that lets other processes call methods on registered objects by
 * reflection. On creation it builds a thread pool, registers the service's own interfaces and then
 * lets a subclass register more implementations, each keyed by the names of its interfaces and
 * their super-interfaces. Each binder call names an interface (or none, meaning the service class
 * itself), a method name and arguments. The target is looked up, methods with that name come from
 * a per-interface cache, and an overload is chosen by comparing the arguments' runtime classes
 * with boxed parameter types. Value-returning methods run on the binder thread, void ones on the
 * pool.
 */
package cn.uc.android.library.easyipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class RemoteService extends Service {

    /**
     * Unbounded pool: with no core threads and a SynchronousQueue hand-off, each void call reuses
     * an idle thread or starts a new one, and idle threads end after 60 seconds.
     */
    private ThreadPoolExecutor threadPool;

    /**
     * Maps a fully qualified interface name to its implementation; a later registration for the
     * same name replaces the earlier one.
     */
    private final Map<String, Object> objectsByInterface = new ArrayMap<>();

    /**
     * Requested interface name (null for calls on the service itself), then method name, then
     * every public method with that name, overloads included. findMethods fills it lazily.
     */
    private final Map<String, Map<String, List<Method>>> methodCache = new ArrayMap<>();

    /**
     * Boxed parameter types per method, filled by resolveParamTypes under this map's own lock.
     */
    private final Map<Method, Class[]> paramTypesCache = new ArrayMap<>();

    /**
     * Final, so subclasses add registrations only through registerServices. The service's own
     * interfaces are registered first without requiring any, and subclass registrations then
     * replace entries with the same interface name.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        threadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), new ThreadFactory() {
            private final AtomicInteger poolCounter = new AtomicInteger(1);
            @Override
            public Thread newThread(@NonNull Runnable r) {
                Thread thread = new Thread(r);
                // Threads are numbered from 1 in creation order.
                thread.setName("RemoteService-pool-" + poolCounter.getAndIncrement());
                return thread;
            }
        });
        registerImplementations(this, false);
        registerServices();
    }

    protected void registerServices() {
        // 预留空实现，由子类负责实现
    }

    /**
     * Requires at least one interface declared directly on the object's class; getInterfaces does
     * not include interfaces that only its superclasses implement.
     */
    protected final void register(Object service){
        registerImplementations(service, true);
    }

    /**
     * 注册实现
     * @param obj 实现对象
     * @param checkInterfaces 注册时是否检查是否实现了接口
     */
    private void registerImplementations(Object obj, boolean checkInterfaces) {
        Class[] interfaces = obj.getClass().getInterfaces();
        if (checkInterfaces && interfaces.length == 0) {
            throw new IllegalArgumentException("obj '" + obj.getClass().getName() + "' not implementing any interfaces");
        }
        for (Class i : interfaces) {
            registerInterface(i, obj);
        }
    }

    private void registerInterface(Class i, Object obj) {
        objectsByInterface.put(i.getName(), obj);
        // Recurses into super-interfaces so that a call naming a parent interface reaches the same
        // object.
        for (Class p : i.getInterfaces()) {
            registerInterface(p, obj);
        }
    }

    /**
     * A new stub is made on each bind, but every stub shares this service's registry and caches.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return new IIPCRemoteCall.Stub() {
            @Override
            public IPCArgs ipcCall(IPCMethod ipcMethod) {
                return invokeMethod(ipcMethod);
            }

            @Override
            public void ipcCallAsync(IPCMethod ipcMethod) {
                // Same resolution as ipcCall, but any result is discarded.
                invokeMethod(ipcMethod);
            }

            @Override
            public void ipcSetCallback(IIPCMessageCallback callback) {
                // Replaces the process-wide remote listener, so messages published in this process
                // are forwarded through the callback.
                IPCRemoteMessenger.getInstance().setMessageListener(callback::ipcOnReceiveMessage);
            }
        };
    }

    private IPCArgs invokeMethod(IPCMethod ipcMethod){
        final String invokeMethodName = ipcMethod.getMethodName();
        // A call without a method name returns null before any lookup.
        if (invokeMethodName == null) {
            return null;
        }

        // Throws IllegalArgumentException when the named interface has no registered
        // implementation.
        final Object invokeTarget = resolveTarget(ipcMethod); // invoke target
        final List<Method> methods = findMethods(ipcMethod); // invoke method list
        if (methods == null) {
            // throwNotFound always throws, so methods is non-null past this point.
            throwNotFound(invokeTarget, invokeMethodName);
        }
        // invoke params
        final Object[] invokeParams = ipcMethod.getArgs().toArray();
        Method invokeMethod = null;
        // With a single candidate the arguments are not checked; if they don't fit, invoke fails
        // inside callMethod, which returns null.
        if (methods.size() == 1) {
            invokeMethod = methods.get(0);
        } else {
            Class[] invokeParamTypes = classesOf(invokeParams);
            // The first overload that accepts the arguments, in getMethods order, is used.
            for (Method m : methods) {
                Class[] paramTypes = resolveParamTypes(m);
                if (paramsMatch(invokeParamTypes, paramTypes)){
                    invokeMethod = m;
                    break;
                }
            }
        }

        if (invokeMethod != null){
            final Method method = invokeMethod;
            if (method.getReturnType() == void.class) {
                // Void methods run on the pool, so the binder call returns null before the method
                // finishes.
                threadPool.execute(() -> invokeSync(invokeTarget, method, invokeParams));
            } else {
                // Non-void methods run on the calling binder thread; a failed invocation gives
                // IPCArgs with a null value.
                return new IPCArgs(null, callMethod(invokeTarget, method, invokeParams));
            }
        } else {
            throwNotFound(invokeTarget, invokeMethodName);
        }
        return null;
    }

    private static void invokeSync(Object target, Method method, Object[] params) {
        callMethod(target, method, params);
    }

    private Class<?>[] resolveParamTypes(Method m) {
        // Binder calls arrive on several threads, so reads and writes of the cache share its lock.
        synchronized (paramTypesCache) {
            Class<?>[] paramTypes = paramTypesCache.get(m);
            if (paramTypes != null) {
                return paramTypes;
            }
            // toBoxedTypes edits the array in place; getParameterTypes returns a fresh copy each
            // time, so the Method itself is unaffected.
            paramTypes = toBoxedTypes(m.getParameterTypes());
            paramTypesCache.put(m, paramTypes);
            return paramTypes;
        }
    }

    @NonNull
    private Object resolveTarget(IPCMethod ipcMethod) {
        final String interfaceName = ipcMethod.getInterfaceName();
        final Object invokeTarget;
        if (interfaceName != null) {
            invokeTarget = objectsByInterface.get(interfaceName);
            if (invokeTarget == null) {
                throw new IllegalArgumentException("No implementation for interface '" + interfaceName + "' registered");
            }
        } else {
            // No interface name means the call targets the service instance itself.
            invokeTarget = this;
        }
        return invokeTarget;
    }

    /**
     * 缓存法获取方法列表
     * @param ipcMethod IPCMethod
     * @return 方法列表
     */
    private List<Method> findMethods(IPCMethod ipcMethod) {
        List<Method> methods = getCachedMethods(ipcMethod);
        if (methods != null) {
            return methods;
        }
        // Rechecks under the lock so only one thread builds the map for a given interface.
        synchronized (this) {
            List<Method> methodsTemp = getCachedMethods(ipcMethod);
            if (methodsTemp != null) {
                return methodsTemp;
            }
            Class iInterface;
            try {
                // A null name scans the runtime subclass of this service; otherwise the name is
                // loaded with Class.forName.
                iInterface = ipcMethod.getInterfaceName() == null ? getClass() : Class.forName(ipcMethod.getInterfaceName());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("interface not found: " + ipcMethod.getInterfaceName());
            }
            Map<String, List<Method>> mapTmp = new ArrayMap<>();
            // The map is stored before it is filled, but getCachedMethods takes the same lock, so
            // readers only see it once it is filled.
            methodCache.put(ipcMethod.getInterfaceName(), mapTmp);
            // getMethods includes inherited public methods, so overloads and super-interface
            // methods end up in one list per name.
            for (Method m : iInterface.getMethods()) {
                List<Method> list = mapTmp.get(m.getName());
                if (list == null) {
                    list = new ArrayList<>();
                    mapTmp.put(m.getName(), list);
                }
                list.add(m);
            }
        }
        return getCachedMethods(ipcMethod);
    }

    @Nullable
    private List<Method> getCachedMethods(IPCMethod ipcMethod){
        synchronized (this) {
            Map<String, List<Method>> map = methodCache.get(ipcMethod.getInterfaceName());
            // An empty map counts as uncached, so an interface with no public methods is scanned
            // again on every call. A name missing from the map returns null, which invokeMethod
            // reports as not found.
            if (map != null && !map.isEmpty()) {
                return map.get(ipcMethod.getMethodName());
            }
            return null;
        }
    }

    /**
     * 判定方法参数类型
     */
    private static boolean paramsMatch(final Class[] invokeParamTypes, final Class[] methodParamTypes){
        // Argument count must match exactly; varargs are not spread.
        if (invokeParamTypes.length != methodParamTypes.length) {
            return false;
        } else if (invokeParamTypes.length == 0) {
            return true;
        } else {
            for (int i = 0 ; i < invokeParamTypes.length ; i++) {
                Class ic = invokeParamTypes[i];
                Class mc = methodParamTypes[i];
                // A null argument has no class and matches any parameter. For example, (null, 5)
                // matches (String, int) because int was boxed to Integer.
                if (ic != null) {
                    if (ic != mc && !mc.isAssignableFrom(ic)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * 类型转换
     */
    private static Class[] classesOf(Object[] args) {
        // A null element leaves a null entry, which paramsMatch treats as a wildcard.
        Class[] classes = new Class[args.length];
        for (int i = 0; i < args.length ; i++) {
            if (args[i] != null) {
                classes[i] = args[i].getClass();
            }
        }
        return classes;
    }

    /**
     * 装箱基本类型
     */
    private static Class<?>[] toBoxedTypes(Class<?>[] types) {
        for (int i = 0; i < types.length; i++) {
            // Runtime argument classes are always wrapper types, so primitive parameters are boxed
            // to compare with them; every primitive that can be a parameter type is covered.
            if (types[i].isPrimitive()) {
                if (types[i] == int.class) {
                    types[i] = Integer.class;
                } else if (types[i] == short.class) {
                    types[i] = Short.class;
                } else if (types[i] == long.class) {
                    types[i] = Long.class;
                } else if (types[i] == float.class) {
                    types[i] = Float.class;
                } else if (types[i] == double.class) {
                    types[i] = Double.class;
                } else if (types[i] == byte.class) {
                    types[i] = Byte.class;
                } else if (types[i] == char.class) {
                    types[i] = Character.class;
                } else if (types[i] == boolean.class) {
                    types[i] = Boolean.class;
                }
            }
        }
        return types;
    }

    private static void throwNotFound(Object target, String methodName){
        // Always throws, naming the target's simple class name and the method.
        throw new IllegalStateException("Remote method <" + target.getClass().getSimpleName() + "." + methodName + "> not found");
    }

    private static Object callMethod(Object target, Method method, Object... params){
        try {
            // invoke unboxes wrapper arguments for primitive parameters. Any exception, including
            // one thrown by the method and wrapped in InvocationTargetException, is printed and
            // turned into null.
            return method.invoke(target, params);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
