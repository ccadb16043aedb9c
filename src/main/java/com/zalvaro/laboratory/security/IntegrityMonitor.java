/*
 * Counts attempts and failures per string key and turns them into risk verdicts. recordAttempt and
 * recordFailure update shared AttemptStats under lock. evaluate reads them under the same lock,
 * flags high failure rates and rapid bursts of "canAccessSubCategory" calls, and reports the most
 * severe level found. verifyAppSignature compares the signing certificate fingerprint with a fixed
 * value and records the outcome under "appSignature"; on mismatch it sets tampered and reports
 * CRITICAL. The callback runs on the caller's thread, and any Exception it throws is swallowed.
 */
package com.zalvaro.laboratory.security;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * 代码完整性管理器
 * <p>
 * 校验应用签名指纹，并根据尝试统计检测高失败率和暴力破解。
 */
public final class IntegrityMonitor {

    // 篡改组件名
    private static final String TAMPERED_COMPONENT_BRUTE_FORCE = "brute_force";

    // 风险等级
    private static final String RISK_LEVEL_LOW = "LOW";
    private static final String RISK_LEVEL_MEDIUM = "MEDIUM";
    private static final String RISK_LEVEL_HIGH = "HIGH";
    private static final String RISK_LEVEL_CRITICAL = "CRITICAL";

    /** 风险等级排序 */
    public static final List<String> riskLevels = Arrays.asList(
            RISK_LEVEL_LOW, RISK_LEVEL_MEDIUM, RISK_LEVEL_HIGH, RISK_LEVEL_CRITICAL);

    /** 是否已检测到篡改 */
    public volatile boolean tampered = false;

    /** 尝试统计 */
    public final LinkedHashMap<String, AttemptStats> attemptStats = new LinkedHashMap<>();

    /** 同步锁 */
    public final Object lock = new Object();

    /** 篡改回调 */
    public Function1<String, Unit> callback;

    /** 是否已检测到篡改 */
    public boolean isTampered() {
        return tampered;
    }

    public boolean verifyAppSignature(@NonNull Context context) {
        // The attempt is recorded first because recordFailure ignores keys that have no stats
        // entry yet.
        recordAttempt("appSignature");

        // 确保 KeystoreManager 单例已加载
        KeystoreManager.Companion.getInstance();

        // 校验可信指纹
        String currentFingerprint = KeystoreManager.getAppSigningCertSha256(context);

        // An empty fingerprint counts as a failure but neither sets tampered nor calls the
        // callback.
        if (currentFingerprint.isEmpty()) {
            recordFailure("appSignature");
            return false;
        }

        // Objects.equals requires an exact, case-sensitive match with the fixed hex string.
        if (!Objects.equals(currentFingerprint, "1cc1136a81ba04c49026f52368fcb80d6d1326d413a0bced6106e9c3fd9312cb")) {
            recordFailure("appSignature");

            // 标记篡改
            List<String> tamperedComponents = Collections.singletonList("app_signature_fingerprint");
            String riskLevel = RISK_LEVEL_CRITICAL;

            // 高风险及以上标记为已篡改
            if (Objects.equals(riskLevel, RISK_LEVEL_CRITICAL) || Objects.equals(riskLevel, RISK_LEVEL_HIGH)) {
                this.tampered = true;
            }

            // 回调通知
            try {
                if (callback != null) {
                    callback.invoke(riskLevel);
                }
            } catch (Exception e) {
                // 忽略回调异常
            }

            return false;
        }

        return true;
    }

