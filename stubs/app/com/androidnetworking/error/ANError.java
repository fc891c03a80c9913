/* Part of the Fast Android Networking stand-in in stubs/: why a request failed. */
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}
