package com.zalvaro.laboratory.security;

/**
 * 尝试统计
 */
public final class AttemptStats {
    /** 尝试次数 */
    public int attempts;

    /** 失败次数 */
    public int failures;

    /** 上次尝试时间戳 */
    public long lastAttemptMillis;

    /** Attempts in a row, each under 100 ms after the one before */
    public int burstAttempts;
}
