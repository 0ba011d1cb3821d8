/*
 * Starts the app through the manifest's launch intent on an empty database, then checks the rows
 * the first start seeds, the labels, the toast and the permission dialog. The second test deletes
 * the bartype row between starts to see what later starts fall back to.
 */
package com.calrino.easyinventory;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, as the README's start command runs it: the manifest's launcher, a new user. */
public class StartTest extends AppTest {
    @Test
    public void startCreatesTheDatabaseAndShowsTheMainScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.calrino.easyinventory");
        MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // A first start seeds one gmail mail row marked selected, bartype and barlength both 0, a
        // default master location and no scans.
        assertEquals("gmail|account_name|1\n", rows("SELECT sv_type, user, selected FROM tbl_mailsetting"));
        assertEquals("bartype|0\nbarlength|0\n", rows("SELECT keyname, intvalue FROM tbl_setting"));
        assertEquals("/storage/emulated/0/Download|master01.csv\n", rows("SELECT folder, file_name FROM tbl_master"));
        assertEquals("", rows("SELECT * FROM tbl_scandata"));

        assertEquals("JAN>0", ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(main, R.id.txtResult));
        assertEquals("Scan a JAN barcode(0)", text(main, R.id.textBarType));
        // With only the seeded master location, the label shows <---> rather than a path.
        assertEquals("<--->", text(main, R.id.textViewLen1));
        AlertDialog permissions = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.lbl_permission_title_all), ((TextView) permissions.findViewById(R.id.alertTitle)).getText().toString());
    }

    @Test
    public void aMissingBarTypeRowIsStoredAsTheQrTypeTheStartUses() {
        startMain();
        // The first start creates the database, so this delete removes the seeded row before the
        // next start reads it.
        exec("DELETE FROM tbl_setting WHERE keyname = 'bartype'");
        startMain();
        assertEquals(main.getString(R.string.msg_qr_scan), text(main, R.id.textBarType));
        // A third start still shows the QR prompt, so the fallback holds across starts.
        startMain();
        assertEquals(main.getString(R.string.msg_qr_scan), text(main, R.id.textBarType));
    }
}
