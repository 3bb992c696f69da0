/*
 * Keeps one process-wide SdkComponents, built from the application context by initSdkComponents
 * and read through sdkComponents, which throws until that has run. SdkComponents wires the data
 * sources, the remote init config repository and a lazily built video player factory. It passes
 * itself to each ad handler it creates.
 */
package io.adn.sdk.internal.di

import android.app.Activity
import android.content.Context
import io.adn.sdk.internal.data.api.local.AdvertisingIdsDataSource
import io.adn.sdk.internal.data.api.local.AppInfoDataSource
import io.adn.sdk.internal.data.api.local.RemoteInitConfigCacheDataSource
import io.adn.sdk.internal.data.api.local.SystemInfoDataSource
import io.adn.sdk.internal.data.api.remote.RemoteDataSource
import io.adn.sdk.internal.data.repository.RemoteInitConfigRepositoryImpl
import io.adn.sdk.internal.data.repository.player.AdVideoPlayerFactoryImpl
import io.adn.sdk.internal.data.repository.player.PlayerCacheDataSourceFactory
import io.adn.sdk.internal.data.repository.player.PlayerCacheProvider
import io.adn.sdk.internal.data.repository.player.PlayerFactory
import io.adn.sdk.internal.data.repository.player.PlayerViewFactory
import io.adn.sdk.internal.domain.repository.AdVideoPlayerFactory
import io.adn.sdk.internal.domain.repository.PrivacyRepository
import io.adn.sdk.internal.domain.repository.RemoteInitConfigRepository
import io.adn.sdk.internal.domain.repository.StorageRepository
import io.adn.sdk.internal.ui.fullscreen.FullscreenAdHandler
import io.adn.sdk.internal.ui.nativead.NativeAdHandler
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnFullscreenAd
import io.adn.sdk.publisher.AdnNativeAd

/**
 * Volatile ensures that sdkComponents, which reads without the lock, sees an instance stored under
 * the lock in initSdkComponents on any thread.
 */
@Volatile
private var components: SdkComponents? = null

/** The SDK's components; only there once the SDK is initialized. */
internal fun sdkComponents(): SdkComponents = checkNotNull(components) { "The SDK is not initialized" }

/** Builds the components for this application once; another application gets its own. */
@Synchronized
internal fun initSdkComponents(context: Context): SdkComponents {
    // Normalizing to the application context lets calls made from different activities of the same
    // app pass the equality check below.
    val appContext = context.applicationContext
    // The existing instance is reused only when it was built from this same context. Otherwise a
    // new one replaces it, and sdkComponents returns the new one from then on.
    return components?.takeIf { it.context == appContext } ?: SdkComponents(appContext).also { components = it }
}

/**
 * The one place that creates the SDK's classes, with the application context.
 */
internal class SdkComponents(val context: Context) {
    val appInfoDataSource = AppInfoDataSource(context)
    /**
     * This cache instance is both exposed here and handed to the repository below, so both use the
     * same object.
     */
    val remoteInitConfigCache = RemoteInitConfigCacheDataSource(context)
    val storageRepository = StorageRepository(context)

    val remoteInitConfigRepository: RemoteInitConfigRepository = RemoteInitConfigRepositoryImpl(
        RemoteDataSource(),
        remoteInitConfigCache,
        appInfoDataSource,
        SystemInfoDataSource(),
        AdvertisingIdsDataSource(context),
        PrivacyRepository(context),
    )

    /**
     * The player cache and factories are built on first access rather than at initialization.
     * Kotlin's default lazy is synchronized, so they are built once.
     */
    val adVideoPlayerFactory: AdVideoPlayerFactory by lazy {
        val cacheDataSourceFactory = PlayerCacheDataSourceFactory(PlayerCacheProvider(context))
        AdVideoPlayerFactoryImpl(PlayerFactory(context, cacheDataSourceFactory), PlayerViewFactory(context))
    }

    /**
     * Each call creates a new handler that receives this components object.
     */
    fun fullscreenAd(activity: Activity, placement: AdnAdPlacement): AdnFullscreenAd =
        FullscreenAdHandler(activity, placement, this)

    fun nativeAd(activity: Activity): AdnNativeAd = NativeAdHandler(activity, this)
}
