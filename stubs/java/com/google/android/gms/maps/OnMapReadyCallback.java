// Stand-in for Google Play services' maps (a host program on the phone that can't run here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
