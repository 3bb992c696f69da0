/*
 * Robolectric tests of SdkManager's public calls: bid tokens before and after initialization, the
 * debug info text, loading an ad before initialization, and fetching and caching the init config
 * with and without consent. Each callback appends its outcome to the shared results list, and the
 * tests take entries back out of it, so every assertion depends on which callbacks have run by
 * then. The server object records the init requests it gets and answers with initStatus, which
 * lets the consent tests check both what was sent and what was cached.
 */
package io.adn.sdk

import android.util.Base64
import examples.runMainLooperUntil
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.di.modules.bidTokenHandler
import io.adn.sdk.internal.di.modules.logSdkDebugInfoUseCase
import io.adn.sdk.internal.di.sdkComponents
import io.adn.sdk.internal.domain.handler.NoOpAdHandler
import io.adn.sdk.internal.domain.management.SdkInitializer
import io.adn.sdk.internal.domain.management.SdkManager
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnBidTokenCallback
import io.adn.sdk.publisher.AdnInitializationCallback
import io.adn.sdk.publisher.AdnMediationType
import io.adn.sdk.publisher.AdnNativeAdListener
import io.adn.server.AdServerStandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SdkManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AdServerStandIn()
    /**
     * Init and bid token callbacks both write here, as messages, "initialized" or decoded token
     * text, in the order they fire.
     */
    private val results = mutableListOf<String>()
    private val tokenCallback = object : AdnBidTokenCallback {
        // A successful token is Base64 text, and decoding it gives the JSON text that token()
        // parses.
        override fun onSuccess(token: String) { results.add(String(Base64.decode(token, Base64.NO_WRAP))) }
        override fun onFailure(error: String) { results.add(error) }
    }

    @After
    fun tearDown() = server.close()

    private fun initialize() = SdkManager.initialize(app, object : AdnInitializationCallback {
        override fun onInitializationSuccess() { results.add("initialized") }
        override fun onInitializationFailure(error: String) { results.add(error) }
    })

    /**
     * This relies on the callback having fired before getBidToken returns. If it has not,
     * lastIndex is -1 and removeAt throws. A failure message also reaches JSONObject here and
     * fails to parse.
     */
    private fun token(placement: AdnAdPlacement): JSONObject {
        SdkManager.getBidToken(placement, tokenCallback)
        return JSONObject(results.removeAt(results.lastIndex))
    }

    @Test
    fun bidTokenFailsBeforeInitializationAndCarriesTheSettingsAfter() {
        // The handler gets its own fresh SdkInitializer, so it reports the not-initialized error
        // even though it does not go through SdkManager.
        bidTokenHandler(AdnAdPlacement.Interstitial, tokenCallback, SdkInitializer()).fetch()
        assertEquals("The SDK is not initialized", results.removeAt(0))
        initialize()
        assertEquals("initialized", results.removeAt(0))
        assertTrue(SdkManager.isInitialized())

        SdkManager.setPublisherSignals("""{"level": 3}""")
        // Text that is not JSON does not replace the earlier signals, as the "level" of 3 read
        // back in the next line shows.
        SdkManager.setPublisherSignals("not json")
        assertEquals(3, token(AdnAdPlacement.Rewarded).getJSONObject("signals").getInt("level"))
        // The map form replaces the signals outright: the next token's signals are exactly
        // {"payer":true}, with no "level" left over.
        SdkManager.setPublisherSignals(mapOf("payer" to true))
        SdkManager.setTestMode(true)
        SdkManager.setMediationType(AdnMediationType.AdMob)
        SdkManager.setSdkParameter("floor", 2)
        val token = token(AdnAdPlacement.Interstitial)
        assertEquals("{\"payer\":true}", token.getJSONObject("signals").toString())
        assertEquals("Interstitial", token.getString("placement"))
        assertEquals(app.packageName, token.getString("bundleId"))
        assertTrue(token.getBoolean("testMode"))
        assertEquals("AdMob", token.getString("mediationType"))
        assertEquals(2, token.getJSONObject("parameters").getInt("floor"))
    }

    @Test
    fun debugInfoGivesVersionStateAndSettings() {
        SdkManager.setIsVerbose(true)
        SdkManager.setAdsMuted(true)
        // The flags are read into the text here and then switched back off. The check on
        // Logger.isVerbose below shows that setIsVerbose(false) reaches the Logger.
        val info = logSdkDebugInfoUseCase().invoke(false)
        SdkManager.setIsVerbose(false)
        SdkManager.setAdsMuted(false)
        for (line in listOf("sdkVersion: 4.28.3", "initialized: false", "verbose: true", "adsMuted: true")) {
            assertTrue(info, line in info)
        }
        assertFalse(Logger.isVerbose)
    }

    @Test
    fun adsBeforeInitializationFailToLoad() {
        NoOpAdHandler().apply {
            setListener(object : AdnNativeAdListener {
                override fun onAdLoaded() = Unit
                override fun onAdLoadFailed(error: String) { results.add(error) }
                override fun onMediaRendered() = Unit
                override fun onAdClicked() = Unit
                override fun onAdError(error: String) = Unit
            })
            load("{}")
        }
        assertEquals(listOf("The SDK is not initialized"), results)
    }

    @Test
    fun initializationCachesTheInitConfigFetchedWithConsent() {
        initialize()
        // The init config is fetched off the test thread, so the main looper is pumped until the
        // cache holds something.
        runMainLooperUntil { sdkComponents().remoteInitConfigCache.get() != null }
        assertTrue(server.initRequests.any { it.getBoolean("hasConsent") && it.has("osVersion") })
        assertEquals(app.packageName, JSONObject(sdkComponents().remoteInitConfigCache.get()!!).getString("bundleId"))
    }

    @Test
    fun withoutConsentTheRequestIsShortAndAFailedFetchKeepsTheCache() {
        // These are IAB TCF keys in the default shared preferences. GDPR applies and purpose 1 is
        // "0", so the SDK must treat the user as not consenting.
        app.getSharedPreferences("${app.packageName}_preferences", 0).edit()
            .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "0111").commit()
        server.initStatus = 500
        initialize()
        val components = sdkComponents()
        // Saved after initialize(), so the failing refresh below must leave "old" in place rather
        // than clear it.
        components.remoteInitConfigCache.save("old")
        runMainLooperUntil { server.initRequests.any { !it.getBoolean("hasConsent") } }
        // A request sent without consent leaves out osVersion, which the consented request in the
        // test above carries.
        assertFalse(server.initRequests.first { !it.getBoolean("hasConsent") }.has("osVersion"))
        // While the server answers 500 the refresh may throw, and runCatching ignores that. Only
        // the untouched cache is asserted.
        runCatching { runBlocking { components.remoteInitConfigRepository.refreshConfigForNextSession() } }
        assertEquals("old", components.remoteInitConfigCache.get())
        server.initStatus = 200
        runBlocking { components.remoteInitConfigRepository.refreshConfigForNextSession() }
        // With status 200 the refresh overwrites the cache, and since consent is still missing the
        // stored config turns personalized ads off.
        assertFalse(JSONObject(components.remoteInitConfigCache.get()!!).getBoolean("personalizedAds"))
    }
}
