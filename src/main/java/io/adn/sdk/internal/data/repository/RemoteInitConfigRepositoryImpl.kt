/*
 * Builds an init-config request from the current privacy state and from app and device data, sends
 * it to the remote source and stores the response in the cache for a later session.
 * refreshConfigForNextSession runs the steps in a fixed order: privacy info comes first because it
 * decides which request variant is built, then the fetch, then the save. If the fetch throws
 * HttpRequestException, the save is never reached and the cache is left untouched.
 */
package io.adn.sdk.internal.data.repository

import io.adn.sdk.internal.data.api.local.AdvertisingIdsDataSource
import io.adn.sdk.internal.data.api.local.AppInfoDataSource
import io.adn.sdk.internal.data.api.local.RemoteInitConfigCacheDataSource
import io.adn.sdk.internal.data.api.local.SystemInfoDataSource
import io.adn.sdk.internal.data.api.remote.HttpRequestException
import io.adn.sdk.internal.data.api.remote.RemoteDataSource
import io.adn.sdk.internal.data.dto.RemoteInitConfigRequest
import io.adn.sdk.internal.domain.management.SdkManager
import io.adn.sdk.internal.domain.model.privacy.PrivacyInfo
import io.adn.sdk.internal.domain.repository.PrivacyRepository
import io.adn.sdk.internal.domain.repository.RemoteInitConfigRepository

internal class RemoteInitConfigRepositoryImpl(
    private val remoteDataSource: RemoteDataSource,
    private val cacheDataSource: RemoteInitConfigCacheDataSource,
    private val appInfoDataSource: AppInfoDataSource,
    private val systemInfoDataSource: SystemInfoDataSource,
    private val advertisingIdsDataSource: AdvertisingIdsDataSource,
    private val privacyRepository: PrivacyRepository,
) : RemoteInitConfigRepository {
    /**
     * Propagates HttpRequestException from the fetch to the caller instead of catching it, so
     * callers decide how a failed refresh is handled.
     */
    @Throws(HttpRequestException::class)
    override suspend fun refreshConfigForNextSession() {
        val privacyInfo = privacyRepository.getPrivacyInfo()

        val request = createRemoteInitConfigRequest(privacyInfo)

        val response = remoteDataSource.fetchRemoteInitConfig("https://remote-config.example/v1/init", request)

        // Only a successfully fetched response gets here, so the cache never holds a partial or
        // failed result.
        cacheDataSource.save(response)
    }

    /**
     * Chooses the variant from the two flags. Only hasConsent = true with doNotSell = false yields
     * WithConsent. The other three combinations yield WithoutConsent, for example true/true or
     * false/false. Both variants still carry the raw flags.
     */
    private suspend fun createRemoteInitConfigRequest(privacyInfo: PrivacyInfo): RemoteInitConfigRequest {
        val hasConsent = privacyInfo.hasUserConsent
        val doNotSell = privacyInfo.doNotSell

        val bundleId = appInfoDataSource.appBundleId
        val version = appInfoDataSource.appVersion

        // Device details and identifiers are only sent with consent and without a do-not-sell opt-out.
        return if (!hasConsent || doNotSell) {
            RemoteInitConfigRequest.WithoutConsent(
                bundleId = bundleId,
                sdkVersion = SdkManager.sdkVersion(),
                appVersion = version,
                platform = "android",
                hasConsent = hasConsent,
                doNotSell = doNotSell,
            )
        } else {
            // The advertising lookup happens only in this branch, so no ID is read without
            // consent. A null result leaves both ID fields null rather than failing the request.
            val advertisingInfo = advertisingIdsDataSource.getAdvertisingInfo()
            RemoteInitConfigRequest.WithConsent(
                bundleId = bundleId,
                sdkVersion = SdkManager.sdkVersion(),
                appVersion = version,
                platform = "android",
                hasConsent = hasConsent,
                doNotSell = doNotSell,
                osVersion = systemInfoDataSource.osVersion,
                manufacturer = systemInfoDataSource.manufacturer,
                model = systemInfoDataSource.model,
                advertisingDeviceId = advertisingInfo?.advertisingId,
                appSetId = advertisingInfo?.appSetId,
            )
        }
    }
}
