/*
 * Stand-in for a Sa* cutter on the device's USB host port, and for the platform's USB behaviour
 * that Robolectric's USB shadows lack (Robolectric shadows, registered in robolectric.properties).
 * - The cutter: a USB device with one configuration, interface 0 (class 7, subclass 1, protocol 2)
 *   with bulk OUT 0x01 and bulk IN 0x81, vendor 0483, product 5710. It takes bulk OUT at about
 *   2,000 bytes a second (a 256-byte write waits 128 ms) and reads what the app writes
 *   as HPGL (IN, PU, PD, PA, PR with their coordinate lists; other commands are taken and do
 *   nothing), moves its head as they say with the lateral axis held within its travel range,
 *   answers OA; with "feed,lateral,pen" and OE; with "0" (CR LF after each), and keeps what it
 *   received on each connection; when a connection closes it files a receipt (bytes, pen-down
 *   strokes). Plugged in, it gets the next device number, as the kernel gives one; unplugged, it
 *   fails every transfer and the system's detach broadcast goes out.
 * - UsbManager: requestPermission is answered as a user allowing it (the permission is granted
 *   and the PendingIntent sent); openDevice without the permission throws, as the service does.
 * - UsbDeviceConnection and UsbRequest: bulk OUT reaches the cutter; a queued IN request completes
 *   with what the cutter answered; requestWait honours its timeout; a cancelled request completes
 *   empty; every transfer of a connection fails once its cutter is gone.
 * - UsbDevice: the device id from the device name (bus * 1000 + device), as libusbhost gives it.
 */
package com.calsaren.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowUsbRequest;

public final class Cutter {
    private static final Object LOCK = new Object();
    /** Bytes a second that the cutter takes on bulk OUT, as fast as it draws them. */
    private static final int PACE = 2000;
    private static UsbDevice device;
    private static int number = 1, generation, low = 0, high = 24000;
    private static int feed, lateral, strokes, answers, quiet;
    private static boolean down, relative, mute, stall;
    private static final StringBuilder command = new StringBuilder(), replies = new StringBuilder();
    private static ByteArrayOutputStream got = new ByteArrayOutputStream();
    private static Link open;
    private static byte[] last = new byte[0];
    private static String receipt;

    private Cutter() {}

    /** The host reports USB host support; the cutter is plugged in with this lateral travel. */
    public static void boot(int min, int max) {
        ShadowPackageManager packages = Shadow.extract(
                RuntimeEnvironment.getApplication().getPackageManager());
        packages.setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        ShadowUsbManager.reset();
        synchronized (LOCK) {
            device = null;
            mute = stall = false;
            receipt = null;
            last = new byte[0];
            low = min;
            high = max;
        }
        plug();
    }

