/*
 * Stand-in for com.facebook.HttpMethod (the Facebook SDK): a small stand-in written for this
 * app, not the library.
 */
package com.facebook;

/**
 * Only GET here; the SDK also has POST and DELETE.
 */
public enum HttpMethod {
    GET
}
