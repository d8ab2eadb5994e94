// Stand-in for the China Unicom one-tap login SDK (not served): its configuration type, under the
// short name the code uses (held as a field only).
package com.unicom.xiaowo.login;

public class b_2 {
}
