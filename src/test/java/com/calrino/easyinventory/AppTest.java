package com.calrino.easyinventory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Plays the host's and the devices' parts for the tests: sound, the scanner, the database. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> mainController;
    MainActivity main;

    @Before
    public void registerScanSound() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                "android.resource://com.calrino.easyinventory/" + R.raw.scan), new ShadowMediaPlayer.MediaInfo());
    }

    void startMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
    }

    /** Back on the main screen from the one it started. */
    void resumeMain() {
        mainController.pause().resume();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Creates and resumes the activity that from started last, which must be of class cls. */
    static <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The camera's part: SCAN, then the scanner's result intent; a null code is a cancelled scan. */
    void scan(String code, String format) {
        main.findViewById(R.id.btnscan).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        Intent result = new Intent();
        if (code != null) {
            result.putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", format);
        }
        shadowOf(main).receiveResult(request, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    /** Clicks, then runs what the click posted, as a dialog's buttons do. */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SQLiteDatabase db() {
        return new MyOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** The rows of a query, each as its columns joined with "|". */
    static String rows(String sql, String... args) {
        StringBuilder sb = new StringBuilder();
        try (SQLiteDatabase db = db(); Cursor cur = db.rawQuery(sql, args)) {
            while (cur.moveToNext()) {
                for (int i = 0; i < cur.getColumnCount(); i++) {
                    sb.append(i == 0 ? "" : "|").append(cur.getString(i));
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    static void exec(String sql, Object... args) {
        try (SQLiteDatabase db = db()) {
            db.execSQL(sql, args);
        }
    }
}
