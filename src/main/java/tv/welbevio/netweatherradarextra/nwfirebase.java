/*
 * When Firebase issues a new instance-ID token, stores it in MainActivity.firebasetoken and sends
 * it to the backend through MainActivity.
 */
package tv.welbevio.netweatherradarextra;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class nwfirebase extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        MainActivity.firebasetoken = FirebaseInstanceId.getInstance().getToken();
        MainActivity.sendRegistrationIdToBackend();
    }

}
