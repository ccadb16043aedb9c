/*
 * Signs a small JSON payload of expiry time and account id with HMAC-SHA256, using the key
 * HmacKeyProvider holds for the given purpose. computeHmac fills in the provider's app context
 * from the caller when none is set yet, so it works even if nothing else has set up the provider.
 */
package com.zalvaro.laboratory.security;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HMAC签名器
 */
public abstract class HmacSigner {

    /**
     * 构建签名payload
     *
     * @param expireTime 到期时间字符串
     * @param accountId  账号隔离标识
     * @return JSON payload
     */
    @NonNull
    public static String buildPayload(@NonNull String expireTime,
                                      @Nullable String accountId) {
        try {
            // A null accountId is written as "", so null and empty account ids produce the same
            // payload and signature.
            String payload = new JSONObject()
                    .put("expireTime", expireTime)
                    .put("accountId", accountId != null ? accountId : "")
                    .toString();
            return payload;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * 计算HMAC签名
     *
     * @param payload JSON payload
     * @param purpose 密钥用途
     * @param context 应用上下文
     * @return HMAC签名十六进制编码，如果失败返回null
     */
    @Nullable
    public static String computeHmac(@NonNull String payload,
                                     @NonNull HmacKeyPurpose purpose,
                                     @NonNull Context context) {
        HmacKeyProvider provider = HmacKeyProvider.INSTANCE;
        // Only the first context supplied is kept; later callers' contexts are ignored once one is
        // set.
        if (HmacKeyProvider.appContext == null) {
            HmacKeyProvider.appContext = context.getApplicationContext();
        }
        HmacKeyProvider.getEncryptedPrefs();
        try {
            String keyBase64 = provider.getOrCreateKey(purpose);
            // Null here means the encrypted store could not be opened or the key could not be
            // created.
            if (keyBase64 == null) {
                return null;
            }

            byte[] key = Base64.decode(keyBase64, Base64.NO_WRAP);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));

            byte[] signature = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : signature) {
                // Masking with 0xFF maps negative bytes into 0..255: -1 becomes "ff" and 10
                // becomes "a", padded to "0a". The 32-byte digest thus yields 64 lowercase hex
                // characters.
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure in decoding, MAC setup or signing gives null instead of an exception.
            return null;
        }
    }

    /**
     * Ed25519 公钥的 X.509 DER 前缀
     */
    public static final byte[] publicKeyHeader = new byte[]{0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};

    /** 不经包装地重新抛出受检异常 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original checked exception is thrown as-is. The
        // return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
