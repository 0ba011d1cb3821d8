/*
 * Walks each screen the main menu opens, plus the permission dialogs and quit, against a main
 * activity started fresh in each test. Each menu click is followed by open(), which checks the
 * started class and builds that activity from the same intent. Assertions then read both its views
 * and the rows it wrote to tbl_setting, tbl_master or tbl_scandata. Dialog buttons go through
 * click() because their handlers run only once the main looper is idled.
 */
package com.calrino.easyinventory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

/** Jobs 2, 7, 8, 11, 12, 13 and 14: the screens the main menu opens, the permissions, quit. */
public class ScreensTest extends AppTest {
    /**
     * Order matters: the permission request must carry exactly these three, in this order, for
     * assertArrayEquals to pass.
     */
    private static final String[] ALL = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.INTERNET};

    /**
     * Takes the support-library dialog the main screen shows, unlike the framework AlertDialog the
     * scan list uses.
     */
    private static void clickPositive(android.support.v7.app.AlertDialog dialog) {
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static String title(android.support.v7.app.AlertDialog dialog) {
        // Reads the title view by id because the support dialog offers no getter for its title.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void missingPermissionsAreAskedForAndADenialWithRationaleShowsTheRetryDialog() {
        startMain();
        // With no permissions granted, starting the main screen leaves the all-permissions dialog
        // as the latest one.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.lbl_permission_title_all), title(dialog));
        clickPositive(dialog);
        assertArrayEquals(ALL, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // With a rationale reported for CAMERA, a second check and then a denial must end on the
        // retry dialog titled msg_permission_error2.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        main.checkPermission2();
        clickPositive((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The result is handed to the activity directly, with one denied entry, because the shadow
        // only records the request and never answers it.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.msg_permission_error2),
                title((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void grantedPermissionsAreNotAskedFor() {
        // Granting all three before the start means the check finds nothing missing and shows no
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
        startMain();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theSavedBarTypeDrivesTheLabelAndTheScanner() {
        startMain();
        shadowOf(main).clickMenuItem(R.id.action_bartype);
        BartypeActivity bartype = open(main, BartypeActivity.class);
        Spinner spinner = bartype.findViewById(R.id.Spinner01);
        View length = bartype.findViewById(R.id.layLength);
        // A new install starts at position 0, the JAN type, with the length row visible so a
        // required code length can be entered.
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals(View.VISIBLE, length.getVisibility());

        ((TextView) bartype.findViewById(R.id.txtLength)).setText("13");
        bartype.findViewById(R.id.upt).performClick();
        assertEquals("13", rows("SELECT intvalue FROM tbl_setting WHERE keyname = 'barlength'").trim());
        ((TextView) bartype.findViewById(R.id.txtLength)).setText("");
        // An empty length field is stored as 0, the same value the first start seeds for
        // barlength.
        bartype.findViewById(R.id.upt).performClick();
        assertEquals("0", rows("SELECT intvalue FROM tbl_setting WHERE keyname = 'barlength'").trim());

        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The QR type at position 1 hides the length row, as INVISIBLE, so the row keeps its
        // space.
        assertEquals(View.INVISIBLE, length.getVisibility());
        bartype.findViewById(R.id.upt).performClick();
        assertEquals("1", rows("SELECT intvalue FROM tbl_setting WHERE keyname = 'bartype'").trim());
        assertEquals(main.getString(R.string.lbl_qr_bar), text(bartype, R.id.textBartype));

        // Main reads bartype again on resume, so the prompt label and the scanner's format list
        // both switch to QR.
        resumeMain();
        assertEquals(main.getString(R.string.msg_qr_scan), text(main, R.id.textBarType));
        main.findViewById(R.id.btnscan).performClick();
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(new HashSet<>(IntentIntegrator.QR_CODE_TYPES),
                new HashSet<>(Arrays.asList(capture.getStringExtra("SCAN_FORMATS").split(","))));
        assertEquals(main.getString(R.string.msg_qr_scan), capture.getStringExtra("PROMPT_MESSAGE"));
    }

    @Test
    public void theScanListDeletesARowOnlyOnOk() {
        exec("INSERT INTO tbl_scandata(scandatetime, scandata, qty) VALUES ('2026/12/01 10:00:00', '4006381333931', 2)");
        exec("INSERT INTO tbl_scandata(scandatetime, scandata, qty) VALUES ('2026/12/01 10:05:00', '96385074', 1)");
        startMain();
        shadowOf(main).clickMenuItem(R.id.action_datalist);
        DataListActivity list = open(main, DataListActivity.class);
        // Each child of layout_top is one scan row: its first child holds the id-and-time line and
        // the code, and its second holds the delete button.
        ViewGroup rows = list.findViewById(R.id.layout_top);
        assertEquals(2, rows.getChildCount());
        ViewGroup left = (ViewGroup) ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
        ViewGroup idAndTime = (ViewGroup) left.getChildAt(0);
        assertEquals("0001", ((TextView) idAndTime.getChildAt(0)).getText().toString());
        // The id is zero-padded to four digits, and the line shows only the clock part of
        // scandatetime followed by the padded quantity.
        assertEquals("10:00:00 ,QTY =      2",
                ((TextView) ((ViewGroup) idAndTime.getChildAt(1)).getChildAt(0)).getText().toString());
        assertEquals("4006381333931", ((TextView) ((ViewGroup) left.getChildAt(1)).getChildAt(0)).getText().toString());

        deleteButton(rows, 0).performClick();
        // Cancel leaves both the view and the row.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(2, rows.getChildCount());

        deleteButton(rows, 0).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.ask_delete), shadowOf(confirm).getMessage().toString());
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, rows.getChildCount());
        // OK removes the row's view and its database row, leaving _id 2.
        assertEquals("2|96385074\n", rows("SELECT _id, scandata FROM tbl_scandata"));
    }

    private static View deleteButton(ViewGroup rows, int row) {
        // Goes to the row, then its second child, then that child's first child, matching the
        // layout checked above.
        return ((ViewGroup) ((ViewGroup) rows.getChildAt(row)).getChildAt(1)).getChildAt(0);
    }

    @Test
    public void aChosenCsvBecomesTheMasterFile() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File folder = new File(root, "Download");
        folder.mkdirs();
        File csv = new File(folder, "stock.csv");
        Files.write(csv.toPath(), "4006381333931,Eraser,12\n".getBytes());
        // Besides the CSV, a plain file, a .png and a dotted directory show which entries the file
        // list keeps.
        Files.write(new File(root, "notes").toPath(), "x".getBytes());
        Files.write(new File(root, "photo.png").toPath(), "x".getBytes());
        new File(root, "v1.2").mkdirs();
        startMain();

        shadowOf(main).clickMenuItem(R.id.action_master);
        ActivityController<ListFileActivity> topController =
                Robolectric.buildActivity(ListFileActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ListFileActivity top = topController.get();
        ListView list = top.getListView();
        // The root holds no .csv and shows 0; the Download folder, which holds stock.csv, shows 1.
        assertEquals("0", text(top, R.id.textViewCount));
        // Three of the root's four entries are listed, Download first and v1.2 last; the middle
        // one is a plain file, and tapping it only shows a toast.
        assertEquals(3, list.getCount());
        assertEquals("Download", list.getItemAtPosition(0));
        assertEquals("v1.2", list.getItemAtPosition(2));
        list.performItemClick(null, 1, 1);
        assertFalse(top.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("is not a directory"));

        list.performItemClick(null, 0, 0);
        // Tapping a folder starts a nested ListFileActivity for it rather than refreshing the same
        // list.
        ListFileActivity nested = open(top, ListFileActivity.class);
        assertEquals(folder.getPath(), text(nested, R.id.textViewFolder));
        assertEquals("1", text(nested, R.id.textViewCount));
        nested.getListView().performItemClick(null, 0, 0);
        // Choosing a CSV finishes the nested list, toasts msg_updated and stores both its folder
        // and its full path in tbl_master.
        assertTrue(nested.isFinishing());
        assertEquals(main.getString(R.string.msg_updated), ShadowToast.getTextOfLatestToast());
        assertEquals(folder.getPath() + "|" + csv.getPath() + "\n", rows("SELECT folder, file_name FROM tbl_master"));

        // Resuming the top list after a file was chosen makes it finish too, so the whole chooser
        // closes back to main.
        topController.pause().resume();
        assertTrue(top.isFinishing());
        resumeMain();
        // Main reads the new master on resume: the label shows the path, and a scan finds the name
        // column of the CSV.
        assertEquals(csv.getPath(), text(main, R.id.textViewLen1));
        scan("4006381333931", "EAN_13");
        assertEquals("Eraser", text(main, R.id.txtViewFind1));
    }

    @Test
    public void aCsvChosenAfterBackingOutOfAFolderIsStoredWithItsOwnFolder() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Download").mkdirs();
        File csv = new File(root, "top.csv");
        Files.write(csv.toPath(), "4006381333931,Eraser,12\n".getBytes());
        startMain();
        shadowOf(main).clickMenuItem(R.id.action_master);
        ListFileActivity top = open(main, ListFileActivity.class);
        top.getListView().performItemClick(null, 0, 0);
        open(top, ListFileActivity.class).onBackPressed();
        // After backing out of Download, the CSV at position 1 of the root list must be stored
        // with the root as its folder, not the folder last visited.
        top.getListView().performItemClick(null, 1, 1);
        assertEquals(root.getPath() + "|" + csv.getPath() + "\n", rows("SELECT folder, file_name FROM tbl_master"));
    }

    @Test
    public void theFileListBackButtonReturns() {
        startMain();
        shadowOf(main).clickMenuItem(R.id.action_master);
        ListFileActivity files = open(main, ListFileActivity.class);
        // The image back button finishes the list.
        files.findViewById(R.id.imageButtonBack).performClick();
        assertTrue(files.isFinishing());
    }

    @Test
    public void consentIsStoredByAgreeOnly() {
        startMain();
        shadowOf(main).clickMenuItem(R.id.action_policy);
        PolicyActivity policy = open(main, PolicyActivity.class);
        // Before any choice the result label reads the deny text.
        assertEquals(main.getString(R.string.lblDeny), text(policy, R.id.txvResult));
        policy.findViewById(R.id.btnDeny).performClick();
        assertTrue(policy.isFinishing());
        // Deny still writes a policy row, with 0, and finishes.
        assertEquals("0\n", rows("SELECT intvalue FROM tbl_setting WHERE keyname = 'policy'"));

        shadowOf(main).clickMenuItem(R.id.action_policy);
        policy = open(main, PolicyActivity.class);
        policy.findViewById(R.id.btnAgree).performClick();
        assertTrue(policy.isFinishing());
        // Agree toasts the agree text and stores 1, and the next visit reads it back into the
        // label.
        assertEquals(main.getString(R.string.lblAgree), ShadowToast.getTextOfLatestToast());
        assertEquals("1\n", rows("SELECT intvalue FROM tbl_setting WHERE keyname = 'policy'"));

        shadowOf(main).clickMenuItem(R.id.action_policy);
        assertEquals(main.getString(R.string.lblAgree), text(open(main, PolicyActivity.class), R.id.txvResult));
    }

    @Test
    public void appSettingOpensThisAppsDetails() {
        startMain();
        shadowOf(main).clickMenuItem(R.id.action_app_setting);
        Intent details = shadowOf(main).getNextStartedActivity();
        // The intent targets this package's details page through a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.calrino.easyinventory", details.getDataString());
    }

    @Test
    public void quitFinishesTheMainScreen() {
        startMain();
        // Quit finishes the main activity itself.
        shadowOf(main).clickMenuItem(R.id.action_quit);
        assertTrue(main.isFinishing());
    }
}
