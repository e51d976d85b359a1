/*
 * Carries a list of location provider names across a Parcel, and for each name a minimum update
 * interval and a minimum update distance. writeToParcel writes the name list first and then one
 * time and distance pair per name, in list order. createFromParcel reads the pairs back in that
 * same order. The pairs carry no key, so both sides must walk the list identically.
 */
package com.evdazo.location

import android.os.Parcel
import android.os.Parcelable

/**
 * The location providers that a client asks BestLocationProvider for, each with the minimum time
 * (ms) and minimum distance (m) between its updates.
 */
class LocationProviderConfigParcelable(
    val locationProviders: List<String>,
    private val minTimes: Map<String, Long>,
    private val minDistances: Map<String, Float>
) : Parcelable {

    /**
     * A provider that is missing from the map gets 0, so an unconfigured provider is parcelled
     * with no minimum interval. getMinDistance below treats distance the same way.
     */
    fun getMinTime(provider: String): Long = minTimes[provider] ?: 0L

    fun getMinDistance(provider: String): Float = minDistances[provider] ?: 0f

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(locationProviders)
        // Only listed names are written, so map entries for other providers are dropped. A name
        // that appears twice writes two pairs, and on reading the second pair overwrites the
        // first.
        locationProviders.forEach { provider ->
            parcel.writeLong(getMinTime(provider))
            parcel.writeFloat(getMinDistance(provider))
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LocationProviderConfigParcelable> {
            override fun createFromParcel(parcel: Parcel): LocationProviderConfigParcelable {
                // A null list reads as empty, which gives a config with no providers, and then no
                // pairs are read.
                val providers = parcel.createStringArrayList() ?: arrayListOf()
                val minTimes = mutableMapOf<String, Long>()
                val minDistances = mutableMapOf<String, Float>()
                providers.forEach { provider ->
                    minTimes[provider] = parcel.readLong()
                    minDistances[provider] = parcel.readFloat()
                }
                return LocationProviderConfigParcelable(providers, minTimes, minDistances)
            }

            override fun newArray(size: Int): Array<LocationProviderConfigParcelable?> = arrayOfNulls(size)
        }
    }
}
