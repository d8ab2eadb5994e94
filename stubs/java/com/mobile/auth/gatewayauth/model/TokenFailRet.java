// Stand-in for the phone-number sign-in SDK (not served): a failed request, sent to the token
// listener as JSON.
package com.mobile.auth.gatewayauth.model;

public class TokenFailRet {

    private String vendorName;
    private String code;
    private String msg;

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
