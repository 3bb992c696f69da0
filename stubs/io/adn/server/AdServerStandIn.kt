/*
 * Stand-in for the ad SDK's server (an ad service, not rebuilt here): HTTPS on this machine's port
 * 443, for the SDK's fixed hosts, which the JVM setting jdk.net.hosts.file points here (stubs/hosts),
 * with the key that build/aars.sh makes, also the JVM's trust store. It answers the init config
 * endpoint from the request it gets, serves the OMID script, and serves the files of a folder under
 * /files/. Requests are kept for the host to read.
 */
package io.adn.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class AdServerStandIn(private val filesFolder: File? = null, port: Int = 443) : AutoCloseable {
    /** Bodies of the init config requests, oldest first. */
    val initRequests = CopyOnWriteArrayList<JSONObject>()

    /** The status the init config endpoint answers; set an error status to make it fail. */
    @Volatile
    var initStatus = 200

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        createContext("/v1/init") { exchange -> exchange.use { answerInit(it) } }
        createContext("/omid/") { exchange -> exchange.use { it.send(200, OMID_SCRIPT.toByteArray(), "text/javascript") } }
        createContext("/files/") { exchange -> exchange.use { sendFile(it) } }
        start()
    }

    private fun answerInit(exchange: HttpExchange) {
        val request = JSONObject(exchange.requestBody.bufferedReader().readText())
        initRequests.add(request)
        if (initStatus != 200) return exchange.send(initStatus, "{}".toByteArray(), "application/json")
        val config = JSONObject()
            .put("bundleId", request.optString("bundleId"))
            .put("personalizedAds", request.optBoolean("hasConsent") && !request.optBoolean("doNotSell"))
            .put("session", initRequests.size)
        exchange.send(200, config.toString().toByteArray(), "application/json")
    }

    private fun sendFile(exchange: HttpExchange) {
        val file = filesFolder?.resolve(exchange.requestURI.path.removePrefix("/files/"))
        if (file == null || !file.isFile) return exchange.send(404, ByteArray(0), "text/plain")
        exchange.send(200, file.readBytes(), "application/octet-stream")
    }

    private fun HttpExchange.send(status: Int, body: ByteArray, contentType: String) {
        responseHeaders.add("Content-Type", contentType)
        sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.write(body)
    }

    override fun close() = server.stop(0)

    private companion object {
        const val OMID_SCRIPT = "var omidSession = { partner: 'stand-in' };"

        fun sslContext(): SSLContext {
            val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12").apply {
                FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) }
            }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore, password) }.keyManagers
            return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        }
    }
}
