/*
 * Holds one PublisherSignalsRepository and one SdkConfigsRepository at file level, so the
 * publisher can set signals and settings before the SDK is initialized. The getters and factories
 * below all hand out or inject these same two instances.
 */
package io.adn.sdk.internal.di.modules

import io.adn.sdk.internal.data.repository.PublisherSignalsRepository
import io.adn.sdk.internal.data.repository.SdkConfigsRepository
import io.adn.sdk.internal.domain.handler.BidTokenHandler
import io.adn.sdk.internal.domain.management.SdkInitializer
import io.adn.sdk.internal.domain.usecase.LogSdkDebugInfoUseCase
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnBidTokenCallback

/*
 * What the SDK holds before initialization: the publisher's settings and signals.
 */

private val publisherSignals = PublisherSignalsRepository()
private val sdkConfigs = SdkConfigsRepository()

internal fun getPublisherSignalsRepository() = publisherSignals

internal fun getSdkConfigsRepository() = sdkConfigs

/**
 * Each call makes a new handler, but every handler shares the two repositories, so its token
 * reflects the latest settings and signals.
 */
internal fun bidTokenHandler(placement: AdnAdPlacement, callback: AdnBidTokenCallback, sdkInitializer: SdkInitializer) =
    BidTokenHandler(placement, callback, sdkInitializer, publisherSignals, sdkConfigs)

/**
 * Uses the same two instances, so the logged debug info matches what bid tokens carry.
 */
internal fun logSdkDebugInfoUseCase() = LogSdkDebugInfoUseCase(sdkConfigs, publisherSignals)
