/*
 * Exercises the scan path from the SCAN button through to the quantity screen and the database,
 * faking the camera with AppTest.scan. Each test reads labels and toasts, and uses open() to take
 * the next started activity, so a later null from getNextStartedActivity proves nothing more was
 * opened. Master data comes from a CSV file written to external storage and named in tbl_master,
 * or from a bundled asset read by CSVParser.
 */
package com.calrino.easyinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

/** Jobs 3 to 6: scan, master lookup, quantity entry, clear. */
public class ScanTest extends AppTest {

    @Test
    public void scanStartsThePortraitCaptureScreenWithTheJanFormatsAndPrompt() {
        startMain();
        main.findViewById(R.id.btnscan).performClick();
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivityPortrait.class.getName(), capture.getComponent().getClassName());
        // Compared as sets, since only the members of the comma-separated SCAN_FORMATS list
        // matter, not their order.
        assertEquals(new HashSet<>(IntentIntegrator.ONE_D_CODE_TYPES),
                new HashSet<>(Arrays.asList(capture.getStringExtra("SCAN_FORMATS").split(","))));
        assertEquals("Scan a JAN barcode", capture.getStringExtra("PROMPT_MESSAGE"));
    }

    @Test
    public void rightCheckDigitsOpenTheQuantityScreenAndWrongOnesDoNot() {
        startMain();
        String[][] good = {{"4006381333931", "EAN_13"}, {"96385074", "EAN_8"}, {"15400141288763", "ITF"}};
        for (String[] scan : good) {
            scan(scan[0], scan[1]);
            // open() consumes each started quantity screen, so the wrong-digit checks below start
            // from an empty queue.
            assertEquals(scan[0], text(open(main, QuantityActivity.class), R.id.lblBarcode));
        }

        scan("4006381333932", "EAN_13");
        // The label shows the check digit the code should have, 1, not the 2 that was scanned; the
        // EAN8 and ITF14 cases below follow the same rule.
        assertEquals("EAN13: C/D= 1", text(main, R.id.textViewLen1));
        assertNull(shadowOf(main).getNextStartedActivity());
        scan("96385075", "EAN_8");
        assertEquals("EAN8: C/D= 4", text(main, R.id.textViewLen1));
        assertNull(shadowOf(main).getNextStartedActivity());
        scan("15400141288769", "ITF");
        assertEquals("ITF14: C/D= 3", text(main, R.id.textViewLen1));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aCancelledScanToastsAndOpensNothing() {
        startMain();
        scan(null, null);
        assertEquals("Cancelled Scan", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aJanCodeOfAnotherLengthThanTheSetOneIsRefused() {
        // A barlength of 8 makes only 8-digit codes acceptable, so the 13-digit scan is toasted
        // away and the 8-digit one still opens the quantity screen.
        exec("INSERT INTO tbl_setting(keyname, intvalue) VALUES ('barlength', 8)");
        startMain();
        scan("4006381333931", "EAN_13");
        assertEquals(main.getString(R.string.msg_err_length), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        scan("96385074", "EAN_8");
        open(main, QuantityActivity.class);
    }

    @Test
    public void theMasterRowOfAScannedCodeShowsOnBothScreens() throws Exception {
        File csv = new File(Environment.getExternalStorageDirectory(), "master.csv");
        // Written in Shift_JIS, which the master reader must decode to match the names below; the
        // second row's third field keeps its leading space.
        Files.write(csv.toPath(), "4901234567894,鉛筆\n4006381333931,消しゴム, 12\n".getBytes(Charset.forName("Shift_JIS")));
        exec("UPDATE tbl_master SET file_name = ?", csv.getPath());
        startMain();
        assertEquals(csv.getPath(), text(main, R.id.textViewLen1));

        scan("4006381333931", "EAN_13");
        assertEquals("消しゴム", text(main, R.id.txtViewFind1));
        // The main screen shows the third field as stored, space included, while the quantity
        // screen shows it trimmed.
        assertEquals(" 12", text(main, R.id.txtViewFind2));
        assertEquals("12", text(open(main, QuantityActivity.class), R.id.txtFind2));

        scan("4901234567894", "EAN_13");
        assertEquals("鉛筆", text(main, R.id.txtViewFind1));
        // A row with only two fields leaves the third label empty on both screens.
        assertEquals("", text(main, R.id.txtViewFind2));
        assertEquals("", text(open(main, QuantityActivity.class), R.id.txtFind2));

        scan("96385074", "EAN_8");
        // A code absent from the master shows msg_err01 in the name label and leaves the third
        // field empty.
        assertEquals(main.getString(R.string.msg_err01), text(main, R.id.txtViewFind1));
        assertEquals("", text(main, R.id.txtViewFind2));
    }

    @Test
    public void anAssetCsvIsSearchedPastABlankLineAndAShortRow() {
        CSVParser.parse(RuntimeEnvironment.getApplication(), "items.csv", "4901234567894");
        // The first find log entry is the matched row with its fields joined by commas, and the
        // missing third field left empty.
        assertEquals("4901234567894,Pencil,", ShadowLog.getLogsForTag("find").get(0).msg);
    }

    @Test
    public void savingAQuantityStoresTheScanAndCountsIt() {
        startMain();
        scan("4006381333931", "EAN_13");
        QuantityActivity quantity = open(main, QuantityActivity.class);
        EditText qty = quantity.findViewById(R.id.txtQty);
        assertEquals("1", qty.getText().toString());
        // The default quantity of 1 comes fully selected, so typing replaces it.
        assertEquals(0, qty.getSelectionStart());
        assertEquals(1, qty.getSelectionEnd());
        assertEquals(main.getString(R.string.msg_input_qty), text(quantity, R.id.txtFind2));

        qty.setText("");
        quantity.findViewById(R.id.upt).performClick();
        // An empty quantity keeps the screen open and toasts the input prompt instead of saving.
        assertFalse(quantity.isFinishing());
        assertEquals(main.getString(R.string.msg_input_qty), ShadowToast.getTextOfLatestToast());

        qty.setText("5");
        quantity.findViewById(R.id.upt).performClick();
        assertTrue(quantity.isFinishing());
        String row = rows("SELECT _id, scandatetime, scandata, qty FROM tbl_scandata");
        // The first row gets _id 1 and a timestamp in yyyy/MM/dd HH:mm:ss form; passing row as the
        // message shows the actual text on failure.
        assertTrue(row, row.matches("1\\|\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\|4006381333931\\|5\n"));
        // txtResult is refreshed with the row count when the main screen resumes.
        resumeMain();
        assertEquals("1", text(main, R.id.txtResult));
    }

    @Test
    public void clearEmptiesTheScanAndShowsTheLabelAndCount() {
        // The pre-existing row shows that clearing resets only the screen, not the stored count.
        exec("INSERT INTO tbl_scandata(scandatetime, scandata, qty) VALUES ('2026/12/01 10:00:00', '1', 1)");
        startMain();
        scan("4006381333932", "EAN_13");
        main.findViewById(R.id.btnClear).performClick();
        assertEquals("", text(main, R.id.textViewScannedData1));
        assertEquals("LEN = 0", text(main, R.id.textViewLen1));
        assertEquals("Scan a JAN barcode(0)", text(main, R.id.textBarType));
        assertEquals("1", text(main, R.id.txtResult));
    }
}
