// Stand-in for Google Cast's receiver application metadata (no cast device can be had here).
package com.google.android.gms.cast;

public class ApplicationMetadata {
}
