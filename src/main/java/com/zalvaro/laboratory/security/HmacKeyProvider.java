/*
 * Supplies a random 256-bit HMAC key per purpose, Base64 encoded. Each key is stored as a JSON
 * record in the encrypted preferences file "hmac_keys" and mirrored in an in-memory map.
 * appContext must be set before getEncryptedPrefs can open storage, and the opened preferences are
 * kept in a static field. getOrCreateKey tries the map, then the stored record, and makes a fresh
 * key when none is usable or the stored one is older than 90 days. createKey replaces the stored
 * record unconditionally. Failures come back as null rather than as exceptions.
 */
package com.zalvaro.laboratory.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.gson.Gson;

import java.security.SecureRandom;
import java.util.LinkedHashMap;

/**
 * HMAC密钥管理器
 * <p>
 * 使用 EncryptedSharedPreferences 存储HMAC密钥，定期轮换
 */
public final class HmacKeyProvider {

    /** 单例 */
    public static final HmacKeyProvider INSTANCE = new HmacKeyProvider();

    /** 应用上下文 */
    public static Context appContext;

    /** 轮换天数 */
    private static final int ROTATION_DAYS = 90;

    /** JSON序列化 */
    public static final Gson gson = new Gson();

    /** 内存缓存 */
    public static final LinkedHashMap<String, String> keyCache =
            new LinkedHashMap<String, String>();

    /** 加密偏好设置 */
    public static SharedPreferences prefs;

    /** 安全随机 */
    public static final SecureRandom random = new SecureRandom();

    /**
     * 获取加密偏好设置
     */
    @Nullable
    public static SharedPreferences getEncryptedPrefs() {
        // Reuses the already opened instance. Otherwise it returns null if appContext is unset or
        // if opening throws, and in either case prefs stays null so the next call tries again.
        SharedPreferences cached = prefs;
        if (cached != null) return cached;
        Context ctx = appContext;
        if (ctx == null) return null;
        try {
            MasterKey.Builder builder = new MasterKey.Builder(ctx);
            builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
            MasterKey masterKey = builder.build();

            prefs = EncryptedSharedPreferences.create(
                    ctx,
                    "hmac_keys",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            // ignore
        }
        return prefs;
    }

    /**
     * 生成偏好设置键
     */
    public static String prefKey(@NonNull HmacKeyPurpose purpose) {
        // TIME_LIMIT gives "hmac_key_TIME_LIMIT". The same string keys both the stored record and
        // keyCache.
        return "hmac_key_" + purpose.name();
    }

    /**
     * 创建新密钥
     */
    @Nullable
    public synchronized String createKey(@NonNull HmacKeyPurpose purpose) {
        SharedPreferences prefs = getEncryptedPrefs();
        if (prefs == null) {
            return null;
        }

        // 生成新的256位密钥（32字节）
        String keyBase64 = null;
        try {
            // 32 random bytes encode to 44 Base64 characters, and NO_WRAP keeps a line break out
            // of the stored key.
            byte[] keyBytes = new byte[32];
            random.nextBytes(keyBytes);
            keyBase64 = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            // ignore
        }

        if (keyBase64 == null) {
            return null;
        }

        // 创建存储的密钥结构
        HmacKeyStore store = new HmacKeyStore(
                keyBase64,
                System.currentTimeMillis(),
                1
        );

        // The record carries version 1, the only version getOrCreateKey accepts. apply() schedules
        // the disk write, so the cache is updated and the key returned without waiting for it.
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(prefKey(purpose), gson.toJson(store));
            editor.apply();

            // 更新缓存
            keyCache.put(prefKey(purpose), keyBase64);

            return keyBase64;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取或创建密钥
     *
     * @param purpose 密钥用途
     * @return Base64编码的密钥，如果失败返回null
     */
    @Nullable
    public synchronized String getOrCreateKey(@NonNull HmacKeyPurpose purpose) {
        String key = prefKey(purpose);

        // 检查缓存
        String cached = keyCache.get(key);
        // A cached key is returned without the age check, which runs only when a key is loaded
        // from storage.
        if (cached != null) {
            return cached;
        }

        SharedPreferences prefs = getEncryptedPrefs();
        if (prefs == null) {
            return null;
        }

        // 尝试加载现有密钥
        String json = prefs.getString(key, null);
        if (json != null) {
            try {
                HmacKeyStore store = gson.fromJson(json, HmacKeyStore.class);
                // A record with another version, an empty key, or JSON that fails to parse falls
                // through to generating a new key, which overwrites the stored entry.
                if (store != null && store.getVersion() == 1 && store.getKey().length() > 0) {
                    // 检查是否需要轮换
                    long rotationPeriod = (long) ROTATION_DAYS * 24L * 60L * 60L * 1000L;
                    // createKey is synchronized on the same object. Because Java monitors are
                    // reentrant, calling it while this method holds the lock does not block.
                    if (System.currentTimeMillis() - store.getCreatedAt() > rotationPeriod) {
                        // 密钥过期，创建新密钥
                        return createKey(purpose);
                    }
                    keyCache.put(key, store.getKey());
                    return store.getKey();
                }
            } catch (Exception e) {
                // ignore
            }
        }

        // 生成新密钥
        String keyBase64 = null;
        // Runs the same generation and storage steps as createKey, but uses the already computed
        // preference key.
        try {
            byte[] keyBytes = new byte[32];
            random.nextBytes(keyBytes);
            keyBase64 = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            // ignore
        }

        if (keyBase64 == null) {
            return null;
        }

        // 创建存储的密钥结构
        HmacKeyStore store = new HmacKeyStore(
                keyBase64,
                System.currentTimeMillis(),
                1
        );

        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, gson.toJson(store));
            editor.apply();

            // 更新缓存
            keyCache.put(key, keyBase64);

            return keyBase64;
        } catch (Exception e) {
            return null;
        }
    }
}
