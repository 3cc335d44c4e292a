// Stand-in for Google Play services' maps (a host program on the phone that can't run here): the app
// gives each tile's URL; the stand-in map fetches and draws none.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
    public UrlTileProvider(int width, int height) {
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
