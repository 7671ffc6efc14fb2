// Stand-in for the Facebook SDK's game request dialog: starts the request screen with the content.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;

/**
 * Only starts the request screen; unlike the SDK's dialog, no callback can be registered for its
 * result.
 */
public class GameRequestDialog {
    public static final String ACTION_GAME_REQUEST = "com.facebook.GAME_REQUEST";

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(GameRequestContent content) {
        activity.startActivity(new Intent(ACTION_GAME_REQUEST)
                .putExtra("title", content.getTitle())
                .putExtra("message", content.getMessage())
                .putExtra("data", content.getData())
                .putStringArrayListExtra("to", new ArrayList<>(content.getRecipients())));
    }
}
