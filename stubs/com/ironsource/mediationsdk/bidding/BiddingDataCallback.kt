/* Stand-in for the LevelPlay mediation SDK (the adapter's host, an ad service): bidding data answer. */
package com.ironsource.mediationsdk.bidding

interface BiddingDataCallback {
    fun onSuccess(biddingData: Map<String, Any>)
    fun onFailure(error: String)
}
