/*
 * Posts a remote init config request as JSON through HttpURLConnection on the IO dispatcher and
 * returns the response body as text. Every failure reaches the caller as HttpRequestException.
 * Connect, write and read errors carry status 0, and an answer outside 2xx carries its own status.
 * Once the status read begins, the connection is disconnected on every path.
 */
package io.adn.sdk.internal.data.api.remote

import io.adn.sdk.internal.data.dto.RemoteInitConfigRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** An HTTP call that failed: an error status, or no answer at all (status 0). */
internal class HttpRequestException(val statusCode: Int, message: String, cause: Throwable? = null) :
    Exception(message, cause)

/**
 * The SDK's server calls.
 */
internal class RemoteDataSource(private val timeoutMs: Int = 15_000) {

    /**
     * Posts the request as JSON and answers the response body.
     */
    @Throws(HttpRequestException::class)
    suspend fun fetchRemoteInitConfig(url: String, request: RemoteInitConfigRequest): String =
        withContext(Dispatchers.IO) {
            // Opening the connection and writing the body share one try, so a malformed URL, a
            // refused connection or a failed write all become status 0.
            val connection = try {
                (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    // The connect and read timeouts both take timeoutMs, 15 seconds by default.
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // Writing to outputStream sends the request, and use closes the stream.
                    // Kotlin's toByteArray encodes the JSON text as UTF-8.
                    outputStream.use { it.write(request.toJson().toString().toByteArray()) }
                }
            } catch (e: IOException) {
                throw HttpRequestException(0, "Request to $url failed: ${e.message}", e)
            }
            try {
                // Reading responseCode waits for the server's status line, and it can throw
                // IOException when no answer comes.
                val status = connection.responseCode
                // HttpRequestException is not an IOException, so this throw passes the catch below
                // and keeps the real status. For example, 404 or 503 reaches the caller as that
                // number.
                if (status !in 200..299) throw HttpRequestException(status, "Request to $url answered $status")
                // The body is read as UTF-8 text, and it becomes the value of the try and so the
                // function's result.
                connection.inputStream.bufferedReader().use { it.readText() }
            } catch (e: IOException) {
                throw HttpRequestException(0, "Request to $url failed: ${e.message}", e)
            } finally {
                // This runs after a success and after either failure, so no connection is left
                // open once the status has been asked for.
                connection.disconnect()
            }
        }
}
