/*
 * Tests launching. The launcher intent resolves to MainActivity, which opens on the status tab,
 * not connected, with its spinners filled and the service listening. With Bluetooth off, the
 * activity first asks to enable it and creates the service only once the request is granted. If
 * the request is refused, the activity finishes.
 */
package com.evmerel.buletooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
        // Pins how many entries the serial-rate and time-zone spinners are filled with.
        assertEquals(8, ((Spinner) activity.findViewById(R.id.com)).getCount());
        assertEquals(27, ((Spinner) activity.findViewById(R.id.time_zone)).getCount());
        assertEquals(BluetoothChatService.STATE_LISTEN, service().getState());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        shadowOf(adapter).setEnabled(false);
        ActivityController<MainActivity> asking = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity off = asking.get();
        Intent request = shadowOf(off).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // No service exists while the enable request is pending.
        assertNull(service(off));
        shadowOf(adapter).setEnabled(true);
        // Pausing before the result and resuming after it follows the life cycle of a returning
        // request; the service is listening only after the resume.
        asking.pause();
        shadowOf(off).receiveResult(request, Activity.RESULT_OK, null);
        asking.resume();
        assertEquals(BluetoothChatService.STATE_LISTEN, service(off).getState());
        // Ends the first activity before a second one is built with Bluetooth off again.
        asking.pause().stop().destroy();

        shadowOf(adapter).setEnabled(false);
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Refusing the enable request finishes the activity.
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());
    }
}
