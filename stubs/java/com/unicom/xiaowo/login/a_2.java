// Stand-in for the China Unicom one-tap login SDK (not served): its result callback, under the
// short name the code uses; it gets the result as a JSON string.
package com.unicom.xiaowo.login;

public interface a_2 {

    void a(String result);
}
