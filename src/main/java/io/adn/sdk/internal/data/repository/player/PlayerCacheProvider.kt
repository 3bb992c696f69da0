package io.adn.sdk.internal.data.repository.player

import android.content.Context
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File

/**
 * The one player cache, in the app's cache folder, created on first use.
 */
internal class PlayerCacheProvider(private val context: Context) {
    private var cache: Cache? = null

    /**
     * Only one SimpleCache may use a folder at a time, so the instance is kept and created under
     * the lock.
     */
    @Synchronized
    fun getOrCreate(): Cache = cache ?: SimpleCache(
        File(context.cacheDir, CACHE_FOLDER),
        LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES),
        StandaloneDatabaseProvider(context),
    ).also { cache = it }

    private companion object {
        const val CACHE_FOLDER = "adn_player_cache"
        /**
         * 100 MiB (104857600 bytes); past it the least recently used content is evicted.
         */
        const val MAX_CACHE_BYTES = 100L * 1024 * 1024
    }
}

/** Drops a result, failure included, for calls that answer nothing. */
internal fun <T> Result<T>.toUnit() = Unit
