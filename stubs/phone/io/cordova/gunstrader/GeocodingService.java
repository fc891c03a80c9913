/*
 * Stand-in for the phone's geocoding service, as a Robolectric shadow of Geocoder: Robolectric's own
 * ShadowGeocoder is set per instance, and the app makes a new Geocoder for each fix.
 */
package io.cordova.gunstrader;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.List;

@Implements(Geocoder.class)
public class GeocodingService {
    /** What the service answers for any fix; null when the service can't be reached. */
    static List<Address> answer;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        if (answer == null) {
            throw new IOException("Service not Available");
        }
        return answer.subList(0, Math.min(maxResults, answer.size()));
    }
}
