package com.evmerel.buletooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends Tracker {
    @Test
    public void launcherOpensStatusTabWithServiceListening() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(shown(R.id.status_rl));
        assertFalse(shown(R.id.setting_rl));
        assertEquals("Not connected", text(R.id.tvTitle));
        assertTrue(shown(R.id.connect));
        assertFalse(shown(R.id.disconnect));
        assertEquals(8, ((Spinner) activity.findViewById(R.id.com)).getCount());
        assertEquals(27, ((Spinner) activity.findViewById(R.id.time_zone)).getCount());
        assertEquals(1, service().getState());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        shadowOf(adapter).setEnabled(false);
        MainActivity off = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(off).getNextStartedActivityForResult().intent.getAction());
        assertNull(service(off));
    }
}
