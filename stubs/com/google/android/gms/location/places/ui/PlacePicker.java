// Stand-in for Google Play services' place picker (not served by Maven Central): the intent asks for a
// location pick, and the result intent carries the chosen latitude and longitude as extras.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {
    public static final String ACTION = "com.google.android.gms.location.places.ui.PICK_PLACE";

    public static class IntentBuilder {
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION);
        }
    }

    public static Place getPlace(Context context, Intent data) {
        return new Place(new LatLng(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0)));
    }
}
