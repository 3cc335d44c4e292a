/*
 * A map fragment that marks itself retained once its activity is created, so the same instance
 * survives activity re-creation such as rotation.
 */
package tv.welbevio.netweatherradarextra;

import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;

public class RetainMapFragment extends SupportMapFragment {

    public RetainMapFragment() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setRetainInstance(true);
    }
}
