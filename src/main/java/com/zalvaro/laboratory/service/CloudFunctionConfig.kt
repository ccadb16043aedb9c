/*
 * Two base URLs, each either a system property override or a built-in default.
 */
package com.zalvaro.laboratory.service

/**
 * Hosts the services talk to. The system properties "lab.cloud.url" and "lab.backend.url", when
 * set (by the host's start command or a test), point the cloud functions and the PC-unlock backend
 * at another base, e.g. a stand-in on this machine; without them the built-in hosts stay.
 */
object CloudFunctionConfig {
    const val DEFAULT_YUNWUQI_URL = "https://cloud.example/api"
    const val DEFAULT_BACKEND_URL = "https://backend.example"

    /**
     * This is a custom getter rather than a stored value, so a property set after startup still
     * takes effect on the next read.
     */
    val cloudBaseUrl: String get() = System.getProperty("lab.cloud.url") ?: DEFAULT_YUNWUQI_URL
    val backendBaseUrl: String get() = System.getProperty("lab.backend.url") ?: DEFAULT_BACKEND_URL
}
