/*
 * STAND-IN, not the real thing: the traffic controller at the far end of the Bluetooth link is a
 * device, so it is not rebuilt here. This plain stand-in serves Robolectric's shadow Bluetooth
 * socket: what the app sends it hands to onReceive, which echoes it back as a controller's
 * command line does (a test may script other answers), and what it sends goes to the app from
 * one live thread. When the app closes the link it becomes connectable again, as a device is.
 */
package com.galrabex.android.traftermab;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothDevice;

public class ControllerStandIn extends Thread {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final BluetoothDevice device;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final LinkedBlockingQueue<byte[]> toApp = new LinkedBlockingQueue<>();
    private volatile boolean ended;

    /** A paired controller with this name and address, answering from now on. */
    public ControllerStandIn(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        setDaemon(true);
        start();
    }

    /** Everything the app has sent, one char a byte. */
    public synchronized String received() {
        return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** Sends text to the app, one byte a char. */
    public void send(String text) {
        send(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void send(byte[] data) {
        toApp.add(data);
    }

    /** Called with each piece the app sends: a controller's command line echoes it. */
    protected void onReceive(byte[] data) {
        send(data);
    }

    /** The device is switched off; its link is gone once this returns. */
    public void end() {
        ended = true;
        interrupt();
        try {
            join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        try {
            while (!ended) {
                serve(device.createRfcommSocketToServiceRecord(SPP_UUID));
                // the socket was closed: the next connection gets a new one
                ShadowBluetoothDevice.reset();
            }
        } catch (IOException | InterruptedException e) {
            // ended
        } finally {
            ShadowBluetoothDevice.reset();
        }
    }

    /** Serves one socket until the app closes it. */
    private void serve(BluetoothSocket socket) throws InterruptedException {
        while (!socket.isConnected()) {
            Thread.sleep(5);
        }
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        Thread reader = new Thread(() -> readFromApp(shadowOf(socket).getOutputStreamSink()));
        reader.setDaemon(true);
        reader.start();
        try {
            while (socket.isConnected()) {
                byte[] data = toApp.poll(5, TimeUnit.MILLISECONDS);
                if (data != null) {
                    try {
                        feeder.write(data);
                        feeder.flush();
                    } catch (IOException e) {
                        // the app's reader has gone: what it misses is lost, as on a real link
                    }
                }
            }
        } finally {
            reader.interrupt();
            toApp.clear();
        }
    }

    private void readFromApp(InputStream fromApp) {
        byte[] buffer = new byte[2048];
        while (!Thread.currentThread().isInterrupted()) {
            try {
                int n = fromApp.read(buffer);
                if (n < 0) {
                    return;
                }
                synchronized (this) {
                    received.write(buffer, 0, n);
                }
                byte[] data = new byte[n];
                System.arraycopy(buffer, 0, data, 0, n);
                onReceive(data);
            } catch (InterruptedIOException e) {
                return;
            } catch (IOException e) {
                // the app's writing thread has ended; the next write brings a new one
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ended) {
                    return;
                }
            }
        }
    }
}
