/*
 * Keeps one entitlement record as JSON in the encrypted preferences file "secure_storage", next to
 * an HMAC-SHA256 checksum of the record's expiry time and account id. appContext must be set
 * before the file is opened, either by initialize or on first access; an open failure propagates
 * unchecked. Loading returns the record only when the stored checksum matches a freshly computed
 * one; any other outcome deletes both entries and returns null. Saving writes the record, then
 * writes the checksum, or removes it when it cannot be computed.
 */
package com.zalvaro.laboratory.security;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.gson.Gson;
import com.zalvaro.laboratory.model.EntitlementCache;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Objects;

/**
 * 安全本地存储管理器
 * <p>
 * 使用 EncryptedSharedPreferences 加密存储授权缓存，
 * 并以 HMAC 校验和防止用户篡改本地存储。
 */
public final class SecureStorageManager {

    private static final String PREFS_NAME = "secure_storage";
    private static final String KEY_ENTITLEMENT = "entitlement_cache";
    private static final String KEY_ENTITLEMENT_HMAC = "entitlement_hmac";

    public final Gson gson = new Gson();

    /**
     * Null until openPrefs succeeds; while it is null, the clear methods do nothing.
     */
    @Nullable public SharedPreferences prefs;
    /**
     * Nothing in this class assigns it, so callers must set it before initialize, getPrefs or any
     * save or load.
     */
    @Nullable public Context appContext;

    /**
     * 获取上下文级别的加密 SharedPreferences。
     * 已打开则返回缓存实例。
     */
    @NonNull
    public SharedPreferences getPrefs() {
        SharedPreferences cached = prefs;
        if (cached != null) return cached;
        return openPrefs();
    }

    /** 初始化：打开加密存储（appContext 须已设置）。 */
    public void initialize() {
        // Throws IllegalStateException when appContext is still null.
        openPrefs();
    }

    /**
     * 打开并缓存加密 SharedPreferences。
     */
    @NonNull
    public SharedPreferences openPrefs() {
        SharedPreferences cached = prefs;
        if (cached != null) return cached;

        Context ctx = appContext;
        if (ctx == null) {
            throw new IllegalStateException("SecureStorageManager not initialized. Call initialize() first.");
        }

        try {
            MasterKey.Builder builder = new MasterKey.Builder(ctx);
            builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
            MasterKey masterKey = builder.build();

            SharedPreferences prefs = EncryptedSharedPreferences.create(
                    ctx,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            this.prefs = prefs;
            return prefs;
        } catch (GeneralSecurityException | IOException e) {
            // The checked GeneralSecurityException or IOException reaches callers of getPrefs
            // unwrapped, even though no method declares it.
            throw sneakyThrow(e);
        }
    }

    /**
     * 保存授权缓存到安全存储。
     * 进行 HMAC-SHA256 签名校验和，防止用户篡改。
     */
    public void saveEntitlementCache(@NonNull EntitlementCache cache) {
        SharedPreferences prefs = getPrefs();
        String json = gson.toJson(cache);

        // 保存缓存
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ENTITLEMENT, json);
        editor.apply();

        // 签名校验和
        String checksum = null;
        Context ctx = appContext;
        if (ctx != null) {
            // Only the expiry time and account id are signed, so the checksum does not cover any
            // other fields of the cache.
            String payload = HmacSigner.buildPayload(cache.getExpireTime(), cache.getAccountId());
            checksum = HmacSigner.computeHmac(payload, HmacKeyPurpose.TIME_LIMIT, ctx);
        }

        // 保存签名校验和
        SharedPreferences.Editor hmacEditor = prefs.edit();
        if (checksum != null) {
            hmacEditor.putString(KEY_ENTITLEMENT_HMAC, checksum);
        } else {
            // Removing the checksum instead of leaving an old one means the next load treats the
            // new record as unverified and deletes it.
            hmacEditor.remove(KEY_ENTITLEMENT_HMAC);
        }
        hmacEditor.apply();
    }

    /**
     * 从安全存储加载授权缓存。
     * 返回 null 表示无缓存或校验不通过。
     */
    @Nullable
    public EntitlementCache loadEntitlementCache() {
        SharedPreferences prefs = getPrefs();
        String json = prefs.getString(KEY_ENTITLEMENT, null);
        if (json == null) {
            return null;
        }

        EntitlementCache cache = null;
        try {
            // Malformed JSON, or JSON that yields null, leaves cache null, and the record is then
            // deleted below.
            cache = gson.fromJson(json, EntitlementCache.class);
        } catch (Exception e) {
            // 解析失败按无效缓存处理
        }

        if (cache != null) {
            Context ctx = appContext;
            if (ctx != null) {
                String storedChecksum = prefs.getString(KEY_ENTITLEMENT_HMAC, null);
                // An empty stored checksum is handled like a missing one.
                if (storedChecksum != null && !storedChecksum.isEmpty()) {
                    // 重新计算签名校验和并比较
                    String payload = HmacSigner.buildPayload(cache.getExpireTime(), cache.getAccountId());
                    String computedChecksum = HmacSigner.computeHmac(payload, HmacKeyPurpose.TIME_LIMIT, ctx);

                    // If the key is unavailable, computedChecksum is null; that also fails the
                    // check and clears the stored data.
                    if (computedChecksum != null && Objects.equals(computedChecksum, storedChecksum)) {
                        return cache;
                    }
                }
            }
        }

        // 解析失败、缺少上下文、没有校验和或校验不通过都视为可疑，清除缓存
        clearEntitlementCache();
        // Both deletes act on the prefs already opened by getPrefs at the top of this method.
        clearEntitlementHmac();
        return null;
    }

    /**
     * 清除授权缓存（仅在已打开存储时）。
     */
    public void clearEntitlementCache() {
        // Reads the field instead of calling getPrefs, so clearing never opens storage and never
        // throws for a missing context.
        SharedPreferences prefs = this.prefs;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(KEY_ENTITLEMENT);
            editor.apply();
        }
    }

    /**
     * 清除授权缓存校验和（仅在已打开存储时）。
     */
    public void clearEntitlementHmac() {
        SharedPreferences prefs = this.prefs;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(KEY_ENTITLEMENT_HMAC);
            editor.apply();
        }
    }

    /** 不经包装地重新抛出受检异常 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the checked exception is thrown unchanged and openPrefs
        // can write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

    // ── 单例 ──

    public static final kotlin.Lazy<SecureStorageManager> instance = kotlin.LazyKt.lazy(
            SecureStorageManagerFactory.INSTANCE);

    /**
     * Returns the single shared instance, created on first call. Kotlin's default lazy is
     * synchronized, so concurrent first calls share it.
     */
    @NonNull
    public static SecureStorageManager getInstance() {
        return instance.getValue();
    }
}
