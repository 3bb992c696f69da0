/*
 * Produces CacheDataSource factories that read media through the cache from PlayerCacheProvider
 * and go to an HTTP upstream for data that is not cached. The upstream factory is built once and
 * reused by every factory that create returns.
 */
package io.adn.sdk.internal.data.repository.player

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource

internal class PlayerCacheDataSourceFactory(
    private val cacheProvider: PlayerCacheProvider,
) {
    /**
     * Built lazily on first create and then shared. It uses a 30-second connect timeout and a
     * 60-second read timeout, and it follows redirects between http and https.
     */
    private val upstreamFactory: DataSource.Factory by lazy {
        DefaultHttpDataSource
            .Factory()
            .setUserAgent("ADN-SDK")
            .setConnectTimeoutMs(30_000)
            .setReadTimeoutMs(60_000)
            .setAllowCrossProtocolRedirects(true)
    }

    /**
     * Each call returns a new factory but asks the provider for the cache again.
     * FLAG_BLOCK_ON_CACHE makes reads wait while a cache key is locked instead of reading straight
     * from upstream.
     */
    fun create(): CacheDataSource.Factory =
        CacheDataSource
            .Factory()
            .setCache(cacheProvider.getOrCreate())
            .setUpstreamDataSourceFactory(upstreamFactory)
            .setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE)
}
