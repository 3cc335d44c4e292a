// Stand-in for Crashlytics (the crash-report service): it does nothing.
package com.crashlytics.android;

public class Crashlytics {
}
