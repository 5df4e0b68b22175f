/*
 * Registers a single call-state listener the first time any broadcast reaches this receiver. The
 * static field holds it for the rest of the process, so later broadcasts don't register a second
 * one and CallListner goes on getting every call-state change.
 */
package com.briteto.mindfreecallblocking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class BlockCallReceiver extends BroadcastReceiver {

    static CallListner listener;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (listener == null) {
            TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            listener = new CallListner(context);
            tmgr.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
