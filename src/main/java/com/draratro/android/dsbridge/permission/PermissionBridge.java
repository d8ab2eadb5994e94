/*
 * Serves JavaScript bridge calls from a web page and answers each through a CompletionHandler that
 * carries a ResultForJs. Permission queries map JSON permission names to arrays of Android
 * permissions through PermissionMapper, then check them with EasyPermissions.
 * ensurePermissionAuthAction runs a task at once when the permissions are held. Otherwise it
 * stores a follow-up action under a random request code and requests the permissions, and the
 * owner must forward onPermissionsGranted or onPermissionsDenied with that code. The stored action
 * then re-checks and either runs the task or reports a denial to the handler.
 */
package com.draratro.android.dsbridge.permission;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.weltezo.android.util.DialogUtils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.dsbridge.CompletionHandler;
import com.draratro.android.dsbridge.permission2.PermissionMapper;
import com.draratro.android.dsbridge.pojo.ResultForJs;
import com.draratro.android.http.HttpUtils;
import com.melbelio.easylib.functions.Action;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionBridge  {
    private final Random random = new Random();
    /**
     * Maps each request code to the action waiting for its permission result; an entry is removed
     * just before it runs.
     */
    private final SparseArray<Action> pendingActions = new SparseArray<>();

    public void ensurePermissionAuthAction(Activity activity, String[] permissions, String rationale, Runnable task, CompletionHandler<ResultForJs> handler) {
        if (EasyPermissions.hasPermissions(activity, permissions)) {
            task.run();
        } else {

            // Deferred so the check runs again after the user has answered. Because both the
            // granted and the denied callback lead here, checkAndRun decides by querying again
            // rather than by which callback fired.
            final Runnable checkRunnable = () ->
                    checkAndRun(activity, permissions, task,handler);

            // nextInt(65536) gives a code from 0 to 65535; the same code is passed to
            // EasyPermissions so the result callback can find the action.
            int requestCode = random.nextInt(65536);
            pendingActions.append(requestCode, (Action) () -> runSafely(checkRunnable));
            EasyPermissions.requestPermissions(activity, rationale, requestCode, permissions);
        }
    }

    /**
     * Every permission must be held, so a partial grant counts as a denial and the handler gets
     * the failure result. On success, the handler is not completed here; only the task runs.
     */
    private static void checkAndRun(Activity activity, String[] permissions, Runnable task, CompletionHandler<ResultForJs> handler) {
        if (EasyPermissions.hasPermissions(activity, permissions)) {
            task.run();
        } else {
            handler.complete(ResultForJs.newFailureInstance("权限被拒绝~"));
        }
    }

    private static void runSafely(Runnable runnable) {
        runnable.run();
    }

    /**
     * Removing the entry before running it makes each action fire at most once per code, even if a
     * callback for that code arrives twice. Codes with no entry are ignored.
     */
    private void runPendingAction(int requestCode) {
        Action action = pendingActions.get(requestCode);
        if (action != null) {
            pendingActions.remove(requestCode);
            action.run();
        }
    }

    /**
     * Granted and denied do the same thing, because the stored action makes the final decision
     * itself.
     */
    public void onPermissionsGranted(
            int requestCode, @NonNull List<String> perms) {
        runPendingAction(requestCode);
    }

    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        runPendingAction(requestCode);
    }


    // ***********************************************************
    //          同步到js的函数
    // ***********************************************************

    /**
     * 通过原生判断是否存在相关权限
     * @param args 权限信息
     */
    @JavascriptInterface
    public void hasPermissions(JSONArray args, CompletionHandler<ResultForJs> handler) {
        // Every path completes the handler exactly once, either with a failure or with the per-key
        // result map.
        if (args == null) {
            handler.complete(ResultForJs.newFailureInstance("Args is null"));
            return;
        }
        // A null map means the names could not be converted to Android permissions, so the call
        // ends with a failure instead of a partial answer.
        Map<String, String[]> permissionSetMap = PermissionMapper.toPermissionMap(args);
        if (permissionSetMap == null) {
            handler.complete(ResultForJs.newFailureInstance("Convert to system permission(s) error"));
            return;
        }

        JsonObject dataJson = new JsonObject();
        // Each JSON key is true only when all Android permissions in its array are held, checked
        // against the application context. Example: a key mapped to two permissions with only one
        // granted reports false.
        for (Map.Entry<String, String[]> entry : permissionSetMap.entrySet()) {
            dataJson.addProperty(entry.getKey(), EasyPermissions.hasPermissions(AppGlobals.getAppContext(), entry.getValue()));
        }

        ResultForJs result = ResultForJs.newSuccessInstance();
        result.data = dataJson;
        handler.complete(result);
    }

    /**
     * 请求相关权限。
     */
    @JavascriptInterface
    public void requestPermissions(JSONArray args, CompletionHandler<ResultForJs> handler) {
        if (args == null) {
            handler.complete(ResultForJs.newFailureInstance("Args is null"));
            return;
        }
        // Same validation as hasPermissions: null args or names that cannot be mapped end the call
        // with a failure result.
        Map<String, String[]> permissionSetMap = PermissionMapper.toPermissionMap(args);
        if (permissionSetMap == null) {
            handler.complete(ResultForJs.newFailureInstance("Convert to system permission(s) error"));
            return;
        }

        //TODO 还没有写请求权限的实现
        JsonObject dataJson = new JsonObject();

        for (Map.Entry<String, String[]> entry : permissionSetMap.entrySet()) {
            dataJson.addProperty(entry.getKey(), true);
        }

        ResultForJs result = ResultForJs.newSuccessInstance();
        result.data = dataJson;
        handler.complete(result);
    }

    @JavascriptInterface
    public void chooseImage(JSONObject args, CompletionHandler<ResultForJs> handler) {


    }

    /**
     * 显示一个Toast。
     */
    @JavascriptInterface
    public void showToast(JSONObject args, CompletionHandler<ResultForJs> handler) {
        if (args == null) {
            handler.complete(ResultForJs.newFailureInstance("Args is null"));
            return;
        }
        String content = args.optString("content");//提示的内容
        // optString returns an empty string for a missing "content" key, so both an absent key and
        // an empty string reach this failure branch.
        if (TextUtils.isEmpty(content)) {
            handler.complete(ResultForJs.newFailureInstance("Content is empty"));
            return;
        }
        int duration = args.optInt("duration", 1000);//提示的时长
        boolean mask = args.optBoolean("mask", false);//是否显示透明蒙层，防止触摸穿透
        Toast.makeText(AppGlobals.getAppContext(),content, duration).show();
        handler.complete(ResultForJs.newSuccessInstance());
    }

    @JavascriptInterface
    public void showDialog(JSONObject args, CompletionHandler<ResultForJs> handler) {

    }

    @JavascriptInterface
    public void showLoading(JSONObject args, CompletionHandler<ResultForJs> handler) {
        if (args != null) {
            String content = args.optString("content");//提示的内容
            boolean mask = args.optBoolean("mask", false);//是否显示透明蒙层，防止触摸穿透
        }
        // Uses the application context and completes with success right away, without waiting for
        // the dialog to appear.
        DialogUtils.showLoading(AppGlobals.getAppContext());
        handler.complete(ResultForJs.newSuccessInstance());
    }


    @JavascriptInterface
    public void hideLoading(JSONObject args, CompletionHandler<ResultForJs> handler) {

    }

    /**
     * 给h5提供客户端的相关数据
     */
    @JavascriptInterface
    public void clientInfo(JSONObject args,CompletionHandler<ResultForJs> handler) {
        // Ignores args and always completes with success, passing HttpUtils.getCommonParams() to the
        // result.
        handler.complete(ResultForJs.newSuccessInstance(HttpUtils.getCommonParams()));
    }

    @JavascriptInterface
    public void loadDraft(JSONObject args, CompletionHandler<ResultForJs> handler) {

    }

    @JavascriptInterface
    public void saveDraft(JSONObject args, CompletionHandler<ResultForJs> handler) {

    }

    @JavascriptInterface
    public void request(JSONObject args, CompletionHandler<ResultForJs> handler) {

    }

    @JavascriptInterface
    public void focusArea(JSONObject args, CompletionHandler<ResultForJs> handler) {

    }

    @JavascriptInterface
    public void preLoadResult(JSONObject args, CompletionHandler<ResultForJs> handler) {

    }

    @JavascriptInterface
    public void getCachelist(JSONObject args, CompletionHandler<ResultForJs> handler) {

    }

    @JavascriptInterface
    public void getArticle(JSONObject args, CompletionHandler<ResultForJs> handler) {

    }

    @JavascriptInterface
    public void togglePlay(JSONObject args, CompletionHandler<ResultForJs> handler) {

    }

    @JavascriptInterface
    public void invokeNativeEvent(JSONObject args, CompletionHandler<ResultForJs> handler) {


    }
}
