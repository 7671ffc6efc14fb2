// Stand-in for the Facebook SDK's LoginManager. A login starts the login screen for a result, an
// intent carrying the permissions asked; the screen's answer, handed on by a CallbackManager,
// signs in (RESULT_OK: a current token with those permissions and a profile) or cancels.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Signs in locally with no Facebook server: a RESULT_OK answer grants every permission last asked
 * plus the current token's and sets an empty profile, while any other result code cancels.
 */
public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final int LOGIN_REQUEST_CODE = 0xface;
    private static final long TOKEN_LIFETIME = TimeUnit.DAYS.toMillis(60);

    private static LoginManager instance;
    private Collection<String> asked = new ArrayList<>();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Unlike the SDK, which rejects publish permissions here with a FacebookException, this stub
     * takes any permissions.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        asked = permissions;
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
                return true;
            }
            Set<String> granted = new HashSet<>(asked);
            AccessToken previous = AccessToken.getCurrentAccessToken();
            if (previous != null) {
                granted.addAll(previous.getPermissions());
            }
            AccessToken token = new AccessToken(granted, new Date(System.currentTimeMillis() + TOKEN_LIFETIME));
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile());
            callback.onSuccess(new LoginResult(token));
            return true;
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
