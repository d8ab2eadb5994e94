// Stand-in for the Agoo push SDK (not served in a compatible build): its operation callback
// (ICallback): onSuccess() on success, onFailure(code, message) on failure.
package com.taobao.agoo;

public interface ICallback {

    void onSuccess();

    void onFailure(String code, String message);
}
