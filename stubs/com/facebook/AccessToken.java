// Stand-in for the Facebook SDK (not served here): an access token, an opaque local value.
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
