package com.zalvaro.laboratory.security;

/**
 * HMAC密钥用途
 */
public enum HmacKeyPurpose {
    /** 时间限制校验 */
    TIME_LIMIT,

    /** 安全存储完整性 */
    SECURE_STORAGE,
}
