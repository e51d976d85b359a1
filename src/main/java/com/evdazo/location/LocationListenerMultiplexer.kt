package com.evdazo.location

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.util.Log

/**
 * Multiplexer that takes a set of location providers and provides one LocationListener
 * instance to each provider. A given OutputListener is provided with the best location from
 * the underlying providers as they each report their latest reading.
 *
 * Intended to be used with BestLocationProvider. But could also be used to simply provide the
 * best location from all provided location providers.
 *
 * @param providers A set of Strings, each of which contains a provider.
 * @param outputListener An OutputListener that receives the last and the best location.
 */

class LocationListenerMultiplexer(providers: Set<String>, private val outputListener: OutputListener) {

    /**
     * onLastLocation gets every reading. onBestLocation gets the most accurate one stored so far.
     */
    interface OutputListener {
        fun onBestLocation(location: Location)
        fun onLastLocation(location: Location)
    }

    /**
     * Keeps the latest fix per provider with no expiry. An old but more accurate fix keeps winning
     * until that provider reports again.
     */
    internal val lastLocations: MutableMap<String, Location> = mutableMapOf()

    /**
     * One listener per distinct provider, since the providers arrive as a set.
     */
    val inputListeners: Map<String, LocationListener> = providers.map { provider ->
        provider to object : LocationListener {
            override fun onLocationChanged(location: Location) {
                Log.d(TAG, "New location update (provider: \"${provider}\")")
                lastLocations.put(provider, location)
                onLocation(location)
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

            override fun onProviderEnabled(provider: String) = Unit

            override fun onProviderDisabled(provider: String) = Unit
        }
    }.toMap()

    internal fun onLocation(location: Location) {
        // The fix is stored again under its own provider name, which may differ from the
        // subscribed name.
        this.lastLocations.put(location.provider, location)
        outputListener.onLastLocation(location)
        // A smaller accuracy radius is better. For example, gps at 5 m beats network at 30 m. The
        // map cannot be empty here because of the put above.
        lastLocations.values.minByOrNull { it.accuracy }?.let { location ->
            outputListener.onBestLocation(location)
        }
    }

    companion object {
        val TAG = LocationListenerMultiplexer::class.java.simpleName
    }
}
