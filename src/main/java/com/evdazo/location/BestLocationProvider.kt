package com.evdazo.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.GpsStatus
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import androidx.core.content.ContextCompat
import com.evdazo.android.common.util.R
import com.evdazo.android.common.util.device.permission.PermissionManager
import java.util.Collections

/**
 * BestLocationProvider is an Android Service that can be used in conjunction with an AIDL interface to provide
 * the best location available to the requesting application(s).
 * <p>
 * This service monitors the requested <code>LocationProviders</code> and returns to the
 * caller of <code>ILocationProvider.requestLocationUpdates()</code> the <code>Location</code>
 * with the greatest accuracy.  The actual accuracy numbers are dependent on a given implementation
 * of the various LocationProviders available on any particular Android device.
 */
class BestLocationProvider: Service() {

    /**
     * Location requests and removals are posted to the main looper so that calls from binder
     * threads run in order on a thread with a Looper for the callbacks.
     */
    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    var lastGpsStatus: GpsStatus? = null

    private var locationManager: LocationManager? = null

    private val gpsStatusListener = GpsStatus.Listener {
        // The previous status object is passed back in so it can be refilled rather than newly
        // allocated.
        lastGpsStatus = locationManager?.getGpsStatus(lastGpsStatus)
    }

    override fun onCreate() {
        // The location manager is only set when fine location permission is granted. Otherwise it
        // stays null and every later location call does nothing.
        PermissionManager.getInstance().checkPermissionAndRun(this, Manifest.permission.ACCESS_FINE_LOCATION) {
            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

            locationManager?.addGpsStatusListener(gpsStatusListener)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                getString(R.string.best_location_provider_channel_name),
                NotificationManager.IMPORTANCE_LOW).run {
                // The system copies the channel when it is created, so the sound is cleared first.
                setSound(null, null)
                getSystemService(NotificationManager::class.java)?.createNotificationChannel(this) ?: run {
                    Log.wtf(TAG, "Could not get an instance of NotificationManager.")
                }
            }
        }

        // Before Android O there are no channels, so the builder takes no channel ID.
        val builder: Notification.Builder = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }
        val notification = builder
            .setContentTitle(getText(R.string.best_location_provider_channel_name))
            .setContentText(getText(R.string.best_location_provider_channel_description))
            .setSmallIcon(R.drawable.ic_best_location_provider)
            .setSubText(getString(R.string.best_location_provider_content_info))
            .build()

        // Notification ID cannot be 0.
        startForeground(NOTIFICATION_ID, notification)
    }

    override fun onBind(intent: Intent): IBinder {
        return LocationProviderBinder(this)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        try {
            // The key is the "pid" extra as text. A missing extra gives "-1" and a null intent
            // gives "null".
            val pid = intent?.getIntExtra("pid", -1).toString()
            multiplexedLocationListenersByName[pid]?.apply {
                Log.d(LocationProviderBinder.TAG, "Remove location updates for \"${pid}\"")
                // Stopping is posted to the handler, but the entry is removed from the map right
                // away below.
                inputListeners.values.forEach { stopLocationProvider(it) }
            }
        } catch (e: RemoteException) {
            // Ignored.
        }

        multiplexedLocationListenersByName.remove(
            intent?.getIntExtra("pid", -1).toString()
        )

        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        // Stops the GPS status listener and every provider still running for a client.
        locationManager?.removeGpsStatusListener(gpsStatusListener)
        synchronized(multiplexedLocationListenersByName) {
            multiplexedLocationListenersByName.values.forEach { it.inputListeners.values.forEach(::stopLocationProvider) }
        }
        super.onDestroy()
    }

    /**
     * Keys are listener names from the binder, or pid strings when unbinding. Every entry in this
     * map shares one listener per provider. Synchronized, as binder threads and the main thread
     * all change it.
     */
    val multiplexedLocationListenersByName: MutableMap<String, LocationListenerMultiplexer> = Collections.synchronizedMap(mutableMapOf())

    @SuppressLint("MissingPermission")
    fun startLocationProvider(listener: LocationListener, provider: String, minTime: Long, minDist: Float) {
        handler.post {
            // Clears any earlier request for this listener first, so a restart replaces the old
            // request instead of adding to it.
            locationManager?.removeUpdates(listener)

            // Permission is checked again when the post runs, because it may have been revoked
            // since the service was created. Both fine and coarse location must be granted.
            if(isLocationPermissionGranted(this)) {
                try {
                    locationManager?.requestLocationUpdates(provider, minTime, minDist, listener)
                    Log.d(TAG, "Start location provider \"${provider}\"")
                } catch(e: RuntimeException) {
                    // For example, an unknown provider name lands here. The full list, including
                    // disabled providers, is logged to help diagnose it.
                    Log.e(TAG, "Cannot start location provider \"${provider}\"", e)
                    Log.d(TAG, "available providers :" + locationManager?.getProviders(false))
                }
            } else {
                Log.d(TAG, "Not allowed to start location provider \"${provider}\". Location Permission is not granted.")
            }
        }
    }

    fun stopLocationProvider(listener: LocationListener) {
        handler.post {
            // Posting keeps this removal after any start already queued for the same listener.
            locationManager?.removeUpdates(listener)
        }
    }

    companion object {
        private val TAG = BestLocationProvider::class.java.simpleName
        /**
         * Must be non-zero for startForeground.
         */
        private const val NOTIFICATION_ID = 45486
        private const val NOTIFICATION_CHANNEL_ID = "bestLocationProvider"

        fun isLocationPermissionGranted(context: Context) : Boolean{
            return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }
}
