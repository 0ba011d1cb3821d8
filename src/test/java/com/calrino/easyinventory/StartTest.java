package com.calrino.easyinventory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void start() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.calrino.easyinventory/" + R.raw.scan),
                new ShadowMediaPlayer.MediaInfo());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.calrino.easyinventory");
        MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("0", ((TextView) main.findViewById(R.id.txtResult)).getText().toString());
        assertEquals("Scan a JAN barcode(0)", ((TextView) main.findViewById(R.id.textBarType)).getText().toString());
        assertEquals("<--->", ((TextView) main.findViewById(R.id.textViewLen1)).getText().toString());
    }
}
