// Stand-in for Google Play services (a host program on the phone that can't run here): names an API.
package com.google.android.gms.common.api;

public class Api {
}
