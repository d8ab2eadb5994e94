// Stand-in for the Agoo push SDK: its registration callback (IRegister): onSuccess(deviceToken)
// on success, onFailure(code, message) on failure.
package com.taobao.agoo;

public interface IRegister {

    void onSuccess(String deviceToken);

    void onFailure(String code, String message);
}
