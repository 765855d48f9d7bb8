// Stand-in for PlacePicker of Google Play services' legacy Places API
// (com.google.android.gms.location.places.ui), written for this app with only the members it calls.
// The picker screen belongs to Google Play services, a host that is not rebuilt here (and the app
// keeps its pin buttons hidden), so this only builds the Intent that host would answer and reads
// a Place back from the host's result: extras "latitude" and "longitude" (double) and "address".
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {
    private PlacePicker() {
    }

    public static Place getPlace(Intent intent, Context context) {
        if (intent == null || !intent.hasExtra("latitude") || !intent.hasExtra("longitude")) return null;
        LatLng latLng = new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));
        return new Place(latLng, intent.getCharSequenceExtra("address"));
    }

    public static class IntentBuilder {
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE")
                    .setPackage("com.google.android.gms");
        }
    }
}
