/*
 * Shows and toggles the call-blocking flag that CallListner reads. On creation it opens the shared
 * database, creates and seeds the single-row table if needed, reads the flag and picks the image
 * and background that match it. Touching an opaque pixel of the image flips the flag in memory,
 * swaps the visuals and writes the new value to row id 1, so the next ringing call sees the
 * change. A separate button shows or hides a settings popup, and the field key tracks which state
 * it is in.
 */
package com.briteto.mindfreecallblocking;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class MainActivity extends Activity {
    /**
     * Opened in onCreate and closed in onDestroy; the touch handler writes through it in between.
     */
    public SQLiteDatabase myDB = null;
    public String TableName = "callsBlockedOrNot1";
    private Cursor c;
    private int callBlockValue;
    private int blockedOrNotColumn;
    private ImageView callBlockImageSwitcher;
    public RelativeLayout relativeLayout;
    /**
     * 0 means the popup is hidden, 1 means it is shown; the button's click handler flips it.
     */
    int key = 0;

    @Override
    public void onDestroy(){
        myDB.close();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Same database file and table name as CallListner, so both sides read and write the same
        // flag row.
        myDB = openOrCreateDatabase("callBlockingDB1", MODE_PRIVATE, null);

        myDB.execSQL("CREATE TABLE IF NOT EXISTS " + TableName + " (id INT(1), blockedOrNot INT(1));");
        c = myDB.rawQuery("SELECT * FROM " + TableName, null);
        // An empty table gets a row with id 1 and flag 0: blocking starts off, and the later
        // UPDATE statements target id 1.
        if (c.getCount() == 0) {
            myDB.execSQL("INSERT INTO " + TableName + "(id, blockedOrNot) VALUES (1,0);");
            c.close();
            c = myDB.rawQuery("SELECT * FROM " + TableName, null);
        }
        c.moveToFirst();
        blockedOrNotColumn = c.getColumnIndex("blockedOrNot");
        callBlockValue = c.getInt(blockedOrNotColumn);
        c.close();

        Log.i("callBlockValue = ", "" + callBlockValue);

        // The database work runs before super.onCreate; setContentView has to come before the
        // findViewById calls below, or they would find no views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BitmapFactory.decodeResource(getResources(), R.drawable.triangle_two);
        callBlockImageSwitcher = (ImageView) findViewById(R.id.callBlock);
        // With the drawing cache on, the touch handler can copy the rendered image and read the
        // pixel under the finger.
        callBlockImageSwitcher.setDrawingCacheEnabled(true);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

        // A flag of 1 shows triangle_two on background_one; any other value shows triangle_one on
        // background_two, matching CallListner, where only 1 blocks calls.
        if (callBlockValue == 1) {
            callBlockImageSwitcher.setImageResource(R.drawable.triangle_two);
            relativeLayout.setBackgroundResource(R.drawable.background_one);
        } else {
            callBlockImageSwitcher.setImageResource(R.drawable.triangle_one);
            relativeLayout.setBackgroundResource(R.drawable.background_two);
        }

        final RelativeLayout popup=(RelativeLayout)findViewById(R.id.popup_window);
        // The popup starts hidden, in line with key starting at 0.
        popup.setVisibility(View.GONE);

        final Button btn = (Button) findViewById(R.id.handle);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First tap: key goes from 0 to 1, the popup appears and the icon is inverted; the
                // next tap sets key back to 0 and hides the popup.
                if(key == 0)
                {
                    key = 1;
                    popup.setVisibility(View.VISIBLE);
                    btn.setBackgroundResource(R.drawable.settings_symbol_inverted);
                } else if(key == 1)
                {
                    key = 0;
                    popup.setVisibility(View.GONE);
                    btn.setBackgroundResource(R.drawable.settings_symbol);
                }
            }
        });

        callBlockImageSwitcher.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean eventConsumed = true;
                final int eventPadTouch = event.getAction();
                // Only ACTION_DOWN is consumed; every other action returns false.
                switch (eventPadTouch) {
                    case MotionEvent.ACTION_DOWN: {

                        // The copy is taken from the view's cached drawing, so touch coordinates
                        // relative to the view index straight into it.
                        Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
                        int color = 0;
                        try {
                            // getPixel throws for coordinates outside the bitmap, for example an x
                            // of -3; color then stays 0 and the touch is ignored like a
                            // transparent pixel.
                            color = bmp.getPixel((int) event.getX(), (int) event.getY());
                        } catch (Exception e) {
                            //When the touch is registered outside of the view;
                        }

                        // Only toggle when a non-transparent pixel of the image was touched
                        if (color != 0) {
                         // Example: a flag of 0 becomes 1, the blocking visuals are shown, and
                         // blockedOrNot=1 is stored for CallListner to read.
                         if (callBlockValue == 0) {
                            callBlockValue = 1;
                            callBlockImageSwitcher.setImageResource(R.drawable.triangle_two);
                            relativeLayout.setBackgroundResource(R.drawable.background_one);
                            myDB.execSQL("UPDATE " + TableName + " SET blockedOrNot=1 WHERE id=1;");

                        } else {
                            callBlockValue = 0;
                            callBlockImageSwitcher.setImageResource(R.drawable.triangle_one);
                            relativeLayout.setBackgroundResource(R.drawable.background_two);
                            myDB.execSQL("UPDATE " + TableName + " SET blockedOrNot=0 WHERE id=1;");
                            }
                        }
                    }
                    break;
                    default:
                        eventConsumed = false;
                        break;
                }
                return eventConsumed;
            }
        });
    }
}
