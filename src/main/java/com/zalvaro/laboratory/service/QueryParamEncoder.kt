package com.zalvaro.laboratory.service

import java.net.URLEncoder

/** Encodes a map entry as a URL query parameter. */
internal object QueryParamEncoder : Function1<Map.Entry<String, Any?>, CharSequence> {
    /**
     * Only the value is encoded, so keys must already be URL-safe. A null value becomes "null".
     */
    override fun invoke(entry: Map.Entry<String, Any?>): CharSequence =
        "${entry.key}=${URLEncoder.encode(entry.value.toString(), "UTF-8")}"
}
