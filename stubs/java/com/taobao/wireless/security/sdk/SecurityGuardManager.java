// Stand-in for the SecurityGuard SDK (not served). It holds the secret the local server shares
// (SECRET) and does real work with it:
// - signRequest: hex HMAC-SHA256 of paramMap["INPUT"] under the key SECRET + ":" + appKey;
// - staticSafeEncrypt: AES/CBC/PKCS5Padding under the first 16 bytes of
//   SHA-256(SECRET + ":" + key), a random 16-byte IV put before the cipher text, all in Base64.
// Initialization has nothing to load and reports success on the main thread.
package com.taobao.wireless.security.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taobao.wireless.security.sdk.initialize.IInitializeComponent;
import com.taobao.wireless.security.sdk.securesignature.ISecureSignatureComponent;
import com.taobao.wireless.security.sdk.staticdataencrypt.IStaticDataEncryptComponent;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityGuardManager {

    public static final String SECRET = "local-security-guard-secret";

    private static SecurityGuardManager instance;

    private static final IInitializeComponent initializer = new IInitializeComponent() {
        private final List<IInitFinishListener> listeners = new ArrayList<>();

        @Override
        public synchronized void registerInitFinishListener(IInitFinishListener listener) {
            listeners.add(listener);
        }

        @Override
        public void initializeAsync(Context context) {
            List<IInitFinishListener> toNotify;
            synchronized (this) {
                toNotify = new ArrayList<>(listeners);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                for (IInitFinishListener listener : toNotify) {
                    listener.onSuccess();
                }
            });
        }
    };

    private final ISecureSignatureComponent signatureComponent = paramContext -> {
        String input = paramContext.paramMap == null ? null : paramContext.paramMap.get("INPUT");
        if (input == null) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((SECRET + ":" + paramContext.appKey).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            return null;
        }
    };

    private final IStaticDataEncryptComponent encryptComponent = (mode, key, data) -> {
        if (data == null) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((SECRET + ":" + key).getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            return null;
        }
    };

    private SecurityGuardManager() {
    }

    public static IInitializeComponent getInitializer() {
        return initializer;
    }

    public static synchronized SecurityGuardManager getInstance(Context context) {
        if (instance == null) {
            instance = new SecurityGuardManager();
        }
        return instance;
    }

    public ISecureSignatureComponent getSecureSignatureComp() {
        return signatureComponent;
    }

    public IStaticDataEncryptComponent getStaticDataEncryptComp() {
        return encryptComponent;
    }
}
