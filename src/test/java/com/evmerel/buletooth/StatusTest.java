/*
 * Tests the status tab's parsing of a status reply and its polling. A reply holds "$"-tagged
 * records of comma-separated fields, one per line, and ends with "#". The test feeds it through
 * the socket and compares the shown values exactly. The poll "view,sta#" is sent about every five
 * seconds, but only while the status tab is shown.
 */
package com.evmerel.buletooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Test;

public class StatusTest extends Tracker {
    /**
     * The $00 date reads as yy mm dd hh mm ss, so 161226134502 shows as "16/12/26 13:45:02". The
     * uptime 90061 s is 25 h (90061 / 3600), 1 min (61 / 60) and 1 s, shown as "25:01:01", with
     * the hours not wrapped at 24.
     */
    static final String STATUS = "$00,x,161226134502,90061\r\n$01,ID7,x,FW1.2,x,1,0,0\r\n$02,12.1,4.0,3.7,35,28\r\n"
            + "$10,x,356789,x,Viettel,1234,5678,21.02,105.85\r\n$11,25,x,1,0,1,0,1,1\r\n"
            + "$41,0,5,6,7,1,10,11,12,4,20,21,22\r\n$42,100,4095,0,200\r\n$43,0,1,0,0\r\n$44,5,5000,6,7\r\n$45,1\r\n#";

    @Test
    public void statusReplyFillsTheStatusTab() throws Exception {
        connect();
        feed(STATUS);
        await(() -> !text(R.id.dt).isEmpty());
        assertEquals("16/12/26 13:45:02", text(R.id.dt));
        assertEquals("25:01:01", text(R.id.ut));
        assertEquals("ID7 FW1.2 12.1 4.0 3.7 35 28", values(R.id.id, R.id.fw, R.id.main, R.id.bkp, R.id.batt, R.id.Int, R.id.ext));
        assertEquals("356789 Viettel 1234 5678 21.02 105.85 25 SPP", values(R.id.im, R.id.nn, R.id.lac, R.id.ci, R.id.lat, R.id.lng, R.id.sn, R.id.spp));
        int[] icons = {R.id.hse, R.id.lse, R.id.mm, R.id.gprs, R.id.att, R.id.tcp, R.id.serv, R.id.bt, R.id.po};
        int[] expected = {R.drawable.true_icon, R.drawable.false_icon, R.drawable.false_icon, R.drawable.true_icon, R.drawable.false_icon,
                R.drawable.true_icon, R.drawable.false_icon, R.drawable.true_icon, R.drawable.true_icon};
        // The assertion message names the icon's index, since nine icons are checked in one loop.
        for (int i = 0; i < icons.length; i++) assertEquals("icon " + i, expected[i], icon(icons[i]));
        // The expected strings fix the parser's output exactly, including "?" where it shows no
        // value for a field.
        assertEquals("0 ? ? ? 1 10 ? ? 4 20 21 22 ? ? ? ?", values(R.id.flg1, R.id.val1, R.id.pw1, R.id.pc1, R.id.flg2, R.id.val2, R.id.pw2,
                R.id.pc2, R.id.flg3, R.id.val3, R.id.pw3, R.id.pc3, R.id.flg4, R.id.val4, R.id.pw4, R.id.pc4));
        assertEquals("100 ? 0 200 0 ? 0 0 5 ? 6 7", values(R.id.ai1, R.id.ai2, R.id.ai3, R.id.ai4, R.id.do1, R.id.do2, R.id.do3, R.id.do4,
                R.id.ao1, R.id.ao2, R.id.ao3, R.id.ao4));
    }

    @Test
    public void shortDateRecordShowsUnderscores() throws Exception {
        connect();
        // A date cut short after year and month shows underscores for the missing parts, and the
        // uptime stays empty.
        feed("$00,x,1612");
        await(() -> !text(R.id.dt).isEmpty());
        assertEquals("16/12/_ _:_:_", text(R.id.dt));
        assertEquals("", text(R.id.ut));
    }

    @Test
    public void pollsEveryFiveSecondsOnlyOnStatusTab() throws Exception {
        connect();
        feed(STATUS);
        await(() -> !text(R.id.dt).isEmpty());
        // The poll waits while a reply is being shown: 1.5 s after it, on the looper's clock.
        idleFor(2000);
        // Measured on the wall clock: the next poll comes more than 3 s after the reply was shown.
        long start = System.currentTimeMillis();
        await(() -> pending() > 0);
        assertEquals("view,sta#", sent());
        assertTrue(System.currentTimeMillis() - start > 3000);

        click(R.id.set);
        assertEquals("view,0#", sent());
        EditText ip = activity.findViewById(R.id.ip);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(ip, 0);
        // On the settings tab, 5.5 s pass with no poll written.
        Thread.sleep(5500);
        assertEquals("", sent());

        // Back on the status tab, the keyboard is hidden, a poll is sent at once, and polling goes
        // on.
        click(R.id.st);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals("view,sta#", sent());
        await(() -> pending() > 0);
        assertEquals("view,sta#", sent());
    }
}
