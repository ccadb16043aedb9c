package com.zalvaro.laboratory.service

/** Formats a key=value entry for the cloud-function sign string. */
class SignStringEntryFormatter(
    private val data: Map<String, Any>
) : (String) -> CharSequence {
    /**
     * A key absent from data renders as "key=null" rather than failing.
     */
    override fun invoke(key: String): CharSequence = "$key=${data[key]}"
}
