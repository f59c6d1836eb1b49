// Stand-in for the Facebook SDK (not served here): plain stand-in, written from the app's callers.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
