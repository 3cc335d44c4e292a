// Stand-in for Google Play services' maps (a host program on the phone that can't run here): a marker
// that the stand-in map keeps until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final String id;
    private final MarkerOptions options;
    private final List<Marker> onMap;

    public Marker(String id, MarkerOptions options, List<Marker> onMap) {
        this.id = id;
        this.options = options;
        this.onMap = onMap;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public void remove() {
        onMap.remove(this);
    }
}
