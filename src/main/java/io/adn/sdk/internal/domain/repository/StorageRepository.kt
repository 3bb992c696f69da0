package io.adn.sdk.internal.domain.repository

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Files the SDK downloads once and keeps in the app's cache folder.
 */
internal class StorageRepository(private val context: Context) {

    /**
     * The file stored under [name], downloaded from [url] first when it is not there. Call it off
     * the main thread.
     */
    @Throws(IOException::class)
    fun getCachedFile(url: String, name: String): File {
        val file = File(File(context.cacheDir, CACHE_FOLDER).apply { mkdirs() }, name)
        if (file.isFile) return file
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Any status outside 2xx fails the call before any file is written.
            if (connection.responseCode !in 200..299) throw IOException("$url answered ${connection.responseCode}")
            // The download goes to a .part file first and is renamed only when complete, so an
            // interrupted copy never passes the isFile check above.
            val partial = File(file.parentFile, "$name.part")
            connection.inputStream.use { input -> partial.outputStream().use { input.copyTo(it) } }
            if (!partial.renameTo(file)) throw IOException("Could not store $name")
        } finally {
            connection.disconnect()
        }
        return file
    }

    private companion object {
        const val CACHE_FOLDER = "adn_files"
    }
}
