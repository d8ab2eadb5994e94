/*
 * Takes the Unicom SDK's result string, parses it into CUCCTokenRB, and writes the data into the
 * owning CuccAuthHelper according to its scene. A filled accessCode leads to an encrypted
 * VaildRequest passed to onTokenSuccess. A phone number together with a pre-login code either
 * completes pre-login, caching the values with a ten-minute expiry, or calls
 * onPhoneNumberObtained. Other outcomes go through owner.notifyTokenFailed. The callback reads and
 * writes the owner's fields directly.
 */
package com.mobile.auth.gatewayauth.cucc;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mobile.auth.gatewayauth.bridge.AuthBridge;
import com.mobile.auth.gatewayauth.bridge.CacheStore;
import com.mobile.auth.gatewayauth.model.CUCCTokenRB;
import com.mobile.auth.gatewayauth.model.VaildRequest;
import com.mobile.auth.gatewayauth.utils.DeviceUtils;
import com.mobile.auth.gatewayauth.utils.LogUtils;
import com.mobile.auth.gatewayauth.utils.RequestCrypto;
import com.mobile.auth.gatewayauth.utils.TimeUtil;
import com.mobile.auth.gatewayauth.utils.ValidDataUtils;
import com.unicom.xiaowo.login.a_2;

import java.util.HashMap;

final class CuccTokenCallback implements a_2 {

    final CuccAuthHelper owner;

    CuccTokenCallback(CuccAuthHelper owner) {
        this.owner = owner;
    }

    @Override
    public final void a(String result) {
        // Without a result listener nothing is reported at all, not even to the pre-login listener
        // in scene 4.
        if (this.owner.resultListener == null) {
            LogUtils.d("cucc：mTokenListener is null return!");
        } else {
            LogUtils.d("cucc：getAccessCode");
            CUCCTokenRB bean = null;
            try {
                // A null or empty result, or a parse exception, leaves bean null, which leads to
                // the JSON-parse failure at the end.
                if(!TextUtils.isEmpty(result))
                    bean = JSON.parseObject(result, CUCCTokenRB.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bean != null) {
                // Success needs resultCode 0 and non-null resultData; anything else is reported
                // with the bean's own code.
                if(bean != null && bean.getResultCode() == 0 && bean.getResultData() != null) {
                    // Scene 1 stores the access code and scene 3 stores access_token into the same
                    // accessCode field; scenes 2 and 4 store the mobile number and the pre-login
                    // code instead.
                    switch (this.owner.scene) {
                        case 1:
                            this.owner.accessCode = bean.getResultData().getAccessCode();
                            break;
                        case 2:
                        case 4:
                            this.owner.phone = bean.getResultData().getMobile();
                            this.owner.preLoginAccessCode = bean.getResultData().getAccessCode();
                            break;
                        case 3:
                            this.owner.accessCode = bean.getResultData().getAccess_token();
                            break;
                        default:
                            // After reporting the unknown scene, execution still goes on to the
                            // field checks below.
                            this.owner.notifyTokenFailed(result, "", "获得的手机授权码失败：" + result);
                            break;
                    }

                    // This tests the owner's field, not the parsed bean, so any accessCode already
                    // stored on the owner also leads into this branch.
                    if(!TextUtils.isEmpty(this.owner.accessCode)) {
                        this.owner.uStruct.setEndTime(TimeUtil.getCurrentTime());
                        this.owner.uStruct.setWholeMS(String.valueOf(System.currentTimeMillis() - TimeUtil.parseTime(this.owner.uStruct.getStartTime())));
                        this.owner.uStruct.setSuccess(true);
                        AuthBridge.a(this.owner.context).a(this.owner.uStruct, this.owner.accessCode, this.owner.vendorName);
                        // The request carries the access code, the owner's csrf value, the device
                        // type, the OS "android" and the vendor key.
                        VaildRequest vaildRequest = new VaildRequest();
                        vaildRequest.setAccessCode(this.owner.accessCode);
                        vaildRequest.setCsrf(this.owner.csrf);
                        vaildRequest.setDeviceType(DeviceUtils.getDeviceType());
                        vaildRequest.setOsType("android");
                        vaildRequest.setVendorKey(this.owner.vendorName);

                        try {
                            // The request is encrypted with RequestCrypto.getKey(), turned into
                            // UTF-8 bytes and passed to a.b.a, and that result goes to
                            // onTokenSuccess.
                            this.owner.resultListener.onTokenSuccess(com.unicom.xiaowo.login.a.b.a(RequestCrypto.encryptRequest(
                                    this.owner.context, RequestCrypto.getKey(), vaildRequest).getBytes("UTF-8")));
                        } catch (Exception e) {
                            // A failure here is only printed; the listener then gets neither a
                            // success nor a failure call.
                            e.printStackTrace();
                        }
                    } else if(!TextUtils.isEmpty(this.owner.phone) && !TextUtils.isEmpty(this.owner.preLoginAccessCode)){
                        this.owner.uStruct.setEndTime(TimeUtil.getCurrentTime());
                        this.owner.uStruct.setWholeMS(String.valueOf(System.currentTimeMillis() - TimeUtil.parseTime(this.owner.uStruct.getStartTime())));
                        this.owner.uStruct.setSuccess(true);
                        // Here the owner's accessCode is null or empty, because the branch above
                        // was not taken.
                        AuthBridge.a(this.owner.context).a(this.owner.uStruct, this.owner.accessCode, this.owner.vendorName);
                        if(this.owner.scene == 4) {
                            ///预取号数据存储
                            if(this.owner.preLoginParams == null) {
                                // Created only once, with capacity 4 for the four keys stored
                                // below.
                                this.owner.preLoginParams = new HashMap<>(4);
                            }
                            this.owner.preLoginParams.put("preLoginAccesscode", this.owner.preLoginAccessCode);
                            this.owner.preLoginParams.put("preLoginPhone", this.owner.phone);
                            this.owner.preLoginParams.put("preLoginExpiredTime",
                                    System.currentTimeMillis() + 10 * 60 * 1000L);///设定有效期10分钟
                            this.owner.preLoginParams.put("preLoginValidData", ValidDataUtils.getValidData());
                            CacheStore.a(this.owner.context);
                            // The listener gets only the carrier tag; the number and the code stay
                            // in preLoginParams.
                            this.owner.preLoginListener.onTokenSuccess("CUCC");
                        } else {
                            this.owner.onPhoneNumberObtained(this.owner.vendorName);
                        }
                    } else {
                        // The parse succeeded with code 0, so the code reported here is "0".
                        this.owner.notifyTokenFailed(result, bean.getResultCode()+"", "获得的手机授权码失败：" + result);
                    }
                } else {
                    // For example, a resultCode of 1 is reported as code "1".
                    this.owner.notifyTokenFailed(result, bean.getResultCode()+"", "获得的手机授权码失败：" + result);
                }

            } else {
                // No bean was parsed, so the code is empty.
                this.owner.notifyTokenFailed(result, "", "获得的手机授权码失败，json解析失败：" + result);
            }
        }
    }
}
