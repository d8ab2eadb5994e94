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

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getWholeMS() {
        return wholeMS;
    }

    public void setWholeMS(String wholeMS) {
        this.wholeMS = wholeMS;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getFailRet() {
        return failRet;
    }

    public void setFailRet(String failRet) {
        this.failRet = failRet;
    }
}