    /**
     * 根据尝试统计评估风险
     *
     * @return 校验结果
     */
    @NonNull
    public IntegrityCheckResult evaluate() {
        List<String> tamperedComponents = new ArrayList<>();
        // Starts at LOW, and each rule below can only raise it.
        String riskLevel = RISK_LEVEL_LOW;

        synchronized (lock) {
            // 扫描所有尝试统计，检测高失败率
            for (Map.Entry<String, AttemptStats> entry : attemptStats.entrySet()) {
                       String key = entry.getKey();
                       AttemptStats stats = entry.getValue();

                       // 尝试次数不少于5次且失败率超过30%，标记为可疑
                       if (stats.attempts >= 5) {
                           float failureRate = (float) stats.failures / stats.attempts;
                           if (failureRate > 0.3) {
                               tamperedComponents.add(key + "_high_failure_rate");
                               // 根据可疑模块更新风险等级
                               int currentIdx = riskLevels.indexOf(riskLevel);
                               int suspiciousIdx = riskLevels.indexOf(RISK_LEVEL_HIGH);
                               // Several flagged keys still leave the level at HIGH, one entry
                               // each in tamperedComponents.
                               riskLevel = riskLevels.get(Math.max(currentIdx, suspiciousIdx));
                           }
                       }
                   }

            // 检测可疑的高频调用（暴力破解）
            AttemptStats accessStats = attemptStats.get("canAccessSubCategory");
            if (accessStats != null) {
                // lastAttemptMillis is set by recordAttempt. Calling evaluate more than 100 ms
                // after the last such attempt therefore never flags a burst, whatever the count.
                long timeSinceLastAttempt = System.currentTimeMillis() - accessStats.lastAttemptMillis;
                // Flags a burst: more than 100 "canAccessSubCategory" attempts in a row, each under
                // 100 ms after the one before, with the latest under 100 ms ago. This raises the
                // level only to MEDIUM, so a HIGH level from a failure rate is kept.
                if (timeSinceLastAttempt < 100 && accessStats.burstAttempts > 100) {
                    tamperedComponents.add("canAccessSubCategory_" + TAMPERED_COMPONENT_BRUTE_FORCE);
                    int currentIdx = riskLevels.indexOf(riskLevel);
                    int suspiciousIdx = riskLevels.indexOf(RISK_LEVEL_MEDIUM);
                    riskLevel = riskLevels.get(Math.max(currentIdx, suspiciousIdx));
                }
            }
        }

        // The result is valid only when nothing was flagged, in which case the level is LOW.
        boolean isValid = tamperedComponents.isEmpty();
        IntegrityCheckResult result = new IntegrityCheckResult(
                isValid,
                CollectionsKt.toList(tamperedComponents),
                riskLevel
        );

        // 如果不通过，回调
        if (!result.isValid) {
            // The callback runs after the lock is released, so it can call back into this monitor
            // without waiting on lock.
            try {
                if (callback != null) {
                    callback.invoke(result.riskLevel);
                }
            } catch (Exception e) {
                // 忽略回调异常
            }
        }

        return result;
    }

    /**
     * 记录失败尝试
     */
    public void recordFailure(@NonNull String key) {
        synchronized (lock) {
            AttemptStats stats = attemptStats.get(key);
            // A failure for a key with no recorded attempt is dropped.
            if (stats != null) {
                   stats.failures++;
               }
        }
    }

    /**
     * 记录尝试
     */
    public void recordAttempt(@NonNull String key) {
        synchronized (lock) {
            AttemptStats stats = attemptStats.get(key);
            if (stats == null) {
                   stats = new AttemptStats();
                   attemptStats.put(key, stats);
               }
            stats.attempts++;
            long now = System.currentTimeMillis();
            // The first attempt on a key compares against 0, so its count starts at 1. If 101
            // further calls then arrive 50 ms apart, burstAttempts reaches 102, and evaluate flags
            // it if run within 100 ms of the last call.
            stats.burstAttempts = now - stats.lastAttemptMillis < 100 ? stats.burstAttempts + 1 : 1;
            stats.lastAttemptMillis = now;
        }
    }

    // ── 单例 ──

    public static final kotlin.Lazy<IntegrityMonitor> instance = kotlin.LazyKt.lazy(
            CodeIntegrityManagerFactory.INSTANCE);

    /**
     * Returns the single shared instance, built on first use. Kotlin's default lazy is
     * synchronized, so concurrent first calls get the same object.
     */
    @NonNull
    public static IntegrityMonitor getInstance() {
        return instance.getValue();
    }
}
