// Stand-in for the phone-number sign-in SDK (not served): the record of one request that the
// carrier helpers fill in and report.
package com.mobile.auth.gatewayauth.model;

public class UStruct {

    private String startTime;
    private String endTime;
    private String wholeMS;
    private boolean success;
    private String failRet;

    public String getStartTime() {
        return startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setWholeMS(String wholeMS) {
        this.wholeMS = wholeMS;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setFailRet(String failRet) {
        this.failRet = failRet;
    }
}
