// Stand-in for the Facebook SDK: the sign-in session holder; nobody is ever signed in with Facebook here.
package com.facebook.login;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        // No Facebook session is ever opened in this build, so there is none to close.
    }
}
