package com.evmerel.buletooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Plays the tracker's side of the Bluetooth link: MainActivity runs as the launcher starts it,
 * and the device's replies go into the socket that the app opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Tracker {
    static final String ADDRESS = "00:11:22:33:44:55";
    BluetoothAdapter adapter;
    BluetoothDevice device;
    BluetoothSocket link;
    ShadowBluetoothSocket socket;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() throws Exception {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Tracker");
        // Robolectric hands out one RFCOMM socket, the same one the app gets.
        link = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        socket = shadowOf(link);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void finish() {
        BluetoothChatService service = service();
        if (service != null) service.stop();
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    BluetoothChatService service() {
        return service(activity);
    }

    static BluetoothChatService service(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "mChatService");
    }

    /** Taps Connect and picks the device as ListDeviceActivity would. */
    void pick() {
        click(R.id.connect);
        Intent picked = new Intent().putExtra(MainActivity.DEVICE_NAME, "Tracker\n" + ADDRESS);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
    }

    /** Picks the device and waits until the link is up. */
    void connect() throws Exception {
        pick();
        await(() -> service().getState() == BluetoothChatService.STATE_CONNECTED && "Tracker".equals(text(R.id.tvTitle)));
        assertEquals("view,sta#", sent());
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            idle();
        }
    }

    /** What the app has written to the tracker since the last call. */
    String sent() throws Exception {
        idle();
        InputStream sink = socket.getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        int n = bytes.length == 0 ? 0 : sink.read(bytes);
        return new String(bytes, 0, n, StandardCharsets.US_ASCII);
    }

    void feed(String reply) throws Exception {
        OutputStream feeder = socket.getInputStreamFeeder();
        feeder.write(reply.getBytes(StandardCharsets.UTF_8));
        feeder.flush();
    }

    /** Sends one reply and returns the command that the app answers it with. */
    String reply(String reply) throws Exception {
        feed(reply);
        await(() -> pending() > 0);
        return sent();
    }

    int pending() {
        try {
            return socket.getOutputStreamSink().available();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The shown values, space-separated: a field's text, a spinner's choice, a check box as 1 or 0. */
    String values(int... ids) {
        StringJoiner values = new StringJoiner(" ");
        for (int id : ids) {
            View view = activity.findViewById(id);
            if (view instanceof CheckBox) values.add(((CheckBox) view).isChecked() ? "1" : "0");
            else if (view instanceof Spinner) values.add(String.valueOf(((Spinner) view).getSelectedItem()));
            else values.add(text(id));
        }
        return values.toString();
    }

    /** Types into a field, picks a spinner's entry or ticks a check box ("1"), as a user would. */
    void set(int id, String value) {
        View view = activity.findViewById(id);
        if (view instanceof CheckBox) ((CheckBox) view).setChecked(value.equals("1"));
        else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getCount(); i++) {
                if (value.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
            }
        } else ((TextView) view).setText(value);
        idleFor(100);
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getBackground()).getCreatedFromResId();
    }
}
