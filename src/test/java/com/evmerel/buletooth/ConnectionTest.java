/*
 * Tests the connection life cycle through MainActivity: picking a paired device, a refused
 * connect, a user disconnect, closing the screen, a command without a link, and a dropped link.
 * Each test drives the activity with clicks and activity results. It waits with await() for the
 * worker threads' messages to reach the main looper, then checks the title, the button visibility,
 * the latest toast, the service state and the bytes written to the shared socket.
 */
package com.evmerel.buletooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class ConnectionTest extends Tracker {
    @Test
    public void pickingAPairedDeviceConnectsToIt() throws Exception {
        // A second bonded device is added first, so the tracker is row 1; tapping it shows that
        // the returned row, not the first one, is the one connected.
        BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(other).setName("Other");
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        paired.add(other);
        paired.add(device);
        shadowOf(adapter).setBondedDevices(paired);

        click(R.id.connect);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ListDeviceActivity picker = Robolectric.buildActivity(ListDeviceActivity.class, request).setup().get();
        ListView list = picker.findViewById(R.id.devices);
        assertEquals(2, list.getCount());
        assertEquals("Other\n66:77:88:99:AA:BB", list.getItemAtPosition(0));
        list.performItemClick(null, 1, 1);
        assertTrue(picker.isFinishing());
        // Hands the picker's result back to MainActivity, as the system would when the picker
        // finishes.
        shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals("Please wait...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        await(() -> "Tracker".equals(text(R.id.tvTitle)));
        assertTrue(shown(R.id.disconnect));
        assertFalse(shown(R.id.connect));
        assertEquals("Connected to Tracker", ShadowToast.getTextOfLatestToast());
        // The first command after connecting is the status poll.
        assertEquals("view,sta#", sent());
    }

    @Test
    public void failedConnectionShowsToastAndNotConnected() throws Exception {
        // The socket's connect() is made to throw, so ConnectThread goes through
        // connectionFailed(), which posts the toast and calls start(); hence STATE_LISTEN.
        socket.setConnectException(new IOException("refused"));
        link.close();
        pick();
        await(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Not connected", text(R.id.tvTitle));
        assertTrue(shown(R.id.connect));
        assertEquals(BluetoothChatService.STATE_LISTEN, service().getState());
    }

    @Test
    public void disconnectClosesTheLinkQuietly() throws Exception {
        connect();
        click(R.id.disconnect);
        assertEquals("Not connected", text(R.id.tvTitle));
        assertTrue(shown(R.id.connect));
        assertFalse(shown(R.id.disconnect));
        assertEquals(BluetoothChatService.STATE_NONE, service().getState());
        // Gives the reader thread time to end after stop(). Because stop() already nulled its
        // field, connectionLost() returns early, and the latest toast is still the one from
        // connecting.
        Thread.sleep(200);
        idle();
        assertEquals("Connected to Tracker", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingTheScreenEndsTheLink() throws Exception {
        connect();
        controller.pause().stop().destroy();
        assertEquals(BluetoothChatService.STATE_NONE, service().getState());
    }

    @Test
    public void commandWithoutLinkWritesNothing() throws Exception {
        click(R.id.set);
        // Without a link, the command shows a toast and writes nothing.
        assertEquals("Bạn chưa kết nối đến thiết bị nào !", ShadowToast.getTextOfLatestToast());
        assertEquals("", sent());
    }

    @Test
    public void droppedLinkShowsToastAndNotConnected() throws Exception {
        connect();
        // Closing the feeder ends the app's input stream: read() returns -1, connectionLost()
        // posts the toast, and start() puts the service back in STATE_LISTEN.
        socket.getInputStreamFeeder().close();
        await(() -> "Device connection was lost".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Not connected", text(R.id.tvTitle));
        assertTrue(shown(R.id.connect));
        assertFalse(shown(R.id.disconnect));
        assertEquals(BluetoothChatService.STATE_LISTEN, service().getState());
    }
}
