/*
 * Stand-in for com.facebook.login.LoginManager (the Facebook SDK's Facebook Login): a small
 * stand-in written for this app, not the library. No login screen and no network: a login signs
 * in the stand-in profile configured by system properties (see com.facebook.StandInAccount) and,
 * a moment later on the main thread, calls the callback registered by then with onSuccess, or
 * onCancel when no profile is configured. (The app registers its callback right after asking
 * for the login, so the answer must come later.)
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.StandInAccount;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private CallbackManager callbackManager;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        if (callbackManager != null) callbackManager.setLoginCallback(callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Activity and permissions are ignored; the SDK shows its login screen asking for them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean signedIn = StandInAccount.signIn();
                FacebookCallback<LoginResult> callback = callbackManager != null ? callbackManager.getLoginCallback() : null;
                if (callback == null) return;
                if (signedIn) callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
                else callback.onCancel();
            }
        });
    }

    public void logOut() {
        StandInAccount.signOut();
    }
}
