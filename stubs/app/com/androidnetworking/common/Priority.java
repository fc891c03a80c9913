/* Part of the Fast Android Networking stand-in in stubs/: a request's priority. */
package com.androidnetworking.common;

public enum Priority {
    MEDIUM
}
