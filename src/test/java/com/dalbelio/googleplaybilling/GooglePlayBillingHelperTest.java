/*
 * Robolectric tests of GooglePlayBillingHelper against test Play Store services that
 * PlayStore.install puts in place before the helper's setup runs. setUp installs the store, finds
 * the helper on the activity, calls setup and waits for the recorded setupFinished(true); each
 * test then drives the helper and reads its reports from calls(). Purchase data is signed with
 * SHA1withRSA: KeyedActivity hands the helper the public half of TEST_KEYS, while OTHER_KEYS makes
 * signatures the helper must reject. PaidStore adds what the plain store lacks: owned purchases, a
 * buy intent and consuming.
 */
package com.dalbelio.googleplaybilling;

import static com.dalbelio.GameCore.await;
import static com.dalbelio.GameCore.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.dalbelio.GameCore;
import com.dalbelio.chains.GooglePlayF2PMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import device.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingHelperTest {
    /**
     * Details of the one product the store knows; its price and currency come back in inventory
     * reports as 0.99 USD.
     */
    private static final String COINS = "{\"productId\":\"coins\",\"price\":\"0.99\",\"price_currency_code\":\"USD\"}";
    /**
     * Generated once per class load and shared by all tests; only a purchase signed with this
     * private key matches the key KeyedActivity gives the helper.
     */
    private static final KeyPair TEST_KEYS = keys();
    /**
     * A second pair whose signatures must fail the check, since the helper holds only the public
     * key of TEST_KEYS.
     */
    private static final KeyPair OTHER_KEYS = keys();

    /** The main activity with a billing helper that knows the test's key, registered first. */
    public static class KeyedActivity extends GooglePlayF2PMainActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The key is the X.509 encoding of the RSA public key in Base64 without line breaks,
            // the same Base64 form sign() uses for signatures.
            registerHelper(new GooglePlayBillingHelper(this, 1, Base64.encodeToString(TEST_KEYS.getPublic().getEncoded(), Base64.NO_WRAP)));
            super.onCreate(savedInstanceState);
        }
    }

    /** A store that sells: owned purchases, a purchase screen, consuming. Test code only. */
    static class PaidStore extends PlayStore {
        /**
         * Parallel lists: the signature at index i belongs to the JSON at index i, and
         * getPurchases hands out these very lists, so entries added before setup are what the
         * helper reads.
         */
        final ArrayList<String> ownedJson = new ArrayList<>();
        final ArrayList<String> ownedSignatures = new ArrayList<>();
        /**
         * Tokens passed to consumePurchase, in order; the consume test polls this list while the
         * helper consumes away from the test thread.
         */
        final List<String> consumed = new ArrayList<>();

        PaidStore() throws Exception {
            super(COINS);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // RESULT_OK while nothing is owned; once a purchase is owned the answer carries code 7
            // instead, yet still holds a buy intent.
            Bundle answer = response(ownedJson.isEmpty() ? RESULT_OK : 7);
            // FLAG_IMMUTABLE because apps targeting Android 12 or later must name a mutability
            // flag; this intent is what the activity's last intent sender request shows when a
            // purchase screen opens.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.BUY").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // The continuation token is ignored, so every call answers with a single page holding
            // all owned purchases.
            Bundle answer = response(RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", ownedJson);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ownedSignatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed.add(purchaseToken);
            return RESULT_OK;
        }
    }

    private static KeyPair keys() {
        try {
            // Any failure, such as no RSA provider, becomes an AssertionError because the static
            // fields built from this method cannot throw checked exceptions.
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * An owned or bought purchase of coins; its token, token-1, is what consuming must send to the
     * store.
     */
    private static final String PURCHASE = "{\"productId\":\"coins\",\"purchaseToken\":\"token-1\",\"developerPayload\":\"\"}";

    private static String sign(String json, PrivateKey key) throws Exception {
        // Signs the exact UTF-8 bytes of json, so the helper's check passes only for the same
        // string byte for byte.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /** The helper of an activity set up with the store. */
    private static GooglePlayBillingHelper setUp(Activity activity, PlayStore store) throws Exception {
        // The store must be installed before setup, since without one setup reports false; that
        // result arrives later, hence the await.
        PlayStore.install(RuntimeEnvironment.getApplication(), store);
        GooglePlayBillingHelper billing = (GooglePlayBillingHelper) ((GooglePlayF2PMainActivity) activity).findHelper(GooglePlayBillingHelper.class);
        billing.setup();
        await("setupFinished(true)");
        return billing;
    }

    private static Activity keyedActivity() {
        // setup() takes the activity through create, start and resume, so KeyedActivity has
        // registered its keyed helper before the test looks it up.
        return Robolectric.buildActivity(KeyedActivity.class).setup().get();
    }

    @Test
    public void setupWithoutAStoreFails() throws Exception {
        // No store is installed here, so setup must report false.
        GooglePlayBillingHelper billing = (GooglePlayBillingHelper) GameCore.startMain().get().findHelper(GooglePlayBillingHelper.class);
        billing.setup();
        await("setupFinished(false)");
    }

    @Test
    public void theUnpaidStoreListsItsCatalogueAndSellsNothing() throws Exception {
        GooglePlayF2PMainActivity main = GameCore.startMain().get();
        GooglePlayBillingHelper billing = setUp(main, new PlayStore(COINS));
        // Asks for coins and gems; the store knows only coins, so the report holds one price.
        billing.updateInventory(List.of("coins", "gems"));
        await("inventoryUpdated([0.99 USD])");
        billing.purchaseItem("coins");
        // Runs pending main-looper work so that a purchase screen posted there would already show
        // up in the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getLastIntentSenderRequest());
        assertNull(billing.getPurchase("coins"));
        assertFalse(calls().toString(), calls().toString().contains("productPurchased"));
    }

    @Test
    public void aPaidPurchaseIsReportedOnlyWithAValidSignature() throws Exception {
        Activity activity = keyedActivity();
        GooglePlayBillingHelper billing = setUp(activity, new PaidStore());
        billing.purchaseItem("coins");
        // The paid store answers with a buy intent, so the purchase screen is requested at once.
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        billing.updateInventory(List.of("coins")); // refused: the purchase flow still runs
        Intent forged = new Intent().putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", sign(PURCHASE, OTHER_KEYS.getPrivate()));
        // Request code 1 with a signature from OTHER_KEYS: the helper must not report the
        // purchase.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, forged);
        assertFalse(calls().toString(), calls().toString().contains("productPurchased"));

        billing.purchaseItem("coins");
        Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", sign(PURCHASE, TEST_KEYS.getPrivate()));
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, paid);
        // With TEST_KEYS the same data is reported, carrying the purchase JSON unchanged.
        assertEquals("productPurchased(" + PURCHASE + ")", calls().get(calls().size() - 1));
        // Gives background threads and posted tasks time to run, so the inventory update refused
        // earlier cannot slip through late.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(calls().toString(), calls().toString().contains("inventoryUpdated"));
    }

    /** The helper, set up with a store that owns the purchase signed by signer, after reading the inventory. */
    private static GooglePlayBillingHelper withOwnedPurchase(PaidStore store, PrivateKey signer) throws Exception {
        // Added before setUp, so the store already owns the purchase when the inventory is first
        // read.
        store.ownedJson.add(PURCHASE);
        store.ownedSignatures.add(sign(PURCHASE, signer));
        GooglePlayBillingHelper billing = setUp(keyedActivity(), store);
        billing.updateInventory(List.of("coins"));
        await("inventoryUpdated([0.99 USD])");
        return billing;
    }

    @Test
    public void anOwnedItemIsReportedAndConsumed() throws Exception {
        PaidStore store = new PaidStore();
        GooglePlayBillingHelper billing = withOwnedPurchase(store, TEST_KEYS.getPrivate());
        // Buying an item already owned reports the owned purchase at once.
        billing.purchaseItem("coins");
        assertEquals("productPurchased(" + PURCHASE + ")", calls().get(calls().size() - 1));

        billing.consume(billing.getPurchase("coins"));
        // Consuming finishes off the test thread, so the test polls up to 500 × 10 ms = 5 s and
        // stops as soon as a token arrives.
        for (int i = 0; i < 500 && store.consumed.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(List.of("token-1"), store.consumed);
    }

    @Test
    public void anOwnedPurchaseWithABadSignatureIsLeftOut() throws Exception {
        // An owned purchase whose signature fails against TEST_KEYS is not kept, so the lookup
        // gives null.
        assertNull(withOwnedPurchase(new PaidStore(), OTHER_KEYS.getPrivate()).getPurchase("coins"));
    }
}
