// Stand-in for the cast companion library's CastException (no cast device can be had here).
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class CastException extends Exception {
}
