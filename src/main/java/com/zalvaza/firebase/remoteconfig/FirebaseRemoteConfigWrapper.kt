/*
 * Bridges Firebase Remote Config to a Unity-side proxy: initialize applies the minimum fetch
 * interval, and fetch retrieves and activates values, then sends every current key with its value
 * as a string through the proxy. Callbacks are posted to the looper of the calling thread, so
 * fetch and addListener must run on a thread that has a Looper. After the first successful fetch,
 * a real-time update listener is registered, and each pushed update is activated and reported the
 * same way.
 */
package com.zalvaza.firebase.remoteconfig

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zalvaza.firebase.remoteconfig.serialization.ConfigEntry
import com.zalvaza.firebase.remoteconfig.serialization.FetchData
import com.zalvaza.firebase.remoteconfig.unityproxy.JavaNativeProxy
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings

@Suppress("unused")
object FirebaseRemoteConfigWrapper {

    /**
     * Interpreted as seconds by minimumFetchIntervalInSeconds, so the no-argument initialize
     * passes 3600.
     */
    private const val defaultMinimumFetchInterval: Long = 60 * 60 // 1 hour
    const val TAG = "FirebaseRemoteConfig"

    /**
     * Lets Java or native callers reach the singleton object through a static method.
     */
    @JvmStatic
    fun getInstance(): FirebaseRemoteConfigWrapper {
        return this
    }

    var unityProxyListener: JavaNativeProxy? = null
    /**
     * Set to false on the first successful fetch so that later fetches do not register a second
     * update listener.
     */
    var firstFetch = true

    fun initialize() {
        initialize(defaultMinimumFetchInterval)
    }

    fun initialize(minimumFetchInterval: Long) {
        Log.i(TAG, "initialize minimumFetchInterval=$minimumFetchInterval")
        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = minimumFetchInterval
        }
        Firebase.remoteConfig.setConfigSettingsAsync(configSettings)
        // Reported at once, without waiting for the settings task from setConfigSettingsAsync to
        // finish.
        unityProxyListener?.InitializeSucceeded()
    }

    fun fetch(ignoreCache: Boolean) {
        Log.i(TAG, "fetch ignoreCache=$ignoreCache")
        // Throws NullPointerException on a thread with no Looper, because myLooper returns null
        // there.
        val handler = Handler(Looper.myLooper()!!)

        val remoteConfig = Firebase.remoteConfig
        val task = if (ignoreCache) {
            // An interval of 0 skips the cached-fetch throttle, and activate runs only if the
            // fetch succeeded.
            remoteConfig.fetch(0).onSuccessTask { remoteConfig.activate() }
        } else {
            remoteConfig.fetchAndActivate()
        }

        task.addOnCompleteListener { result ->
            Log.i(TAG, "Firebase Remote Config fetch task.isSuccessful=${result.isSuccessful}")
            if (result.isSuccessful) {
                val dataItemList = arrayListOf<ConfigEntry>()
                remoteConfig.all.forEach {
                    dataItemList.add(ConfigEntry(it.key, it.value.asString()))
                }
                Log.i(TAG, "Firebase fetch success")
                handler.post {
                    // result.result is the Boolean from activate or fetchAndActivate.
                    this.unityProxyListener?.FetchSucceeded(FetchData(result.result, dataItemList, null))
                }
                if(firstFetch) {
                    firstFetch = false
                    addListener()
                }
            } else {
                handler.post {
                    this.unityProxyListener?.FetchFailed()
                }
            }
        }
    }

    fun addListener() {
        Log.i(TAG, "addListener")
        val handler = Handler(Looper.myLooper()!!)

        val remoteConfig = Firebase.remoteConfig
        // Real-time updates are activated and forwarded to Unity on the caller's looper
        remoteConfig.addOnConfigUpdateListener(object : ConfigUpdateListener {
            override fun onUpdate(configUpdate: ConfigUpdate) {
                Log.i(TAG, "onUpdate updatedKeys=${configUpdate.updatedKeys}")
                // Values are activated before all is read, so the reported entries include the
                // pushed keys; a failed activation reports nothing.
                Firebase.remoteConfig.activate().addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val configEntries = arrayListOf<ConfigEntry>()
                        Firebase.remoteConfig.all.forEach {
                            configEntries.add(ConfigEntry(it.key, it.value.asString()))
                        }
                        handler.post {
                            unityProxyListener?.FetchSucceeded(FetchData(task.result, configEntries, null))
                        }
                    }
                }
            }

            override fun onError(error: FirebaseRemoteConfigException) {
                // Errors are only logged; the proxy is not notified.
                Log.e(TAG, "onError code=${error.code}", error)
            }
        })
    }
}
