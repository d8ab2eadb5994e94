/*
 * Wraps the SecurityGuard SDK for request signing and static data encryption. Building the shared
 * instance starts the SDK's asynchronous initialization, whose outcome is only logged. The
 * signature and encryption components are fetched on first use and then kept, each behind a
 * synchronized initializer. Both sign and encrypt pass AppKeys.appKey, whose value depends on the
 * build type.
 */
package com.weltezo.android.manager;

import android.content.Context;
import android.text.TextUtils;

import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.SecurityGuardParamContext;
import com.taobao.wireless.security.sdk.initialize.IInitializeComponent;
import com.taobao.wireless.security.sdk.securesignature.ISecureSignatureComponent;
import com.taobao.wireless.security.sdk.staticdataencrypt.IStaticDataEncryptComponent;

import java.util.HashMap;
import java.util.Map;

public class SecurityGuardHelper {
    private ISecureSignatureComponent signatureComponent;
    private static SecurityGuardHelper instance;
    /**
     * Only logs the outcome; sign and encrypt do not wait for it.
     */
    private IInitializeComponent.IInitFinishListener initFinishListener = new IInitializeComponent.IInitFinishListener() {
        @Override
        public void onSuccess() {
            AppLogger.debug("initializeAsync success");
        }

        @Override
        public void onError() {
            AppLogger.debug("initializeAsync error");
        }
    };

    private IStaticDataEncryptComponent encryptComponent;

    private SecurityGuardHelper() {
        initSecurityGuard(AppGlobals.getAppContext());
    }

    /**
     * The constructor starts SDK initialization, so it begins on the first getInstance call.
     */
    public static SecurityGuardHelper getInstance() {
        if (instance == null) {
            synchronized (SecurityGuardHelper.class) {
                if (instance == null) {
                    instance = new SecurityGuardHelper();
                }
            }
        }
        return instance;
    }

    //region [ 移动端的安全组件 SecurityGuard ]------------------------------------------------

    private void initSecurityGuard(Context context) {
        AppLogger.debug("initializeAsync ");
        IInitializeComponent initializer = SecurityGuardManager.getInitializer();
        // The listener is registered before the call that starts initialization, so it is in place
        // when the result arrives.
        initializer.registerInitFinishListener(initFinishListener);
        initializer.initializeAsync(context);
    }

    /**
     * Synchronized on the helper, so concurrent first calls fetch the component only once.
     */
    private synchronized void initSignatureComponent() {
        if (signatureComponent == null) {
            SecurityGuardManager guardManager = SecurityGuardManager.getInstance(AppGlobals.getAppContext());
            signatureComponent = guardManager.getSecureSignatureComp();
        }
    }

    /**
     * Puts the input under the INPUT key, sets the app key and request type 1, and returns the
     * signature string produced by the SDK.
     */
    public String sign(String input) {
        initSignatureComponent();

        Map<String, String> signatureMap = new HashMap<String, String>();
        signatureMap.put("INPUT", input);

        SecurityGuardParamContext paramContext = new SecurityGuardParamContext();
        paramContext.appKey = AppKeys.appKey;
        paramContext.paramMap = signatureMap;
        paramContext.requestType = 1;

        //返回签名结果
        return signatureComponent.signRequest(paramContext);
    }
    //endregion --------------------------------------------------------

    //region [ 静态数据加密组件 ]------------------------------------------------

    public String encrypt(String input) {
        // Null or empty input is returned unchanged without touching the SDK.
        if (TextUtils.isEmpty(input)) {
            return input;
        }

        initEncryptComponent();

        // encryptComponent was set by initEncryptComponent just above.
        String encodedText = encryptComponent.staticSafeEncrypt(16, AppKeys.appKey, input);

        return encodedText;
    }

    private synchronized void initEncryptComponent() {
        if (encryptComponent == null) {
            SecurityGuardManager guardManager = SecurityGuardManager.getInstance(AppGlobals.getAppContext());
            encryptComponent = guardManager.getStaticDataEncryptComp();
        }
    }
    //endregion --------------------------------------------------------
}
