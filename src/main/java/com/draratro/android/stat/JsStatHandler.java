/*
 * Receives analytics requests from pages in DWebView and turns each one into a Stat hit. A request
 * needs a non-empty pageName, type and label. The type picks a control, custom or exposure hit,
 * and the label becomes the control or event name. Entries under args are copied in as string
 * properties before send2, and an invalid request is logged and dropped.
 */
package com.draratro.android.stat;

import android.text.TextUtils;

import com.draratro.android.dsbridge.DWebView;
import com.draratro.android.log.AppLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JsStatHandler implements DWebView.StatHandler {


    @Override
    public void stat(JSONObject params) {
        if (params == null) {
            AppLogger.error("Invalid stat params:" + params);
            return;
        }
        String pageName = params.optString("pageName", "");
        String type = params.optString("type", "");
        String control = params.optString("label", "");
        if (TextUtils.isEmpty(pageName) || TextUtils.isEmpty(type) || TextUtils.isEmpty(control)) {
            AppLogger.error("Invalid stat params:" + params);
            return;
        }
        // args is optional, and optJSONObject yields null when it is absent or is not an object.
        JSONObject args = params.optJSONObject("args");
        Stat.HitBuilder builder;
        switch (type) {
            case "control":
                builder = Stat.controlHit(pageName, control);
                break;
            case "custom":
                builder = Stat.customHit(pageName, control);
                break;
            case "exposure":
                builder = Stat.exposureHit(pageName, control);
                break;
            default:
                AppLogger.error("Invalid stat type:" + type);
                return;
        }
        if (args != null) {
            Map<String, String> properties = new HashMap<>();
            Iterator<String> keys = args.keys();
            // Each arg value is turned into text with String.valueOf, so numbers become their
            // digits and nested objects their JSON text. Any exception ends the loop but keeps the
            // entries read so far.
            for (; ; ) {
                try {
                    if (!keys.hasNext()) {
                        break;
                    }
                    String key = keys.next();
                    Object value = args.get(key);
                    properties.put(key, String.valueOf(value));
                } catch (Throwable e) {
                    break;
                }
            }
            // An empty args object adds nothing.
            if (!properties.isEmpty()) {
                builder.properties(properties);
            }
        }
        builder.send2();
    }

}
