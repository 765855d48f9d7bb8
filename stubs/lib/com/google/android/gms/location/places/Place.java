// Stand-in for Place of Google Play services' legacy Places API (com.google.android.gms.location.places),
// written for this app with only the members it calls. The picker that produces a Place is a screen
// of Google Play services, a host that is not rebuilt here; see ui/PlacePicker.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    private final LatLng latLng;
    private final CharSequence address;

    public Place(LatLng latLng, CharSequence address) {
        this.latLng = latLng;
        this.address = address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public CharSequence getAddress() {
        return address;
    }
}
