/*
 * Runs the Bluetooth RFCOMM link as a four-state machine with one worker thread per socket.
 * AcceptThread waits for an incoming link in STATE_LISTEN, and ConnectThread dials a picked device
 * in STATE_CONNECTING. Either one passes its socket to connected(), which starts ConnectedThread
 * and moves to STATE_CONNECTED. The state and the three thread fields are only read or changed
 * under the service's own lock, and the threads take that lock before acting, so a thread that
 * stop() or a newer call has replaced finds itself gone from its field and drops its socket. A
 * failed connect or a lost link posts a toast message and calls start(), which returns the service
 * to listening.
 */
package com.evmerel.buletooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth SPP link to the tracker. It listens for an incoming connection, connects to a
 * chosen device and, while connected, hands every read to the Handler as MESSAGE_READ. Each
 * socket is served by a thread of its own; the Handler gets MainActivity's message types.
 */
public class BluetoothChatService {
    /**
     * One UUID serves both the listening service record and the outgoing socket, so the app
     * accepts and dials the same service.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String NAME = "BluetoothChatService";

    /**
     * These are the values getState() reports; write() sends bytes only in STATE_CONNECTED.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Guarded by the service's lock, like the three thread fields above.
     */
    private int mState = STATE_NONE;

    /**
     * The default adapter is taken once here; the caller learns of names, toasts and reads only
     * through the handler.
     */
    public BluetoothChatService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Ends any connection in progress or in place and listens for an incoming one.
     */
    public synchronized void start() {
        cancelConnect();
        cancelConnected();
        mState = STATE_LISTEN;
        // A listener that is already running is kept, so calling start() while listening opens no
        // second server socket.
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
    }

    /**
     * The accept thread is left running; while the state is STATE_CONNECTING, it closes any socket
     * it accepts.
     */
    public synchronized void connect(BluetoothDevice device) {
        cancelConnect();
        cancelConnected();
        mState = STATE_CONNECTING;
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }

    /**
     * Both callers hold the lock here. mConnectThread is cleared without cancel(), so the socket
     * being handed over is not closed. cancelAccept() closes the server socket, which ends a
     * listener that is not the caller.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        mConnectThread = null;
        cancelConnected();
        cancelAccept();
        try {
            // Getting the streams can fail; the socket is then closed, a toast is posted and the
            // service listens again.
            mConnectedThread = new ConnectedThread(socket);
        } catch (IOException e) {
            close(socket);
            send(MainActivity.MESSAGE_TOAST, MainActivity.TOAST, "Unable to connect device");
            start();
            return;
        }
        // The state is set before the thread starts, so write() works as soon as the reader is
        // running.
        mState = STATE_CONNECTED;
        mConnectedThread.start();
        send(MainActivity.MESSAGE_DEVICE_NAME, MainActivity.DEVICE_NAME, device.getName());
    }

    /**
     * Ends every thread and closes every socket; no toast is sent.
     */
    public synchronized void stop() {
        cancelConnect();
        cancelConnected();
        cancelAccept();
        mState = STATE_NONE;
    }

    /**
     * The thread is looked up under the lock, but the write runs outside it, so a slow write does
     * not hold up start() or stop(). Outside STATE_CONNECTED, the bytes are dropped without
     * notice.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        // If the link was cancelled after the lookup, the write fails inside
        // ConnectedThread.write() and is swallowed there.
        r.write(out);
    }

    private synchronized void connectionFailed(ConnectThread thread) {
        // A connect that stop() or a newer connect() ended is not reported.
        if (mConnectThread != thread) return;
        mConnectThread = null;
        send(MainActivity.MESSAGE_TOAST, MainActivity.TOAST, "Unable to connect device");
        // The test for a refused connect expects STATE_LISTEN here, not STATE_NONE.
        start();
    }

    /**
     * start(), connect() and stop() null this field before closing the socket, so the read error
     * they cause reports no loss; only a drop the service didn't make shows the toast.
     */
    private synchronized void connectionLost(ConnectedThread thread) {
        if (mConnectedThread != thread) return;
        mConnectedThread = null;
        send(MainActivity.MESSAGE_TOAST, MainActivity.TOAST, "Device connection was lost");
        start();
    }

    /**
     * Wraps one string in a Bundle under the given key, for example the toast text under TOAST or
     * the device name under DEVICE_NAME.
     */
    private void send(int what, String key, String value) {
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * The three cancel helpers run only inside synchronized methods; nulling the field makes the
     * cancelled thread's identity checks fail.
     */
    private void cancelAccept() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    private void cancelConnect() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    private void cancelConnected() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Accepts null, and ignores a failed close.
     */
    private static void close(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }

    private class AcceptThread extends Thread {
        private BluetoothServerSocket mmServerSocket;

        AcceptThread() {
            try {
                mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
            } catch (IOException e) {
                // Listening is not possible now; run() ends at once.
            }
        }

        @Override
        public void run() {
            if (mmServerSocket == null) return;
            try {
                while (true) {
                    // Blocks until a peer connects, or until cancel() closes the server socket and
                    // accept() throws.
                    BluetoothSocket socket = mmServerSocket.accept();
                    synchronized (BluetoothChatService.this) {
                        // A socket is used only while this listener is current and the service is
                        // listening; otherwise it is closed and the loop accepts again.
                        if (mAcceptThread == this && mState == STATE_LISTEN) {
                            connected(socket, socket.getRemoteDevice());
                            return;
                        }
                        close(socket);
                    }
                }
            } catch (IOException e) {
                // Closed by cancel().
            }
        }

        void cancel() {
            close(mmServerSocket);
            interrupt();
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            try {
                mmSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                // run() reports the failure.
            }
        }

        @Override
        public void run() {
            try {
                // A missing socket goes through the same failure path as a refused connect.
                if (mmSocket == null) throw new IOException("No socket");
                mmSocket.connect();
            } catch (IOException e) {
                close(mmSocket);
                connectionFailed(this);
                return;
            }
            // The check and connected() share one lock, so stop() cannot come between them.
            synchronized (BluetoothChatService.this) {
                if (mConnectThread != this) {
                    close(mmSocket);
                    return;
                }
                connected(mmSocket, mmDevice);
            }
        }

        void cancel() {
            close(mmSocket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) throws IOException {
            mmSocket = socket;
            mmInStream = socket.getInputStream();
            mmOutStream = socket.getOutputStream();
        }

        @Override
        public void run() {
            // Each read returns up to 1024 bytes. A reply can arrive split over several reads, or
            // several replies can arrive in one read; for example, a 30-byte read posts arg1 = 30
            // and a 30-byte array. End of stream (-1) ends the loop.
            byte[] buffer = new byte[1024];
            try {
                int bytes;
                while ((bytes = mmInStream.read(buffer)) >= 0) {
                    // A copy per read, so that no later read overwrites what the Handler holds.
                    mHandler.obtainMessage(MainActivity.MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            } catch (IOException e) {
                // The link dropped, or cancel() closed it.
            }
            // Reached on end of stream as well as on an exception; connectionLost() decides
            // whether to report it.
            connectionLost(this);
        }

        void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                mmOutStream.flush();
            } catch (IOException e) {
                // A write to a dropped link fails here; the reading side reports the loss.
            }
        }

        /**
         * Closing the socket makes the blocked read in run() throw, which ends the thread.
         */
        void cancel() {
            close(mmSocket);
            interrupt();
        }
    }
}
