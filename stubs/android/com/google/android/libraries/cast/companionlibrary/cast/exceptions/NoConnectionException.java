// Stand-in for the cast companion library's NoConnectionException (no cast device can be had here).
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {
}
