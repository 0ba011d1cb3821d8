/*
 * Drives the mail button end to end against a local GreenMail server. settings() writes the
 * account into tbl_mailsetting and seeds two scans. send() starts the main screen, taps the button
 * and polls until the result label leaves the sending text. Each test then reads the mails the
 * server got and what is left of tbl_scandata, while the settings test goes through
 * SettingActivity and checks that both of its save paths write the same table.
 */
package com.calrino.easyinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Jobs 9 and 10, against GreenMail on this machine at the ports the code names (stubs/hosts). */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailTest extends AppTest {
    /**
     * Both ports listen at once, SMTPS on 465 and plain SMTP on 587, the same two ports the
     * settings screen shows for gmail and microsoft.
     */
    @Rule
    public final GreenMailRule server = new GreenMailRule(new ServerSetup[]{
            new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS),
            new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)});

    private void settings(String type, String password) {
        // The account the server checks the login against; aRefusedLoginKeepsTheScans relies on
        // the pwd 'wrong' not matching secret.
        server.setUser("stock@example.com", "stock", "secret");
        // There is no WHERE clause, so every row of tbl_mailsetting gets this account and server
        // type.
        exec("UPDATE tbl_mailsetting SET sv_type = ?, user = 'stock', pwd = ?, from_addr = 'stock@example.com',"
                + " to_addr = 'office@example.com', from_name = 'Stock Taker'", type, password);
        // Two scans, so the mail body must hold two SCAN_DATA lines in insertion order.
        exec("INSERT INTO tbl_scandata(scandatetime, scandata, qty) VALUES ('2026/12/01 10:00:00', '4006381333931', 2)");
        exec("INSERT INTO tbl_scandata(scandatetime, scandata, qty) VALUES ('2026/12/01 10:05:00', '96385074', 1)");
    }

    /** Sends by the mail button and waits for the AsyncTask's result on the main looper. */
    private String send() throws InterruptedException {
        startMain();
        main.findViewById(R.id.fab).performClick();
        String sending = main.getString(R.string.action_sending);
        // Up to 200 rounds of 50 ms, about ten seconds; idling the main looper lets the send task
        // post its result, and on timeout the sending text is returned so the assertion fails on
        // it.
        for (int i = 0; i < 200 && sending.equals(text(main, R.id.txtResult)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text(main, R.id.txtResult);
    }

    @Test
    public void savedSettingsAreStoredAndComeBack() {
        startMain();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingActivity setting = open(main, SettingActivity.class);
        assertEquals("smtp.gmail.com:465", text(setting, R.id.textMailServer));
        assertEquals("account_name", text(setting, R.id.textUser));

        ((Spinner) setting.findViewById(R.id.Spinner01)).setSelection(1);
        // Idling runs the spinner's selection callback, which refills the server text for position
        // 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("smtp.live.com:587", text(setting, R.id.textMailServer));
        ((TextView) setting.findViewById(R.id.textUser)).setText("stock");
        ((TextView) setting.findViewById(R.id.textPwd)).setText("secret");
        ((TextView) setting.findViewById(R.id.textFrom)).setText("stock@example.com");
        ((TextView) setting.findViewById(R.id.textTo)).setText("office@example.com");
        ((TextView) setting.findViewById(R.id.textFromName)).setText("Stock Taker");
        // The button writes the fields and finishes the screen, so the query below sees the saved
        // row.
        setting.findViewById(R.id.upt).performClick();
        assertTrue(setting.isFinishing());
        assertEquals("microsoft|stock|secret|stock@example.com|office@example.com|Stock Taker\n",
                rows("SELECT sv_type, user, pwd, from_addr, to_addr, from_name FROM tbl_mailsetting"));

        shadowOf(main).clickMenuItem(R.id.action_settings);
        setting = open(main, SettingActivity.class);
        assertEquals(1, ((Spinner) setting.findViewById(R.id.Spinner01)).getSelectedItemPosition());
        assertEquals("office@example.com", text(setting, R.id.textTo));
        ((TextView) setting.findViewById(R.id.textTo)).setText("boss@example.com");
        // The Save menu item is the second save path and must store the edited address the same
        // way.
        shadowOf(setting).clickMenuItem(R.id.action_save);
        assertTrue(setting.isFinishing());
        assertEquals("boss@example.com\n", rows("SELECT to_addr FROM tbl_mailsetting"));
    }

    @Test
    public void sentScansArriveInOneMailAndLeaveTheTable() throws Exception {
        settings("gmail", "secret");
        String result = send();
        assertEquals(main.getString(R.string.action_sent), result);

        MimeMessage[] mails = server.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals(new InternetAddress("stock@example.com", "Stock Taker"), mails[0].getFrom()[0]);
        assertEquals("office@example.com", mails[0].getAllRecipients()[0].toString());
        assertEquals("INVENTORY_SCAN_DATA", mails[0].getSubject());
        // The body is a header line followed by one tagged line per scan, with fields in time,
        // code, quantity order; line ends are normalised and the text trimmed before comparing.
        assertEquals("INVENTORY_SCAN_DATA***\n"
                + "<SCAN_DATA_START>2026/12/01 10:00:00,4006381333931,2<SCAN_DATA_END>\n"
                + "<SCAN_DATA_START>2026/12/01 10:05:00,96385074,1<SCAN_DATA_END>",
                mails[0].getContent().toString().replace("\r\n", "\n").trim());
        // A successful send empties tbl_scandata.
        assertEquals("", rows("SELECT * FROM tbl_scandata"));
    }

    @Test
    public void aRefusedLoginKeepsTheScans() throws Exception {
        settings("yahoo", "wrong");
        String result = send();
        assertEquals(main.getString(R.string.action_sent_failed), result);
        assertEquals(0, server.getReceivedMessages().length);
        // After a refused login nothing arrives and both seeded rows stay, so a failed send loses
        // no scans.
        assertEquals("2\n", rows("SELECT COUNT(*) FROM tbl_scandata"));
    }

    @Test
    public void theMicrosoftSettingSendsOnPort587() throws Exception {
        // The microsoft type must go out over plain SMTP on 587 to reach the second server.
        settings("microsoft", "secret");
        String result = send();
        assertEquals(main.getString(R.string.action_sent), result);
        assertEquals(1, server.getReceivedMessages().length);
    }
}
