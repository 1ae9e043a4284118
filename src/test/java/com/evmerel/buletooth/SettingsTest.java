/*
 * Tests the settings tab's command chains. After "view,0#", each reply from the tracker makes the
 * app send the next command, which reply() returns. The first read walks every section in turn,
 * from the server through the I/O LEDs, and fills the fields. Later read and write buttons cover
 * one group of sections each. A write's OK or ERROR sets that section's icon, but either way the
 * chain goes on to the next command.
 */
package com.evmerel.buletooth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest extends Tracker {
    /**
     * Connects, opens the tab and checks its opening command, then moves the looper clock on 100
     * ms before any reply is fed.
     */
    void openSettings() throws Exception {
        connect();
        click(R.id.set);
        assertEquals("view,0#", sent());
        idleFor(100);
    }

    @Test
    public void firstReadRunsTheWholeChainAndLaterReadsOneSection() throws Exception {
        openSettings();
        // Each pair is a reply and the command the app is expected to answer it with, for example
        // "VIEW,OK#" answered by "SERVER#".
        String[][] chain = {{"VIEW,OK#", "SERVER#"}, {"SERVER,tracker.example,5000#", "COMIPR#"}, {"COMIPR,115200#", "RTCSYNC#"},
                {"RTCSYNC,12,+07:00,30#", "AREBOOT#"}, {"AREBOOT,0#", "HOSTPHONE#"}, {"HOSTPHONE,0901,0902#", "DIMOD#"},
                {"DIMOD,1,2,3,4#", "PLSCCL#"}, {"PLSCCL,1,2,3,4,5,6,7,8#", "AISEL#"}, {"AISEL,1,0,0,1#", "DAOSEL#"},
                {"DAOSEL,0,1,1,0#", "IOSTORE#"}, {"IOSTORE,1,0#", "IOLED#"}};
        // The reply text doubles as the assertion message, so a failure names the step.
        for (String[] step : chain) assertEquals(step[0], step[1], reply(step[0]));
        // The last reply gets no answering command, so the test waits on the LED icon instead.
        feed("IOLED,1,2,5#");
        await(() -> icon(R.id.led_imv) == R.drawable.true_icon);
        assertEquals("tracker.example 5000 115200", values(R.id.ip, R.id.port, R.id.com));
        // AREBOOT 0 shows as "Off"; HOSTPHONE gave only two numbers, so num3 is empty and leaves a
        // trailing space.
        assertEquals("12 +07:00 30 Off 0901 0902 ", values(R.id.time, R.id.time_zone, R.id.rtc, R.id.auto, R.id.num1, R.id.num2, R.id.num3));
        // The eight PLSCCL values alternate min and max per channel: 1,2 | 3,4 | 5,6 | 7,8 gives
        // minimums 1 3 5 7 and maximums 2 4 6 8.
        assertEquals("1 2 3 4 1 3 5 7 2 4 6 8", values(R.id.di1, R.id.di2, R.id.di3, R.id.di4,
                R.id.min1, R.id.min2, R.id.min3, R.id.min4, R.id.max1, R.id.max2, R.id.max3, R.id.max4));
        assertEquals("1 0 0 1 0 1 1 0 1 0 1 2 5", values(R.id.ais1, R.id.ais2, R.id.ais3, R.id.ais4,
                R.id.dos1, R.id.dos2, R.id.dos3, R.id.dos4, R.id.io1, R.id.io2, R.id.led1, R.id.led2, R.id.led3));
        for (int id : new int[]{R.id.sev_imv, R.id.com_imv, R.id.time_imv, R.id.auto_imv, R.id.num_imv, R.id.di_imv,
                R.id.pule_imv, R.id.ais_imv, R.id.do_imv, R.id.io_imv}) {
            assertEquals(R.drawable.true_icon, icon(id));
        }

        // After the first full read, this button reads one group only: SERVER, then COMIPR, and
        // nothing after it.
        click(R.id.read);
        assertEquals("SERVER#", sent());
        assertEquals("COMIPR#", reply("SERVER,other.example,6000#"));
        feed("COMIPR,9600#");
        await(() -> values(R.id.com).equals("9600"));
        assertEquals("", sent());
    }

    @Test
    public void serverWriteSendsServerThenComipr() throws Exception {
        openSettings();
        set(R.id.ip, "tracker.example");
        set(R.id.port, "5000");
        set(R.id.com, "19200");
        click(R.id.write);
        assertEquals("SERVER,tracker.example,5000#", sent());
        assertEquals("COMIPR,19200#", reply("SERVER,OK#"));
        assertEquals(R.drawable.true_icon, icon(R.id.sev_imv));
        click(R.id.write);
        sent();
        // ERROR still leads on to COMIPR, but it turns the server icon to the cross.
        assertEquals("COMIPR,19200#", reply("SERVER,ERROR#"));
        assertEquals(R.drawable.false_icon, icon(R.id.sev_imv));
        feed("COMIPR,ERROR#");
        await(() -> icon(R.id.com_imv) == R.drawable.false_icon);
    }

    @Test
    public void utilitiesWriteSendsRtcsyncArebootHostphone() throws Exception {
        openSettings();
        set(R.id.time, "24");
        set(R.id.time_zone, "+07:00");
        set(R.id.rtc, "15");
        set(R.id.auto, "Time Table");
        set(R.id.hh, "05");
        set(R.id.spmm, "30");
        set(R.id.su, "1");
        set(R.id.sa, "1");
        // Gives each number field a distinct value derived from its id; the expected HOSTPHONE
        // line is built from what the fields show.
        for (int id : new int[]{R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5}) set(id, "09" + id % 10);
        click(R.id.write2);
        assertEquals("RTCSYNC,24,+07:00,15#", sent());
        // "Time Table" is sent as mode 2 with HH:MM and seven day flags from su to sa; with su and
        // sa ticked, that is 1,0,0,0,0,0,1. "Count" below sends mode 1 with the time only, and
        // "Off" sends 0 alone.
        assertEquals("AREBOOT,2,05:30,1,0,0,0,0,0,1#", reply("RTCSYNC,OK#"));
        assertEquals("HOSTPHONE," + values(R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5).replace(' ', ',') + "#",
                reply("AREBOOT,OK#"));
        feed("HOSTPHONE,OK#");
        await(() -> icon(R.id.num_imv) == R.drawable.true_icon);
        assertEquals(R.drawable.true_icon, icon(R.id.time_imv));

        set(R.id.auto, "Count");
        click(R.id.write2);
        sent();
        assertEquals("AREBOOT,1,05:30#", reply("RTCSYNC,ERROR#"));
        assertEquals(R.drawable.false_icon, icon(R.id.time_imv));
        set(R.id.auto, "Off");
        click(R.id.write2);
        sent();
        assertEquals("AREBOOT,0#", reply("RTCSYNC,OK#"));
    }

    @Test
    public void ioWriteSendsTheWholeIoChain() throws Exception {
        openSettings();
        // Fields not set here keep their shown values, which are 0: ais2, ais3, dos3, dos4 and
        // io2, giving AISEL 1,0,0,1, DAOSEL 1,1,0,0 and IOSTORE 1,0.
        int[] ids = {R.id.di1, R.id.di2, R.id.di3, R.id.di4, R.id.min1, R.id.max1, R.id.min2, R.id.max2, R.id.min3, R.id.max3,
                R.id.min4, R.id.max4, R.id.ais1, R.id.ais4, R.id.dos1, R.id.dos2, R.id.io1, R.id.led1, R.id.led2, R.id.led3};
        String[] given = {"1", "2", "3", "4", "10", "11", "20", "21", "30", "31", "40", "41", "1", "1", "1", "1", "1", "1", "2", "3"};
        for (int i = 0; i < ids.length; i++) set(ids[i], given[i]);
        click(R.id.write3);
        assertEquals("DIMOD,1,2,3,4#", sent());
        assertEquals("PLSCCL,10,11,20,21,30,31,40,41#", reply("DIMOD,OK#"));
        assertEquals("AISEL,1,0,0,1#", reply("PLSCCL,OK#"));
        // An AISEL error does not stop the chain; it only marks the AISEL icon false, as checked
        // below.
        assertEquals("DAOSEL,1,1,0,0#", reply("AISEL,ERROR#"));
        assertEquals("IOSTORE,1,0#", reply("DAOSEL,OK#"));
        assertEquals("IOLED,1,2,3#", reply("IOSTORE,OK#"));
        feed("IOLED,OK#");
        await(() -> icon(R.id.led_imv) == R.drawable.true_icon);
        assertEquals(R.drawable.false_icon, icon(R.id.ais_imv));
        assertEquals(R.drawable.true_icon, icon(R.id.pule_imv));
    }

    @Test
    public void arebootReadSetsMinuteAndAllSevenDays() throws Exception {
        openSettings();
        click(R.id.read2);
        assertEquals("RTCSYNC#", sent());
        assertEquals("AREBOOT#", reply("RTCSYNC,6,00:00,1#"));
        // AREBOOT mode 1 sets "Count" and the minute from "05:30"; mode 2 in the second read also
        // sets the hour and all seven day boxes.
        assertEquals("HOSTPHONE#", reply("AREBOOT,1,05:30#"));
        assertEquals("Count 30", values(R.id.auto, R.id.spmm));
        idleFor(100);
        click(R.id.read2);
        sent();
        assertEquals("AREBOOT#", reply("RTCSYNC,6,00:00,1#"));
        assertEquals("HOSTPHONE#", reply("AREBOOT,2,07:45,1,0,0,0,0,0,1#"));
        assertEquals("Time Table 07 45 1 0 0 0 0 0 1", values(R.id.auto, R.id.hh, R.id.spmm,
                R.id.su, R.id.mo, R.id.tu, R.id.we, R.id.th, R.id.fr, R.id.sa));
    }
}
