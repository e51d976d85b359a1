package com.evdazo.location;

parcelable LocationProviderConfigParcelable;
