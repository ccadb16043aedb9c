package com.zalvaro.laboratory.service

/**
 * Stand-in for the outside update source, which cannot be had here. It answers "no update" unless a
 * test sets [latest].
 */
object UpdateService {
    /** The newer version this stand-in reports; only a test sets it. */
    @Volatile
    var latest: ServiceBase? = null

    suspend fun check(): ServiceBase? = latest
}
