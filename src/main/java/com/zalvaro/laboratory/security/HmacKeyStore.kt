package com.zalvaro.laboratory.security

/**
 * HmacKeyStore —— HMAC 校验密钥的存储结构
 */
internal data class HmacKeyStore(
    val key: String,        // HMAC 密钥
    val createdAt: Long,    // 密钥创建时间戳
    val version: Int,       // 密钥版本号
)
