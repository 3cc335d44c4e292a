// Stand-in for Google Play services' location API (a host program on the phone that can't run here).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
