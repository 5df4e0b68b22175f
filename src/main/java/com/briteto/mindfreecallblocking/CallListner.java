/*
 * Acts on incoming calls: each time the phone rings it reads one on/off flag from a private SQLite
 * table it shares with MainActivity. When the flag is 1 it silences the ringer, ends the call
 * through a telephony interface reached by reflection, then restores the ringer. A call that was
 * ended gets a notification naming the caller. The table is created and seeded here as well, with
 * the same database and table names MainActivity uses, so either side can run first. The contact
 * lookup turns the number into a display name for the notification text.
 */
package com.briteto.mindfreecallblocking;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.Calendar;

public class CallListner extends PhoneStateListener {

    /**
     * Kept so that every later callback can reach system services, the database and the content
     * resolver.
     */
    Context context;
    public SQLiteDatabase myDB;
    public String TableName = "callsBlockedOrNot1";
    private Cursor c;
    private int callBlockValue;
    private int blockedOrNotColumn;

    public CallListner (Context context) {
        this.context = context;
        // Opened once per listener instance; each ringing event reuses this handle.
        myDB = context.openOrCreateDatabase("callBlockingDB1", context.MODE_PRIVATE, null);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        // Only the ringing state is handled; idle and off-hook fall to default and do nothing.
        switch (state) {

            case TelephonyManager.CALL_STATE_RINGING:
                // Creating and seeding the table here too means the flag can be read even if the
                // activity has never run; the seeded value 0 leaves blocking off.
                myDB.execSQL("CREATE TABLE IF NOT EXISTS " + TableName + " (id INT(1), blockedOrNot INT(1));");
                c = myDB.rawQuery("SELECT * FROM " + TableName, null);
                if (c.getCount() == 0) {
                    myDB.execSQL("INSERT INTO " + TableName + "(id, blockedOrNot) VALUES (1,0);");
                    c.close();
                    c = myDB.rawQuery("SELECT * FROM " + TableName, null);
                }
                // Only the first row is read; after seeding, that row has id 1, the row
                // MainActivity's updates target.
                c.moveToFirst();
                blockedOrNotColumn = c.getColumnIndex("blockedOrNot");
                callBlockValue = c.getInt(blockedOrNotColumn);
                c.close();
                // Only the value 1 blocks; any other value lets the call ring.
                // The notification is posted only when the call was really ended.
                if (callBlockValue == 1 && endCallIfBlocked (incomingNumber)) {
                    sendNotification(incomingNumber);
                }
            break;
            default:
            break;
        }
    }

    /**
     * Returns true only when endCall completed without throwing.
     */
    private boolean endCallIfBlocked (String phoneNumber) {
        AudioManager mobilemode = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
        int RingMode = mobilemode.getRingerMode();
        try {

            // Silencing first keeps the phone quiet while the call is being ended; the original
            // mode stays in RingMode for the finally block.
            if(RingMode != mobilemode.RINGER_MODE_SILENT) {
                mobilemode.setRingerMode(mobilemode.RINGER_MODE_SILENT);
            }

            // this will cancel the call
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // getITelephony is reached by reflection. If the lookup or endCall throws, the call
            // counts as not ended; the ringer is restored either way.
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            ITelephony telephonyService = (ITelephony) m.invoke(tm);

            telephonyService.endCall();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            //Restore the ringer mode after the call

            if (RingMode != mobilemode.RINGER_MODE_SILENT) {
                mobilemode.setRingerMode(RingMode);
            }
        }

    }

    public void sendNotification(String incomingNumber) {
        // A number with no matching contact gets an empty name back, and the raw number is shown
        // instead.
        String ContactDetails = getContactDisplayNameByNumber(incomingNumber);
        if (ContactDetails == "") {
            ContactDetails = incomingNumber;
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcherdnd_web)
                        .setContentTitle("Mind Free Call Control")
                        .setContentText("Call Blocked From: " + ContactDetails)
                        .setAutoCancel(true)
                        .setShowWhen(true)
                        .setWhen(System.currentTimeMillis());

        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The current time in milliseconds, narrowed to int, serves as both the notification id
        // and the PendingIntent request code, so each blocked call gets its own notification and
        // its own dial intent.
        int NotifyID = (int) Calendar.getInstance().getTimeInMillis();

        // Tapping the notification opens the dialer with the blocked number
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + incomingNumber));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NotifyID, intent, 0);
        mBuilder.setContentIntent(pendingIntent);
        mgr.notify(NotifyID, mBuilder.build());
    }

    //Method to lookup name from Phone number
    public String getContactDisplayNameByNumber(String number) {
        // The number is URL-encoded and appended to the phone lookup filter URI, and the contacts
        // provider matches it against stored numbers.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String name;

        ContentResolver contentResolver = context.getContentResolver();
        Cursor contactLookup = contentResolver.query(uri, new String[]{BaseColumns._ID,
                        ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

        try {
            // A null cursor or no match gives an empty string; when several contacts match, the
            // first row's name is used.
            if (contactLookup != null && contactLookup.getCount() > 0) {
                contactLookup.moveToNext();
                name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

            } else {
                name = "";
            }
        } finally {
            // The cursor is closed whether or not reading the name throws.
            if (contactLookup!= null){
                contactLookup.close();
            }
        }
        return name;
    }

}
