// Stand-in for Google Play services' maps (a host program on the phone that can't run here): a tile
// overlay that the stand-in map keeps until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public class TileOverlay {
    private final TileProvider tileProvider;
    private final List<TileOverlay> onMap;
    private float transparency;
    private boolean visible = true;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> onMap) {
        this.tileProvider = options.tileProvider;
        this.transparency = options.transparency;
        this.onMap = onMap;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getTransparency() {
        return transparency;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void clearTileCache() {
    }

    public void remove() {
        onMap.remove(this);
    }
}
