// Stand-in for Google Play services (not served by any registry): the location update callback.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
