// Stand-in for Google Play services' maps (a host program on the phone that can't run here): an image
// overlay that the stand-in map keeps until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public class GroundOverlay {
    private final GroundOverlayOptions options;
    private final List<GroundOverlay> onMap;

    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    public LatLngBounds getBounds() {
        return options.bounds;
    }

    public void remove() {
        onMap.remove(this);
    }
}
