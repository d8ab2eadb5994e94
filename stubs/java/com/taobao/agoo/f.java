// Stand-in for the Agoo push SDK (not served in a compatible build): its operation callback
// (ICallback), kept under the short name the app's code uses: a() on success, a(code, message)
// on failure.
package com.taobao.agoo;

public interface f {

    void a();

    void a(String code, String message);
}
