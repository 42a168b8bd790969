// Stand-in for the Facebook SDK: a sign-in token (never made in this build, since sign-in is not available).
package com.facebook;

public final class AccessToken {

    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
