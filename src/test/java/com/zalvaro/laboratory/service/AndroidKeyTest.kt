/*
 * Calls CloudFunctionClient.fetchAndroidEncKey against two local servers and expects null from
 * both. The first server is the one from startStandIns. The second is a JDK HttpServer that
 * answers /get_android_key with a complete reply signed by a freshly generated Ed25519 key. The
 * second case shows that the client checks the signature against its own key, rather than
 * accepting anything a server signs. The lab.cloud.url system property points the client at that
 * server and is cleared afterwards.
 */
package com.zalvaro.laboratory.service

import com.google.crypto.tink.subtle.Ed25519Sign
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64

/** The paid key (/get_android_key) is taken only with the key server's Ed25519 signature. */
@RunWith(RobolectricTestRunner::class)
class AndroidKeyTest {
    @Test
    fun paidKeyReplyWithoutValidSignatureIsRefused() = runBlocking {
        val server = startStandIns()
        try {
            // The stand-in refuses outright.
            assertNull(CloudFunctionClient.fetchAndroidEncKey("PC20250101000000ABCDEF", "0123456789abcdef0123456789abcdef", ""))
        } finally {
            server.stop()
        }

        // A reply that is complete and fresh in every field, but signed with a key that is not the key server's.
        val forger = Ed25519Sign.KeyPair.newKeyPair()
        // Binds to loopback on port 0, so the OS picks a free port; the port is read back for the
        // URL below.
        val forged = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        forged.createContext("/get_android_key") { ex ->
            val nonce = JsonParser.parseString(String(ex.requestBody.readAllBytes())).asJsonObject["nonce"].asString
            val encryptedKey = Base64.getEncoder().encodeToString(ByteArray(256))
            val timestamp = System.currentTimeMillis()
            val expireTime = (timestamp + 86_400_000L).toString()
            // Signs encryptedKey, nonce, timestamp and expireTime joined with "|", in that order.
            // The expiry is one day ahead, so the reply is fresh too.
            val signature = Ed25519Sign(forger.privateKey).sign("$encryptedKey|$nonce|$timestamp|$expireTime".toByteArray())
            val body = Gson().toJson(mapOf("code" to "SUCCESS", "data" to mapOf("encryptedKey" to encryptedKey, "nonce" to nonce,
                "timestamp" to timestamp, "expireTime" to expireTime, "signature" to Base64.getEncoder().encodeToString(signature)))).toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        forged.start()
        // Set after start, because only then is the bound port known. It is cleared in the finally
        // block, so later tests are not pointed at a stopped server.
        System.setProperty("lab.cloud.url", "http://127.0.0.1:${forged.address.port}")
        try {
            assertNull(CloudFunctionClient.fetchAndroidEncKey("PC20250101000000ABCDEF", "0123456789abcdef0123456789abcdef", ""))
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            forged.stop(0)
            System.clearProperty("lab.cloud.url")
        }
    }
}
