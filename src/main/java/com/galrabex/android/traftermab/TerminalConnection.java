package com.galrabex.android.traftermab;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Class TerminalConnection
 *
 * The Bluetooth serial (SPP) link to the controller. State changes, sent bytes, the connected
 * device's name and toasts go to the activity's Handler; received bytes go to the emulator view
 * and, while a task is busy, to SerialProtocol.
 *
 */
class TerminalConnection {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // states: 0 none, 2 connecting, 3 connected
    private int state;
    private final Handler handler;
    private final EmulatorView emulatorView;
    private BluetoothSocket socket;
    private OutputStream outputStream;
    private Thread connectThread, readerThread;

    TerminalConnection(Context context, Handler handler, EmulatorView emulatorView) {
        this.handler = handler;
        this.emulatorView = emulatorView;
    }

    synchronized int getState() {
        return state;
    }

    private synchronized void setState(int newState) {
        state = newState;
        handler.obtainMessage(1, newState, -1).sendToTarget();
    }

    /** Message what with a Bundle holding value under key. */
    private void sendString(int what, String key, String value) {
        Message msg = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /** Ends any link and goes to state 0. */
    synchronized void start() {
        endThreads();
        setState(0);
    }

    /** Connects to the device on its own thread; a link already up is kept. */
    synchronized void connect(final BluetoothDevice device) {
        if (state == 3) {
            return;
        }
        endThreads();
        setState(2);
        TransferState.waitForDevice = 1;
        connectThread = new Thread(new Runnable() {
            public void run() {
                BluetoothSocket newSocket = null;
                try {
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    newSocket.connect();
                    connected(newSocket, device);
                } catch (IOException e) {
                    closeQuietly(newSocket);
                    synchronized (TerminalConnection.this) {
                        if (connectThread == Thread.currentThread()) {
                            connectThread = null;
                            sendString(5, "toast", "Unable to connect device");
                            setState(0);
                        }
                    }
                } finally {
                    TransferState.waitForDevice = 0;
                }
            }
        });
        connectThread.start();
    }

    private synchronized void connected(BluetoothSocket newSocket, BluetoothDevice device) throws IOException {
        if (connectThread != Thread.currentThread()) {
            throw new IOException("connection cancelled");
        }
        connectThread = null;
        socket = newSocket;
        outputStream = newSocket.getOutputStream();
        final InputStream inputStream = newSocket.getInputStream();
        readerThread = new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    int bytes;
                    while ((bytes = inputStream.read(buffer)) > 0) {
                        emulatorView.receiveBytes(buffer, bytes);
                        if (TransferState.busy) {
                            SerialProtocol.receive(buffer, bytes);
                        }
                    }
                } catch (IOException e) {
                    // the link is lost, unless stop() ended this thread
                }
                synchronized (TerminalConnection.this) {
                    if (readerThread == Thread.currentThread()) {
                        readerThread = null;
                        sendString(5, "toast", "Device connection was lost");
                        setState(0);
                    }
                }
            }
        });
        readerThread.start();

        sendString(4, "device_name", device.getName());
        setState(3);
    }

    private void endThreads() {
        connectThread = null;
        if (readerThread != null) {
            readerThread.interrupt();
            readerThread = null;
        }
        disconnect();
    }

    /** Ends the threads and goes to state 0. */
    synchronized void stop() {
        endThreads();
        setState(0);
    }

    /** Closes the socket. */
    synchronized void disconnect() {
        closeQuietly(socket);
        socket = null;
        outputStream = null;
    }

    private static void closeQuietly(BluetoothSocket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the user's keys. While a task is sending, a key sends nothing and asks the task to
     * abort instead.
     */
    void write(byte[] buffer) {
        if (TransferState.sending) {
            TransferState.abortRequested = true;
            return;
        }
        writeBytes(buffer);
        handler.obtainMessage(3, buffer.length, -1, buffer).sendToTarget();
    }

    /** Sends the bytes as they are. */
    void writeBytes(byte[] buffer) {
        OutputStream out;
        synchronized (this) {
            out = outputStream;
        }
        if (out != null) {
            try {
                out.write(buffer);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Sends the text's bytes, the first len of them when len is above 0. */
    void sendText(String text, int len) {
        byte[] bytes = text.getBytes();
        if (len > 0 && len < bytes.length) {
            bytes = Arrays.copyOf(bytes, len);
        }
        writeBytes(bytes);
    }
}
