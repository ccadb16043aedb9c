package com.zalvaro.laboratory.service

import com.zalvaro.laboratory.service.CloudFunctionClient.client
import com.zalvaro.laboratory.service.CloudFunctionClient.gson
import com.zalvaro.laboratory.service.CloudFunctionClient.jsonMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Suspend body for a JSON POST to a cloud-function path. Any failure yields
 * code 0 and no body; an unparsable response body yields a null body.
 */
class PostJsonBody(
    /** The map to serialize as JSON. */
    private val payload: Map<String, Any>,
    /** The cloud-function path. */
    private val path: String
) {
    suspend operator fun invoke(): HttpJsonResult {
        return try {
            val json = gson.toJson(payload)
            val body = json.toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("https://cloud.example/api$path")
                .header("Accept", "application/json")
                .post(body)
                .build()
            // use closes the response even if reading or parsing throws.
            client.newCall(request).execute().use { resp ->
                val responseBody = resp.body?.string()
                // Empty or blank bodies skip parsing and give a null body.
                val parsed: Map<String, Any?>? = if (responseBody.isNullOrBlank()) {
                    null
                } else {
                    try {
                        // Valid JSON that is not an object, such as an array, also yields null.
                        gson.fromJson(responseBody, Map::class.java) as? Map<String, Any?>
                    } catch (_: Exception) {
                        null
                    }
                }
                HttpJsonResult(resp.code, parsed)
            }
        } catch (e: Exception) {
            // Code 0 marks a failure before any HTTP status was received, such as serialization or
            // network errors.
            HttpJsonResult(0, null)
        }
    }
}
