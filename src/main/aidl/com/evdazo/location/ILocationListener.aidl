package com.evdazo.location;

import android.location.Location;

interface ILocationListener {
    String getName();
    void onLocationChanged(in Location location);
}
