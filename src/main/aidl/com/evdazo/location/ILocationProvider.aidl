package com.evdazo.location;

import com.evdazo.location.ILocationListener;
import com.evdazo.location.LocationProviderConfigParcelable;

interface ILocationProvider {
    void requestLocationUpdates(ILocationListener listener, in LocationProviderConfigParcelable config);
    void removeLocationUpdates(ILocationListener listener);
    int getSatCount();
}
