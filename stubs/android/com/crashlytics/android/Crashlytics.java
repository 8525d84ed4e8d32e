// Stand-in for the Crashlytics crash-report kit (a crash-report service that can't be had here):
// a kit that reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
