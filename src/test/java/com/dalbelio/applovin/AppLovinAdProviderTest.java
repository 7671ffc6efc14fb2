/*
 * Tests AppLovinAdProvider's rewarded ads: a ready ad reports one reward to the game core, and a
 * provider without an ad reports failure.
 */
package com.dalbelio.applovin;

import static com.dalbelio.GameCore.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalbelio.GameCore;
import com.dalbelio.chains.GooglePlayF2PMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLovinAdProviderTest {

    @Test
    public void aReadyAdRewardsOnceAndIsBusyUntilItsResult() throws Exception {
        GooglePlayF2PMainActivity main = GameCore.startMain().get();
        AppLovinAdProvider ads = (AppLovinAdProvider) main.findHelper(AppLovinAdProvider.class);
        int before = calls().size();
        // showRewarded is called off the main thread. The provider stays busy until the main
        // looper runs, then records exactly one rewardedAdComplete(7, true) and has a new ad
        // ready.
        Thread game = new Thread(() -> ads.showRewarded(7));
        game.start();
        game.join();
        assertTrue(ads.isBusy());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ads.isBusy());
        assertEquals(List.of("rewardedAdComplete(7, true)"), calls().subList(before, calls().size()));
        assertTrue(ads.isRewardedReady());
    }

    @Test
    public void withNoAdTheResultIsFalse() throws Exception {
        GooglePlayF2PMainActivity main = GameCore.startMain().get();
        // Built with null, so no ad exists; the false result is recorded without idling the
        // looper.
        AppLovinAdProvider ads = new AppLovinAdProvider(null);
        ads.onCreate(main, null);
        ads.showRewarded(9);
        assertEquals("rewardedAdComplete(9, false)", calls().get(calls().size() - 1));
    }
}
