/*
 * Responds to any broadcast it receives, without looking at the intent, by scheduling uploads
 * through UploadScheduler with a false flag.
 */
package com.garrevel.cnative.core.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UploadScheduler.schedule(context, false);
    }
}
