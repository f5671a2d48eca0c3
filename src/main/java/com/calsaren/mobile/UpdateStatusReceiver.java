/*
 * Forwards each non-null broadcast intent, with its receiving context, to AppUpdater.delivered;
 * null intents are ignored.
 */
package com.calsaren.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpdateStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) AppUpdater.delivered(context, intent);
    }
}
