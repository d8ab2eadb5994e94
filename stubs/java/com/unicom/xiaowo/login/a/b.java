// Stand-in for the China Unicom one-tap login SDK (not served): its byte encoder, under the short
// name the code uses: Base64 text of the given bytes.
package com.unicom.xiaowo.login.a;

import java.util.Base64;

public class b {

    public static String a(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
