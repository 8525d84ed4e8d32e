// Stand-in for the cast companion library's TransientNetworkDisconnectionException (no cast device can be had here).
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
}
