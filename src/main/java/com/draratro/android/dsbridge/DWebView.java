package com.draratro.android.dsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.draratro.android.log.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * WebView with a two-way bridge to the page.
 * <p>
 * Page to native: {@code window._dsbridge.call("namespace.method", json)}, where json is
 * {@code {"data": arg, "_cb": "callbackName"}}. The method is looked up on the object added under
 * that namespace (an empty namespace for a plain method name); it must be annotated with
 * {@link JavascriptInterface} and take the argument, optionally followed by a
 * {@link CompletionHandler}. It runs on the main thread. Values passed to the handler reach the
 * page as {@code window[callbackName](value, isComplete)}; the built-in namespace "_dsb" holds
 * {@code stat}, which goes to the handler set with {@link #setStatHandler}.
 * <p>
 * Native to page: {@link #callHandler} runs the function the page keeps in
 * {@code window._dsbridgeHandlers[name]} with the arguments as JSON, and hands its return value
 * to the {@link OnReturnValue}; false when the page has no such handler.
 */
public class DWebView extends WebView {
    private static final String BRIDGE_NAME = "_dsbridge";
    private static final String INTERNAL_NAMESPACE = "_dsb";

    private static StatHandler statHandler;

    private final Map<String, Object> javascriptObjects = new HashMap<>();
    private final Gson gson = new Gson();
    /** The main thread's handler: a pooled view runs its page while detached, when View.post would wait. */
    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    public interface StatHandler {
        void stat(JSONObject params);
    }

    public static void setStatHandler(StatHandler handler) {
        statHandler = handler;
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DWebView(Context context) {
        super(context);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void init() {
        getSettings().setJavaScriptEnabled(true);
        javascriptObjects.put(INTERNAL_NAMESPACE, new InternalApi());
        super.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    /**
     * Methods of the object become callable from the page as "namespace.method"; with an empty
     * namespace, as "method".
     */
    public void addJavascriptObject(Object object, String namespace) {
        if (object == null) {
            return;
        }
        javascriptObjects.put(namespace == null ? "" : namespace, object);
    }

    public void callHandler(String method, Object[] args) {
        callHandler(method, args, null);
    }

    public <T> void callHandler(String method, OnReturnValue<T> handler) {
        callHandler(method, null, handler);
    }

    public <T> void callHandler(String method, Object[] args, final OnReturnValue<T> handler) {
        String argsJson = gson.toJson(args == null ? new Object[0] : args);
        final String script = "(function(){var h=window._dsbridgeHandlers&&window._dsbridgeHandlers["
                + JSONObject.quote(method) + "];if(typeof h!=='function'){return false;}"
                + "return h.apply(null," + argsJson + ");})()";
        runOnMain(() -> evaluateJavascript(script, value -> {
            if (handler != null) {
                handler.onValue((T) parseValue(value));
            }
        }));
    }

    private static Object parseValue(String json) {
        if (json == null) {
            return null;
        }
        try {
            Object value = new JSONTokener(json).nextValue();
            return value == JSONObject.NULL ? null : value;
        } catch (JSONException e) {
            return json;
        }
    }

    private void runOnMain(Runnable task) {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    private void dispatch(String fullName, String argsJson) {
        String namespace = "";
        String name = fullName;
        int dot = fullName.lastIndexOf('.');
        if (dot >= 0) {
            namespace = fullName.substring(0, dot);
            name = fullName.substring(dot + 1);
        }
        Object target = javascriptObjects.get(namespace);
        if (target == null) {
            AppLogger.warn("js call %s, no object for namespace '%s'", fullName, namespace);
            return;
        }
        Object data = null;
        String callback = null;
        try {
            JSONObject message = new JSONObject(argsJson == null ? "{}" : argsJson);
            data = message.opt("data");
            callback = message.optString("_cb", null);
        } catch (JSONException e) {
            AppLogger.warn("js call %s, invalid args:%s", fullName, argsJson);
        }
        Method method = findMethod(target.getClass(), name);
        if (method == null) {
            AppLogger.warn("js call %s, no such method", fullName);
            return;
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] params = new Object[types.length];
        if (types.length > 0) {
            params[0] = convert(data, types[0]);
        }
        if (types.length > 1) {
            params[1] = new JsCompletionHandler(callback);
        }
        try {
            method.setAccessible(true);
            method.invoke(target, params);
        } catch (Exception e) {
            AppLogger.error("js call %s failed:%s", fullName, e);
        }
    }

    private static Method findMethod(Class<?> cls, String name) {
        for (Method method : cls.getMethods()) {
            if (method.getName().equals(name)
                    && method.isAnnotationPresent(JavascriptInterface.class)
                    && method.getParameterTypes().length <= 2) {
                return method;
            }
        }
        return null;
    }

    private static Object convert(Object data, Class<?> type) {
        if (data == null || data == JSONObject.NULL) {
            return null;
        }
        if (type.isInstance(data)) {
            return data;
        }
        if (type == String.class) {
            return data.toString();
        }
        if (type == JSONObject.class || type == JSONArray.class) {
            try {
                Object value = new JSONTokener(data.toString()).nextValue();
                return type.isInstance(value) ? value : null;
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    private class JsCompletionHandler implements CompletionHandler<Object> {
        private final String callback;
        private boolean completed;

        JsCompletionHandler(String callback) {
            this.callback = callback;
        }

        @Override
        public void complete(Object retValue) {
            send(retValue, true);
        }

        @Override
        public void complete() {
            send(null, true);
        }

        @Override
        public void setProgressData(Object value) {
            send(value, false);
        }

        @Override
        public void intermediateResult(Object value) {
            send(value, false);
        }

        private void send(Object value, boolean complete) {
            if (callback == null || completed) {
                return;
            }
            completed = complete;
            String json = value == null ? "null" : toJson(value);
            final String script = "(function(){var cb=window[" + JSONObject.quote(callback) + "];"
                    + "if(typeof cb==='function'){cb(" + json + "," + complete + ");}"
                    + (complete ? "delete window[" + JSONObject.quote(callback) + "];" : "")
                    + "})()";
            runOnMain(() -> evaluateJavascript(script, null));
        }
    }

    private String toJson(Object value) {
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        return gson.toJson(value);
    }

    /**
     * The object the page sees as window._dsbridge. Calls come on a WebView thread and are moved to
     * the main thread.
     */
    private class Bridge {
        @JavascriptInterface
        public void call(final String method, final String argsJson) {
            if (method == null) {
                return;
            }
            mainHandler.post(() -> dispatch(method, argsJson));
        }
    }

    private static class InternalApi {
        @JavascriptInterface
        public void stat(JSONObject params) {
            if (statHandler != null) {
                statHandler.stat(params);
            }
        }
    }
}
