/*
 * Holds the Ogury-side pieces that the rewarded and interstitial adapters share: one
 * OguryMediation instance, the error codes and types they report, and bidding data. Ad-unit
 * adapters call the companion helpers with their listener or callback; collectBiddingData in the
 * companion falls back to a failure when an ad unit has no network adapter set.
 */
package com.ironsource.adapters.ogury

import android.content.Context
import com.ironsource.mediationsdk.adunit.adapter.listener.AdapterAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.logger.IronLog
import com.ogury.ad.OguryAdError
import com.ogury.ad.OguryBidTokenProvider
import com.ogury.ad.OguryMediation

/**
 * The Ogury network adapter that mediation hands to each ad-unit adapter; it answers bidding data
 * and holds what the rewarded and interstitial ad units share.
 */
class OguryAdapter {

    /**
     * Answers the network's bidder token, or a failure when the network gives none.
     */
    fun collectBiddingData(context: Context, biddingDataCallback: BiddingDataCallback) {
        val token = OguryBidTokenProvider.getBidToken(context)
        // A null or empty token counts as a failure.
        if (token.isNullOrEmpty()) {
            IronLog.INTERNAL.error("Failed to receive token - Ogury")
            biddingDataCallback.onFailure("Failed to receive token - Ogury")
        } else {
            IronLog.ADAPTER_API.verbose("token = $token")
            // Success always answers a map with the single key "token".
            biddingDataCallback.onSuccess(mapOf("token" to token))
        }
    }

    companion object {
        /**
         * The same version string is given to OguryMediation twice.
         */
        private const val ADAPTER_VERSION = "4.0.0"
        /**
         * Reported by show failures, while 1002 is reported by loads with no server data.
         */
        private const val ERROR_CODE_AD_NOT_AVAILABLE = 1001
        private const val ERROR_CODE_EMPTY_SERVER_DATA = 1002

        /**
         * One instance created once, passed into every ad the ad-unit adapters construct.
         */
        @JvmStatic
        val mediation = OguryMediation("LevelPlay", ADAPTER_VERSION, ADAPTER_VERSION)

        /**
         * A no-fill code is reported as such; every other load error is internal.
         */
        @JvmStatic
        fun getLoadErrorType(code: Int): AdapterErrorType =
            if (code == OguryAdError.NO_FILL) {
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL
            } else {
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
            }

        /**
         * Fails the load as an internal error with code 1002; callers return right after it.
         */
        internal fun reportEmptyServerData(listener: AdapterAdListener) {
            IronLog.INTERNAL.error("serverData is empty")
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                ERROR_CODE_EMPTY_SERVER_DATA,
                "serverData is empty"
            )
        }

        internal fun reportAdNotAvailable(listener: AdapterAdListener) {
            listener.onAdShowFailed(
                ERROR_CODE_AD_NOT_AVAILABLE,
                "Ad is not available"
            )
        }

        /**
         * The run block executes only when networkAdapter is null, since the member call returns
         * Unit rather than null.
         */
        internal fun collectBiddingData(networkAdapter: OguryAdapter?, context: Context, biddingDataCallback: BiddingDataCallback) {
            networkAdapter?.collectBiddingData(context, biddingDataCallback) ?: run {
                IronLog.INTERNAL.error("Adapter is not available")
                biddingDataCallback.onFailure("Adapter is not available")
            }
        }
    }
}
