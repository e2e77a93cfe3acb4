package com.fenvalix.air.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PendingIntentBuilder {

    private final Context context;
    private final int requestCode;
    private final Intent intent;
    private final int flags;

    public PendingIntentBuilder(Context context, int requestCode, Intent intent, int flags) {
        this.context = context;
        this.requestCode = requestCode;
        this.intent = intent;
        this.flags = flags;
    }

    /**
     * From Android 12 (S) a PendingIntent must say whether it is mutable: unless the flags ask for
     * FLAG_MUTABLE, it is made immutable.
     */
    public PendingIntent getActivity() {
        int f = flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (f & PendingIntent.FLAG_MUTABLE) == 0) {
            f |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, f);
    }
}
