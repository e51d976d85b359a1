/*
 * Binder stub that lets remote clients register an ILocationListener and receive the most accurate
 * location from a chosen set of providers. Each request builds a LocationListenerMultiplexer
 * stored in the service's map under the listener's name, then asks the service to start one
 * provider per configured name. Removal stops those providers and drops the map entry. The
 * satellite count is read from the service's last GPS status.
 */
package com.evdazo.location

import android.location.Location
import android.os.RemoteException
import android.util.Log

class LocationProviderBinder(private val bestLocationProvider: BestLocationProvider): ILocationProvider.Stub() {

    /**
     * Synchronized on this binder, so a stop-then-replace for one name cannot interleave with
     * another request or removal.
     */
    @Synchronized
    override fun requestLocationUpdates(listener: ILocationListener?, config: LocationProviderConfigParcelable?) {
        val listener = listener ?: run {
            Log.e(TAG, "Location listener cannot be null")
            return
        }

        val config = config ?: run {
            Log.e(TAG, "Cannot register a null config")
            return
        }

        if(config.locationProviders.isEmpty()) {
            Log.e(TAG, "No location providers in config")
            return
        }

        // A repeat request under the same name first stops the old multiplexer's listeners; its
        // map entry is then overwritten below.
        bestLocationProvider.multiplexedLocationListenersByName[listener.name]?.apply {
            inputListeners.forEach { (_, l) ->
                bestLocationProvider.stopLocationProvider(l)
            }
        }

        val multiplexedLocationListener = LocationListenerMultiplexer(config.locationProviders.toSet(),
            createMultiplexedLocationListener(listener)
        )

        bestLocationProvider.multiplexedLocationListenersByName[listener.name] = multiplexedLocationListener

        // The !! holds because the multiplexer built its input listeners from this same provider
        // list.
        val locationListeners = config.locationProviders.map { provider ->
            provider to multiplexedLocationListener.inputListeners[provider]!!
        }.toMap()

        Log.d(TAG, "Start location updates for \"${listener.name}\"")
        locationListeners.forEach { (provider, locationListener) ->
            bestLocationProvider.startLocationProvider(
                locationListener,
                provider,
                config.getMinTime(provider),
                config.getMinDistance(provider)
            )
        }
    }

    private fun createMultiplexedLocationListener(listener: ILocationListener) =
        object : LocationListenerMultiplexer.OutputListener {
            // Only the best location is forwarded; a RemoteException is logged rather than
            // rethrown, so later updates are still attempted.
            override fun onBestLocation(location: Location) {
                try {
                    listener.onLocationChanged(location)
                } catch (e: RemoteException) {
                    Log.e(TAG, "Cannot deliver location to \"${listener}\"", e)
                }
            }

            override fun onLastLocation(location: Location) = Unit
        }

    @Synchronized
    override fun removeLocationUpdates(listener: ILocationListener?) {
        listener ?: return

        try {
            bestLocationProvider.multiplexedLocationListenersByName[listener.name]?.apply {
                Log.d(TAG, "Remove location updates for \"${listener.name}\"")
                inputListeners.values.forEach { bestLocationProvider.stopLocationProvider(it) }
            }
        } catch (e: RemoteException) {
            // Ignored.
        }
        bestLocationProvider.multiplexedLocationListenersByName.remove(listener.name)
    }

    override fun getSatCount(): Int {
        // Returns 0 until a GPS status has been received.
        return bestLocationProvider.lastGpsStatus?.satellites?.count() ?: 0
    }

    companion object {
        val TAG: String = LocationProviderBinder::class.java.simpleName
    }

}
