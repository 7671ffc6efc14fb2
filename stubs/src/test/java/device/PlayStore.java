// Stand-in for the Play Store's in-app billing service, installed as the device's part. It answers
// unpaid: billing is supported, SKU details come from the catalogue it is given, nothing is owned,
// a purchase ends with no payment (the user cancels) and consuming answers "not owned".
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlayStore extends IInAppBillingService.Stub {
    public static final String PACKAGE = "com.android.vending";
    public static final String SERVICE = "com.android.vending.billing.InAppBillingService";
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Map<String, String> catalogue = new HashMap<>();

    /** @param skuDetails each product's details, as the store's JSON */
    public PlayStore(String... skuDetails) throws JSONException {
        for (String json : skuDetails) {
            catalogue.put(new JSONObject(json).getString("productId"), json);
        }
    }

    /** Makes store the device's Play Store: its billing service entry and its answer to bindService. */
    public static void install(Application application, IInAppBillingService.Stub store) {
        Intent bind = new Intent(SERVICE + ".BIND").setPackage(PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = PACKAGE;
        info.serviceInfo.name = SERVICE;
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(PACKAGE, SERVICE), store);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) {
                details.add(catalogue.get(sku));
            }
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    protected static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
