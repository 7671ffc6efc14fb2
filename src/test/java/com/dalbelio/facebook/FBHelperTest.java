/*
 * Tests FBHelper through the main activity: login via the login screen's activity result, graph
 * requests that answer only after login, and game requests. start logs out first, so every test
 * begins signed out.
 */
package com.dalbelio.facebook;

import static com.dalbelio.GameCore.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dalbelio.GameCore;
import com.dalbelio.chains.GooglePlayF2PMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FBHelperTest {
    private GooglePlayF2PMainActivity main;
    private FBHelper facebook;

    @Before
    public void start() throws Exception {
        main = GameCore.startMain().get();
        facebook = (FBHelper) main.findHelper(FBHelper.class);
        facebook.logout();
    }

    /** The user answers the login screen that the app started. */
    private Intent answerLogin(int resultCode) {
        // Takes the next login screen that the activity started for a result and feeds the given
        // result back to the activity, which passes it on to its helpers.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(login, resultCode, null);
        return login;
    }

    @Test
    public void loginThroughTheLoginScreenThenLogout() {
        facebook.login();
        Intent login = answerLogin(Activity.RESULT_OK);
        assertEquals(List.of("public_profile", "user_friends"), login.getStringArrayListExtra("permissions"));
        // subList(2) skips the two audio-focus calls made at start, leaving only the login
        // callback.
        assertEquals(List.of("loginCB()"), calls().subList(2, calls().size()));
        assertTrue(facebook.isLoggedIn());
        facebook.logout();
        assertFalse(facebook.isLoggedIn());
    }

    @Test
    public void aCancelledLoginSignsNobodyIn() {
        facebook.login();
        answerLogin(Activity.RESULT_CANCELED);
        assertFalse(calls().contains("loginCB()"));
        assertFalse(facebook.isLoggedIn());
    }

    @Test
    public void graphRequestsAnswerOnlyWhenSignedIn() {
        facebook.sendFriendsRequest();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a login, idling the looper yields no friends callback.
        assertFalse(calls().toString(), calls().toString().contains("getFriendsRequestCB"));

        facebook.login();
        answerLogin(Activity.RESULT_OK);
        facebook.sendFriendsRequest();
        facebook.postAchievement("achievement", "first_win");
        shadowOf(Looper.getMainLooper()).idle();
        // subList(3) skips the two start calls and loginCB. Both graph answers arrive in request
        // order.
        assertEquals(List.of("getFriendsRequestCB({\"path\":\"me\\/friends\",\"fields\":\"id,first_name,last_name,installed\"})",
                "postAchievementCB({\"path\":\"me\\/doodlematch:earn\",\"achievement\":\"first_win\"})"), calls().subList(3, calls().size()));
        // After the posts, a further login screen asks only for publish_actions.
        assertEquals(List.of("publish_actions"), answerLogin(Activity.RESULT_OK).getStringArrayListExtra("permissions"));
    }

    @Test
    public void aGameRequestGoesToEveryRecipient() {
        // The comma-separated ids become the request's recipient list, one entry each.
        facebook.sendRequestToPlayer("101,202", "Help!", "Send a life", "life");
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(List.of("101", "202"), request.getStringArrayListExtra("to"));
        assertEquals("Send a life", request.getStringExtra("message"));
        assertEquals("life", request.getStringExtra("data"));
    }
}
