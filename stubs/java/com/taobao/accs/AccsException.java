// Stand-in for the ACCS push/IM SDK (not served in a compatible build): the error its client
// set-up reports.
package com.taobao.accs;

public class AccsException extends Exception {

    public AccsException(String message) {
        super(message);
    }
}
