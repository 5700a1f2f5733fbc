// Stand-in for the Crashlytics crash-reporting kit (a reporting service that cannot be had here): reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
