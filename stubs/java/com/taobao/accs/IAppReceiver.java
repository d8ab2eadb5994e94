// Stand-in for the ACCS push/IM SDK: the app-level receiver of bind/send results, which also maps
// service ids to the app's service classes.
package com.taobao.accs;

import java.util.Map;

public interface IAppReceiver {

    void onBindApp(int errorCode);

    void onUnbindApp(int errorCode);

    void onBindUser(String userId, int errorCode);

    void onUnbindUser(int errorCode);

    void onSendData(String dataId, int errorCode);

    void onData(String userId, String dataId, byte[] data);

    String getService(String serviceId);

    Map<String, String> getAllServices();
}
