/*
 * Bridges the game's native code to the Facebook SDK for login, profile, friends and app-request
 * queries, game request dialogs and custom action posts. Each query builds a Bundle of parameters
 * and runs through a one-shot FBSendRequest subclass. That subclass's asynchronous Graph call
 * hands the response JSON, as a string, to the matching static native callback. Login state lives
 * in the SDK's current AccessToken and Profile. The CallbackManager created by login must receive
 * activity results through onActivityResult for loginCB to fire.
 */
package com.dalbelio.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.dalbelio.helpers.BasicHelper;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FBHelper  extends BasicHelper {
    /**
     * Template for one Graph path request; subclasses only choose which native callback receives
     * the response text.
     */
    abstract class FBSendRequest {

        public void DoSendRequest(String path, Bundle params) {
            // Takes the SDK's current access token at call time. A response with no JSON object
            // produces no callback, so the native side hears nothing in that case.
            GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), path,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        JSONObject object = response.getJSONObject();
                        if(object != null) {
                            String infoString = object.toString();
                            OnCompleted(infoString);
                        }
                    }
                });
            // Parameters are set before executeAsync; the request then runs in the background and
            // this method returns at once.
            request.setParameters(params);
            request.executeAsync();
        }

        abstract void OnCompleted(String strResponse);
    }

    class FBSendUserPlayerInfoRequest extends FBSendRequest {

        @Override
        void OnCompleted(String strResponse) {
            sendUserPlayerInfoRequestCB(strResponse);
        }
    };

    class FBSendFriendsRequest extends FBSendRequest {

        @Override
        void OnCompleted(String strResponse) {
            getFriendsRequestCB(strResponse);
        }
    };

    class FBGetAppRequests extends FBSendRequest {

        @Override
        void OnCompleted(String strResponse) {
            getAppRequestsCB(strResponse);
        }
    };

    class FBLevelCompletePost extends FBSendRequest {

        @Override
        void OnCompleted(String strResponse) {
            levelCompletePostCB(strResponse);
        }
    };

    class FBOutscoreFriendsPost extends FBSendRequest {

        @Override
        void OnCompleted(String strResponse) {
            outscoreFriendsPostCB(strResponse);
        }
    };

    class FBPostAchievement extends FBSendRequest {

        @Override
        void OnCompleted(String strResponse) {
            postAchievementCB(strResponse);
        }
    };

    private static final String TAG = "FBHelper";

    private Activity mActivity;
    /**
     * Inserted between "me/" and the action name in post paths, e.g. "doodlematch" gives
     * "me/doodlematch:complete".
     */
    private String mAppNamespace;
    private String mAppId;

    /**
     * Null until login runs while logged out; each such login call replaces it with a new manager.
     */
    private CallbackManager mCallbackManager;

    public FBHelper(Activity activity, String appId, String appNamespace) {
        mActivity = activity;
        mAppId = appId;
        mAppNamespace = appNamespace;
    }

    /**
     * Activate Facebook app event logging
     * @param activity
     * @param savedInstanceState The previously saved activity state, if any.
     */
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        AppEventsLogger.activateApp(activity.getApplication(), mAppId);
    }

    /**
     * Event that is passed the ActivityResult call
     * @param requestCode The int request code that was passed to
     * @param resultCode The int result code that was passed in
     * @param data The data that was passed in
     */
    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results are forwarded only once login has created a manager; without this forwarding the
        // login callback would never run.
        if(mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    /**
     * Login to Facebook and fill the local variables
     */
    public void login() {
        // Calling again while already logged in does nothing, so loginCB is not sent twice.
        if(!isLoggedIn()) {
            //perm defined statically
            List<String> perms = Arrays.asList("public_profile", "user_friends");
            mCallbackManager = CallbackManager.Factory.create();
            LoginManager loginManager = LoginManager.getInstance();
            loginManager.logInWithReadPermissions(mActivity, perms);
            // The callback is registered on the fresh manager just after launching login; it still
            // catches the result because that result arrives later through onActivityResult.
            loginManager.registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        loginCB();
                    }

                    // Cancelling is silent: no native callback is made.
                    @Override
                    public void onCancel() {
                    }

                    // Errors are only logged; loginCB is not called.
                    @Override
                    public void onError(FacebookException e) {
                        Log.e(TAG, e.toString());
                    }
                });
        }
    }

    /**
     * Log out from Facebook
     */
    public void logout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Check if user is logged in
     * @return true if logged in
     */
    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Profile profile = Profile.getCurrentProfile();
        // Needs a token, a profile and an unexpired token. A valid token whose Profile is still
        // null counts as logged out.
        return accessToken != null && profile != null && !accessToken.isExpired();
    }

    /**
     * Implemented in native code; called with no data after a successful login.
     */
    public static native void loginCB();

    public void sendUserPlayerInfoRequest() {
        Bundle params = new Bundle();
        // Limits the "me" response to id and name fields; the JSON string goes to
        // sendUserPlayerInfoRequestCB.
        params.putString("fields", "id,first_name,last_name");
        new FBSendUserPlayerInfoRequest().DoSendRequest("me", params);
    }

    public static native void sendUserPlayerInfoRequestCB(String strJSONObject);

    public void sendFriendsRequest() {
        Bundle params = new Bundle();
        // The installed field lets the native side tell which friends have the app.
        params.putString("fields", "id,first_name,last_name,installed");
        new FBSendFriendsRequest().DoSendRequest("me/friends", params);
    }

    public static native void getFriendsRequestCB(String infoString);

    public void sendRequestToPlayer(String dstPlayerFacebookId, String title, String message, String data) {
        GameRequestContent content = new GameRequestContent.Builder()
            .setTitle(title)
            .setMessage(message)
            .setRecipients(Arrays.asList(dstPlayerFacebookId.split(",")))
            .setData(data)
            .build();
        // Shown without a result callback, so the native side learns nothing of the dialog's
        // outcome.
        GameRequestDialog requestDialog = new GameRequestDialog(mActivity);
        requestDialog.show(content);
    }

    public void getAppRequests() {
        Bundle params = new Bundle();
        // Requests addressed to the user come back as one JSON string to getAppRequestsCB.
        params.putString("fields", "ids,message,data,from,to");
        new FBGetAppRequests().DoSendRequest("me/apprequests", params);
    }

    public static native void getAppRequestsCB(String infoString);

    /**
     * Starts a publish-permission login flow and returns without waiting for the user's answer.
     */
    private void FB_RequestPublishPermissions() {
        LoginManager.getInstance().logInWithPublishPermissions(
            mActivity,
            Arrays.asList("publish_actions"));
    }

    public void levelCompletePost(String fbInstantGameID, String level) {
        // The post below is sent straight after asking, with whatever token is current at that
        // moment.
        FB_RequestPublishPermissions();
        Bundle params = new Bundle();
        // The caller's id string is the parameter name and the level its value; for example,
        // ("game", "12") sends game=12.
        params.putString(fbInstantGameID, level);
        new FBLevelCompletePost().DoSendRequest("me/"+mAppNamespace+":complete", params);
    }

    public static native void levelCompletePostCB(String infoString);

    public void outscoreFriendPost(String fbInstantGameID, String score) {
        FB_RequestPublishPermissions();
        Bundle params = new Bundle();
        params.putString(fbInstantGameID, score);
        new FBOutscoreFriendsPost().DoSendRequest("me/"+mAppNamespace+":outscore", params);
    }

    public static native void outscoreFriendsPostCB(String infoString);

    /**
     * Follows the same pattern with the ":earn" action: achievementTypeName is the parameter name
     * and achievementType its value.
     */
    public void postAchievement(String achievementTypeName, String achievementType) {
        FB_RequestPublishPermissions();
        Bundle params = new Bundle();
        params.putString(achievementTypeName, achievementType);
        new FBPostAchievement().DoSendRequest("me/"+mAppNamespace+":earn", params);
    }

    public static native void postAchievementCB(String infoString);
}
