// Stand-in for the phone's hidden telephony interface, which the host hands in at run time through
// TelephonyManager.getITelephony(). Android 10 and later no longer declare endCall, so the SDK that
// the app compiles against lacks it; only the member that CallListner calls is here.
package com.android.internal.telephony;

public interface ITelephony {
    /**
     * The platform's AIDL interface extends IInterface and has many methods. This one-method
     * interface is what lets Phone.Telephony return a lambda.
     */
    boolean endCall();
}
