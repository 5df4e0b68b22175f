/*
 * Test doubles for the phone's telephony service and contacts, driven through static fields that
 * CallBlockingTest sets and reads. Runner changes class loading so the app and Telephony see an
 * ITelephony that declares endCall. Telephony's getITelephony() returns an endCall that counts
 * calls or refuses them. Contacts answers PhoneLookup queries from a map keyed by number.
 */
package com.briteto.mindfreecallblocking;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.HashMap;
import java.util.Map;

/** Test-side stand-ins for the phone's own parts: its telephony service and its contacts. */
public class Phone {

    /** Loads the app's ITelephony, which has endCall, in place of the SDK's, which has not. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Robolectric's sandbox loader does not load this class itself and leaves it to the
            // parent loader. The ITelephony declaring endCall is then the same type for
            // CallListner and for the lambda below.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass("com.android.internal.telephony.ITelephony").build();
        }
    }

    /** Hands in a telephony service that counts ended calls and notes the ringer mode then, or refuses. */
    @Implements(TelephonyManager.class)
    public static class Telephony extends ShadowTelephonyManager {
        /**
         * These counters are static so tests can read them without the service instance.
         * CallBlockingTest resets endedCalls and endCallRefused; ringerModeAtEnd is only
         * overwritten when a call is ended.
         */
        static int endedCalls;
        static int ringerModeAtEnd;
        static boolean endCallRefused;

        @Implementation
        protected static ITelephony getITelephony() {
            // endCallRefused is read when endCall runs, not when the service is fetched, so
            // setting it just before a ring takes effect.
            return () -> {
                if (endCallRefused) {
                    throw new SecurityException("endCall refused");
                }
                endedCalls++;
                ringerModeAtEnd = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).getRingerMode();
                return true;
            };
        }
    }

    /** Answers the PhoneLookup query with the names that a test gives for a number. */
    public static class Contacts extends ContentProvider {
        /**
         * Keys must equal the number exactly as it appears in the query URI's last segment. It is
         * static so a test can fill it before the provider is created.
         */
        static final Map<String, String[]> names = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // RowBuilder.add skips any column not in the projection. selection, args and order are
            // ignored. For "+15550101" this yields rows (0, "Ada") and (1, "Ada Work"); an unknown
            // number gives an empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String name : names.getOrDefault(uri.getLastPathSegment(), new String[0])) {
                cursor.newRow().add(BaseColumns._ID, cursor.getCount())
                        .add(ContactsContract.PhoneLookup.DISPLAY_NAME, name);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded. The members below do nothing, since
            // only query is used.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
