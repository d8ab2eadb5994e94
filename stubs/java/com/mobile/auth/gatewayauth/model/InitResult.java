// Stand-in for the phone-number sign-in SDK (not served): the result of its environment check.
package com.mobile.auth.gatewayauth.model;

public class InitResult {

    private boolean can4GAuth;

    public boolean isCan4GAuth() {
        return can4GAuth;
    }

    public void setCan4GAuth(boolean can4GAuth) {
        this.can4GAuth = can4GAuth;
    }

    @Override
    public String toString() {
        return "InitResult{can4GAuth=" + can4GAuth + "}";
    }
}
