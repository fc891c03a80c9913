/* Part of the Fast Android Networking stand-in in stubs/: a request's priority, which it keeps. */
package com.androidnetworking.common;

public enum Priority {
    MEDIUM
}
