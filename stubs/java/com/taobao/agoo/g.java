// Stand-in for the Agoo push SDK: its registration callback (IRegister), kept under the short
// name the app's code uses: a(deviceToken) on success, a(code, message) on failure.
package com.taobao.agoo;

public interface g {

    void a(String deviceToken);

    void a(String code, String message);
}