    private static ShadowUsbManager manager() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    }

    /** Attaches the cutter (a power-up: head at 0,0, pen up) unless it is attached. */
    public static void plug() {
        UsbDevice plugged;
        synchronized (LOCK) {
            if (device != null) return;
            number++;
            generation++;
            feed = lateral = 0;
            down = relative = false;
            command.setLength(0);
            replies.setLength(0);
            UsbEndpoint out = new UsbEndpoint(0x01, 2, 64, 0);
            UsbEndpoint in = new UsbEndpoint(0x81, 2, 64, 0);
            UsbInterface face = new UsbInterface(0, 0, null, 7, 1, 2);
            face.setEndpoints(new Parcelable[] {out, in});
            UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
            configuration.setInterfaces(new Parcelable[] {face});
            plugged = device = new UsbDevice.Builder(
                    String.format(Locale.ROOT, "/dev/bus/usb/001/%03d", number), 0x0483, 0x5710,
                    0, 0, 0, "Sa*", "Sa* cutter", "1.00", new UsbConfiguration[] {configuration},
                    "SA0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                        @Override public String getSerial(String packageName) {
                            return "SA0001";
                        }
                    });
        }
        manager().addOrUpdateUsbDevice(plugged, false);
    }

    /** Detaches the cutter: its transfers fail and the system's detach broadcast goes out. */
    public static void unplug() {
        UsbDevice gone;
        synchronized (LOCK) {
            gone = device;
        }
        if (gone == null) return;
        // The device leaves the host's list before its transfers fail, as its node goes first.
        manager().removeUsbDevice(gone);
        synchronized (LOCK) {
            device = null;
            generation++;
            LOCK.notifyAll();
        }
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, gone));
    }

    /** The lateral travel range of the head, in plotter units. */
    public static void travel(int min, int max) {
        synchronized (LOCK) {
            low = min;
            high = max;
            lateral = Math.max(low, Math.min(high, lateral));
        }
    }

    /** With true the cutter stops answering OA; and OE;. */
    public static void mute(boolean silent) {
        synchronized (LOCK) {
            mute = silent;
        }
    }

    /** With true the cutter takes no more bytes (its buffer is full) until false or unplug. */
    public static void stall(boolean full) {
        synchronized (LOCK) {
            stall = full;
            LOCK.notifyAll();
        }
    }

    /** What the cutter received on its last closed connection. */
    public static byte[] received() {
        synchronized (LOCK) {
            return last.clone();
        }
    }

    /** The receipt of a connection closed since the last call, else null. */
    public static String takeReceipt() {
        synchronized (LOCK) {
            String text = receipt;
            receipt = null;
            return text;
        }
    }

    /** Takes bytes written to bulk OUT: HPGL commands end with ';'. */
    private static void take(byte[] data, int offset, int length) {
        got.write(data, offset, length);
        quiet += length;
        for (int i = offset; i < offset + length; i++) {
            char c = (char) (data[i] & 0xff);
            if (c != ';') {
                command.append(c);
                continue;
            }
            run(command.toString().trim());
            command.setLength(0);
        }
        LOCK.notifyAll();
    }

    private static void run(String text) {
        String name = text.length() < 2 ? text : text.substring(0, 2).toUpperCase(Locale.ROOT);
        String[] args = text.length() > 2 ? text.substring(2).trim().split("\\s*,\\s*") : new String[0];
        switch (name) {
            case "IN":
                down = relative = false;
                return;
            case "OA":
                answer(feed + "," + lateral + "," + (down ? 1 : 0));
                return;
            case "OE":
                answer("0");
                return;
            case "PU":
                down = false;
                break;
            case "PD":
                if (!down) strokes++;
                down = true;
                break;
            case "PA":
                relative = false;
                break;
            case "PR":
                relative = true;
                break;
            default:
                return;
        }
        for (int i = 0; i + 1 < args.length; i += 2) {
            int x = (int) Math.round(Double.parseDouble(args[i]));
            int y = (int) Math.round(Double.parseDouble(args[i + 1]));
            feed = relative ? feed + x : x;
            lateral = Math.max(low, Math.min(high, relative ? lateral + y : y));
        }
    }

    private static void answer(String line) {
        if (mute) return;
        replies.append(line).append("\r\n");
        answers++;
        quiet = 0;
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice asked, PendingIntent reply) {
            grantPermission(asked);
            try {
                reply.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(UsbManager.EXTRA_DEVICE, asked)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            } catch (PendingIntent.CanceledException ignored) {
                // the app withdrew its request
            }
        }

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice wanted) {
            if (!hasPermission(wanted)) throw new SecurityException("no permission for " + wanted.getDeviceName());
            synchronized (LOCK) {
                if (!wanted.equals(device)) return null;
                UsbDeviceConnection connection = super.openDevice(wanted);
                open = Shadow.extract(connection);
                open.generation = generation;
                got = new ByteArrayOutputStream();
                strokes = answers = quiet = 0;
                return connection;
            }
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Link extends ShadowUsbDeviceConnection {
        final List<Read> queued = new ArrayList<>();
        int generation = -1;
        boolean closed;

        boolean live() {
            return !closed && generation == Cutter.generation;
        }

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface face, boolean force) {
            synchronized (LOCK) {
                return live();
            }
        }

        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface face) {
            return true;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] data, int offset, int length, int timeout) {
            synchronized (LOCK) {
                long end = System.currentTimeMillis() + timeout;
                try {
                    while (live() && stall && System.currentTimeMillis() < end) {
                        LOCK.wait(Math.max(1, end - System.currentTimeMillis()));
                    }
                    if (!live() || stall || endpoint.getAddress() != 0x01) return -1;
                    // The cutter takes bytes as fast as it draws them: PACE bytes a second.
                    long drawn = System.currentTimeMillis() + length * 1000L / PACE;
                    for (long left; live() && (left = drawn - System.currentTimeMillis()) > 0; ) {
                        LOCK.wait(left);
                    }
                } catch (InterruptedException stop) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
                if (!live()) return -1;
                take(data, offset, length);
                return length;
            }
        }

        @Implementation
        @Override
        protected UsbRequest requestWait(long timeout) throws TimeoutException {
            synchronized (LOCK) {
                long end = System.currentTimeMillis() + timeout;
                while (live()) {
                    for (Read read : queued) {
                        int count = Math.min(replies.length(), read.buffer.remaining());
                        read.buffer.put(replies.substring(0, count).getBytes(StandardCharsets.US_ASCII));
                        replies.delete(0, count);
                        if (count > 0 || read.cancelled) {
                            queued.remove(read);
                            return read.real;
                        }
                    }
                    long left = end - System.currentTimeMillis();
                    if (timeout > 0 && left <= 0) throw new TimeoutException();
                    try {
                        LOCK.wait(timeout > 0 ? left : 0);
                    } catch (InterruptedException stop) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
                return null;
            }
        }

        @Implementation
        protected void close() {
            synchronized (LOCK) {
                if (closed) return;
                closed = true;
                LOCK.notifyAll();
                if (open != this) return;
                open = null;
                last = got.toByteArray();
                receipt = "the cutter received " + last.length + " bytes"
                        + (answers > 0 ? " (" + answers + " answers, then " + quiet + " bytes)" : "")
                        + "; pen-down strokes: " + strokes;
            }
        }
    }

    @Implements(UsbRequest.class)
    public static class Read extends ShadowUsbRequest {
        @RealObject UsbRequest real;
        Link link;
        ByteBuffer buffer;
        boolean cancelled;

        @Implementation
        @Override
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            link = Shadow.extract(connection);
            return endpoint.getAddress() == 0x81;
        }

        @Implementation
        @Override
        protected boolean queue(ByteBuffer into) {
            synchronized (LOCK) {
                buffer = into;
                cancelled = false;
                link.queued.add(this);
                LOCK.notifyAll();
                return link.live();
            }
        }

        @Implementation
        protected boolean cancel() {
            synchronized (LOCK) {
                cancelled = true;
                LOCK.notifyAll();
                return link.queued.contains(this);
            }
        }

        @Implementation
        @Override
        protected void close() {
            synchronized (LOCK) {
                if (link != null) link.queued.remove(this);
            }
        }
    }

    @Implements(UsbDevice.class)
    public static class Numbered {
        @Implementation
        protected static int native_get_device_id(String name) {
            String[] parts = name.split("/");
            return Integer.parseInt(parts[parts.length - 2]) * 1000
                    + Integer.parseInt(parts[parts.length - 1]);
        }
    }
}
