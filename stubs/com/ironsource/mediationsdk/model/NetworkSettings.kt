/* Stand-in for the LevelPlay mediation SDK (the adapter's host, an ad service): the network's settings. */
package com.ironsource.mediationsdk.model

class NetworkSettings(val providerName: String)
