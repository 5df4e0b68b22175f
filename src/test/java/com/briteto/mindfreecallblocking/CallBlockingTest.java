/*
 * Robolectric tests that drive MainActivity, BlockCallReceiver and CallListner the way the phone
 * does, then check the results: the flag row in SQLite, the drawables on screen, the posted
 * notifications and the counters in Phone.Telephony. The helpers build on one another. launch()
 * makes the flag row. touchTriangle() flips it. ring() sends a phone-state broadcast and runs the
 * main looper so the receiver and listener act. rows() and notificationTexts() read back what they
 * left. Static fields in BlockCallReceiver and Phone are shared by every test, so newProcess()
 * resets them first.
 */
package com.briteto.mindfreecallblocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Both annotations are needed: the runner lets the app see an ITelephony with endCall, and the
 * shadow hands in the counting one.
 */
@RunWith(Phone.Runner.class)
@Config(shadows = Phone.Telephony.class)
public class CallBlockingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager telephony = app.getSystemService(TelephonyManager.class);

    /**
     * Static fields can outlive a single test in the same sandbox. Without this reset, a listener
     * or counter left by an earlier test would change the next test's results.
     */
    @Before
    public void newProcess() {
        BlockCallReceiver.listener = null;
        Phone.Telephony.endedCalls = 0;
        Phone.Telephony.endCallRefused = false;
        Phone.Contacts.names.clear();
    }

    /** Starts the activity that the manifest's launcher entry names. */
    private ActivityController<MainActivity> launch() {
        // Going through the launcher intent also checks that the manifest names MainActivity.
        // setup() then runs the activity through create, start, resume and visible.
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    /**
     * Lists every row as "id,blockedOrNot", so a single row with id 1 and flag 1 reads "1,1". The
     * query throws if nothing has created the table yet.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = app.openOrCreateDatabase("callBlockingDB1", 0, null);
        try (Cursor c = db.rawQuery("SELECT id, blockedOrNot FROM callsBlockedOrNot1", null)) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + "," + c.getInt(1));
            }
        }
        db.close();
        return rows;
    }

    private static int background(View view) {
        // Compares the resource id the background was inflated from, since the drawables
        // themselves have no useful equality.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static void assertShowsBlocking(MainActivity activity, boolean on) {
        // Blocking on shows triangle_two over background_one; blocking off shows triangle_one over
        // background_two.
        assertEquals(on ? R.drawable.triangle_two : R.drawable.triangle_one,
                shadowOf(((ImageView) activity.findViewById(R.id.callBlock)).getDrawable()).getCreatedFromResId());
        assertEquals(on ? R.drawable.background_one : R.drawable.background_two, background(activity.relativeLayout));
    }

    /** Touches the triangle at a coloured pixel (its middle) or a transparent one (a corner). */
    private static void touchTriangle(MainActivity activity, boolean colouredPixel) {
        // Coordinates are local to the view: (80, 60) lands on the shape and (5, 5) on a
        // transparent corner.
        float x = colouredPixel ? 80 : 5;
        float y = colouredPixel ? 60 : 5;
        // Only ACTION_DOWN is dispatched, with no ACTION_UP, so the tests expect the flag to flip
        // on the down event alone.
        activity.findViewById(R.id.callBlock).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private void turnBlockingOn() {
        // A fresh launch makes row "1,0", and one touch on a coloured pixel turns it into "1,1".
        touchTriangle(launch().get(), true);
        assertEquals(List.of("1,1"), rows());
    }

    /** A call rings from number, as the phone reports it: call state first, then the broadcast. */
    private void ring(String number) throws InterruptedException {
        // The state is set before the broadcast so the code handling it reads RINGING and this
        // number. Idling the looper runs the receiver and listener before ring() returns.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Going back to IDLE makes the next ring a fresh state change.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Two blocks in the same millisecond would share an id, and the second notification would
        // replace the first.
        Thread.sleep(2); // the notification id is the millisecond of the block
    }

    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // A null comparator sorts by natural order, so the result does not depend on posting
        // order. Digits sort before letters, so "…5550199" comes before "…Ada".
        texts.sort(null);
        return texts;
    }

    @Test
    public void launchMakesTheFlagRowAndShowsBlockingOff() {
        MainActivity activity = launch().get();

        assertShowsBlocking(activity, false);
        // Launching alone creates the row with the flag off.
        assertEquals(List.of("1,0"), rows());
    }

    @Test
    public void touchOnTheTriangleFlipsTheFlagAndItSurvivesARelaunch() {
        ActivityController<MainActivity> first = launch();

        // A touch on the transparent corner must leave both the picture and the row unchanged.
        touchTriangle(first.get(), false);
        assertShowsBlocking(first.get(), false);
        assertEquals(List.of("1,0"), rows());

        touchTriangle(first.get(), true);
        assertShowsBlocking(first.get(), true);
        assertEquals(List.of("1,1"), rows());

        // Destroying the first activity means the second one can only learn the flag from the
        // database.
        first.pause().stop().destroy();
        MainActivity second = launch().get();
        assertShowsBlocking(second, true);

        touchTriangle(second, true);
        assertShowsBlocking(second, false);
        assertEquals(List.of("1,0"), rows());
    }

    @Test
    public void handleShowsAndHidesThePopup() {
        MainActivity activity = launch().get();
        View handle = activity.findViewById(R.id.handle);
        View popup = activity.findViewById(R.id.popup_window);
        // The popup starts hidden. Each click on the handle toggles it and swaps the handle's
        // icon.
        assertEquals(View.GONE, popup.getVisibility());

        handle.performClick();
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(R.drawable.settings_symbol_inverted, background(handle));

        handle.performClick();
        assertEquals(View.GONE, popup.getVisibility());
        assertEquals(R.drawable.settings_symbol, background(handle));
    }

    @Test
    public void phoneStateBroadcastRegistersOneListener() {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        CallListner listener = BlockCallReceiver.listener;
        assertNotNull(listener);
        assertSame(listener, shadowOf(telephony).getListener());

        // A second broadcast must reuse the static listener rather than register another one.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(listener, BlockCallReceiver.listener);
        assertSame(listener, shadowOf(telephony).getListener());
    }

    @Test
    public void ringingCallIsSilencedEndedAndNotifiedWhenBlockingIsOn() throws InterruptedException {
        turnBlockingOn();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Vibrate is chosen so the test can tell the app's silencing apart from the mode it must
        // restore.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        ring("5550101");

        assertEquals(1, Phone.Telephony.endedCalls);
        // The shadow records the ringer mode at the moment endCall runs. That proves the phone was
        // silenced before the call ended and set back afterwards.
        assertEquals(AudioManager.RINGER_MODE_SILENT, Phone.Telephony.ringerModeAtEnd);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // Tapping the notification must open the dialer on the blocked number.
        Intent dial = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550101", dial.getDataString());

        ring("5550102");

        assertEquals(2, Phone.Telephony.endedCalls);
        assertEquals(List.of("Mind Free Call Control: Call Blocked From: 5550101",
                "Mind Free Call Control: Call Blocked From: 5550102"), notificationTexts());

        // endCall now throws SecurityException: the count stays at 2, the ringer mode is restored,
        // and no notification is added.
        Phone.Telephony.endCallRefused = true;
        ring("5550103");

        assertEquals(2, Phone.Telephony.endedCalls);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(2, notificationTexts().size());
    }

    @Test
    public void firstCallBeforeAnyLaunchRingsOnAndMakesTheFlagRow() throws InterruptedException {
        // No launch has created the row yet. The receiver makes it with the flag off and lets the
        // call ring.
        ring("5550101");

        assertEquals(0, Phone.Telephony.endedCalls);
        assertEquals(List.of(), notificationTexts());
        assertEquals(List.of("1,0"), rows());
    }

    @Test
    public void notificationNamesTheFirstMatchingContactElseTheNumber() throws InterruptedException {
        // Registers Phone.Contacts under the contacts authority, so the PhoneLookup query reaches
        // the names set just below.
        Robolectric.setupContentProvider(Phone.Contacts.class, ContactsContract.AUTHORITY);
        Phone.Contacts.names.put("+15550101", new String[] {"Ada", "Ada Work"});
        turnBlockingOn();

        // "+15550101" has two matches and the notification names the first, "Ada". "5550199" has
        // none, so the raw number is shown.
        ring("+15550101");
        ring("5550199");

        assertEquals(List.of("Mind Free Call Control: Call Blocked From: 5550199",
                "Mind Free Call Control: Call Blocked From: Ada"), notificationTexts());
    }
}
