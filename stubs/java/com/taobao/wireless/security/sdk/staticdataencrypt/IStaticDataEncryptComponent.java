// Stand-in for the SecurityGuard SDK (not served): its data-encryption component.
package com.taobao.wireless.security.sdk.staticdataencrypt;

public interface IStaticDataEncryptComponent {

    String staticSafeEncrypt(int mode, String key, String data);
}
