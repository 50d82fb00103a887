// Stand-in for a USB serial GPS receiver (a device that cannot be had here): reads its NMEA lines and
// sends it NMEA commands over the bulk endpoints of Android's USB host API. Under Robolectric a test
// attaches a device with ShadowUsbManager and feeds bytes with ShadowUsbDeviceConnection.writeIncomingData.
package net.evledex.ultinavi.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A serial port on the bulk endpoints of a USB GPS receiver. A daemon thread reads the IN
 * endpoint, splits the bytes into lines at CR and LF and hands each non-empty line to the
 * listener, on that thread.
 *
 * Reading uses a UsbRequest of one byte at a time, not bulkTransfer: Robolectric 4.18.1's
 * UsbDeviceConnection shadow treats every bulkTransfer as outgoing data, and its UsbRequest
 * shadow completes a request only once the whole buffer is filled, so one-byte requests are
 * what delivers a test's bytes as they come.
 */
public final class UsbGpsSerialPort {
    private static final String TAG = "UsbGpsSerialPort";
    private static final int WRITE_TIMEOUT_MS = 1000;
    private static final int MAX_LINE = 4096;

    public interface LineListener {
        void onLine(String line);
    }

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint outEndpoint;
    private final UsbRequest inRequest;
    private final LineListener listener;
    private final Thread reader;
    private volatile boolean running = true;

    private UsbGpsSerialPort(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint outEndpoint,
            UsbRequest inRequest, LineListener listener) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.outEndpoint = outEndpoint;
        this.inRequest = inRequest;
        this.listener = listener;
        reader = new Thread(this::readLoop, "UsbGpsSerialPort-reader");
        reader.setDaemon(true);
    }

    /**
     * Opens the device and starts reading. Returns null when the app has no permission for the
     * device, the device has no interface with a bulk IN endpoint, or it cannot be opened or claimed.
     */
    public static UsbGpsSerialPort open(UsbManager manager, UsbDevice device, LineListener listener) {
        if (manager == null || device == null || listener == null || !manager.hasPermission(device)) {
            return null;
        }
        UsbInterface iface = null;
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < device.getInterfaceCount() && in == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            UsbEndpoint candidateOut = null;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint ep = candidate.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    if (in == null) {
                        in = ep;
                    }
                } else if (candidateOut == null) {
                    candidateOut = ep;
                }
            }
            if (in != null) {
                iface = candidate;
                out = candidateOut;
            }
        }
        if (in == null) {
            return null;
        }
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) {
            return null;
        }
        if (!connection.claimInterface(iface, true)) {
            connection.close();
            return null;
        }
        UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, in)) {
            connection.releaseInterface(iface);
            connection.close();
            return null;
        }
        UsbGpsSerialPort port = new UsbGpsSerialPort(connection, iface, out, request, listener);
        port.reader.start();
        return port;
    }

    /** Sends "$body*CS\r\n", CS being the two hex digits of the XOR of body's characters. */
    public void sendNMEACommand(String body) {
        if (outEndpoint == null || !running || body == null) {
            return;
        }
        int checksum = 0;
        for (int i = 0; i < body.length(); i++) {
            checksum ^= body.charAt(i) & 0xff;
        }
        byte[] bytes = String.format("$%s*%02X\r\n", body, checksum).getBytes(StandardCharsets.US_ASCII);
        synchronized (outEndpoint) {
            int sent = connection.bulkTransfer(outEndpoint, bytes, bytes.length, WRITE_TIMEOUT_MS);
            if (sent != bytes.length) {
                Log.w(TAG, "Sent " + sent + " of " + bytes.length + " bytes of $" + body);
            }
        }
    }

    /** Stops reading, releases the interface and closes the connection. */
    public void close() {
        if (!running) {
            return;
        }
        running = false;
        reader.interrupt();
        inRequest.close();
        connection.releaseInterface(usbInterface);
        connection.close();
        if (Thread.currentThread() != reader) {
            try {
                reader.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void readLoop() {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (running) {
            buffer.clear();
            try {
                if (!inRequest.queue(buffer) || connection.requestWait() == null) {
                    break;
                }
            } catch (RuntimeException e) {
                break; // the request or connection was closed
            }
            for (int i = 0; i < buffer.position(); i++) {
                byte b = buffer.get(i);
                if (b == '\r' || b == '\n') {
                    deliver(line);
                } else if (line.size() < MAX_LINE) {
                    line.write(b);
                }
            }
        }
        if (running) {
            Log.w(TAG, "Reading stopped: the device is gone");
        }
    }

    private void deliver(ByteArrayOutputStream line) {
        if (line.size() == 0) {
            return;
        }
        String text = new String(line.toByteArray(), StandardCharsets.US_ASCII);
        line.reset();
        try {
            listener.onLine(text);
        } catch (RuntimeException e) {
            Log.e(TAG, "Line listener failed on " + text, e);
        }
    }
}
