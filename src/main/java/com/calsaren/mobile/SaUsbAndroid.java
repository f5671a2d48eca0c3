/*
 * Finds attached USB devices whose vendor, product and interface layout pass SaUsbTopology, asks
 * the user for access to one of them, and opens it as a pipe for bulk writes and request-based
 * reads. observe must run first: it registers the detach receiver and sets observing, which
 * supported reports and request requires. At most one permission prompt exists at a time, held in
 * the prompt field and touched on the main thread. Its done callback runs once, on a reply, on
 * timeout, on detach of the same device, or on stop. Reads go through SaUsbRead, which drives the
 * Connection's queue, await, cancel and dispose.
 */
package com.calsaren.mobile;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/// Android USB host adapter for the fixed serial-adapter topology.
final class SaUsbAndroid implements SaUsb.Host {
    /**
     * Application context, so registered receivers and the PendingIntent do not depend on the
     * lifetime of the context passed in.
     */
    private final Context app;
    /**
     * May be null; observe checks it before registering anything.
     */
    private final UsbManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BroadcastReceiver detachReceiver;
    /**
     * The one outstanding permission prompt, or null; read and written on the main thread.
     */
    private Prompt prompt;
    /**
     * Volatile because stop may clear it from any thread while request and supported read it.
     */
    private volatile boolean observing;

    SaUsbAndroid(Context context) {
        app = context.getApplicationContext();
        manager = app.getSystemService(UsbManager.class);
    }

    @Override
    public boolean supported() {
        // True only after observe registered the detach receiver and until stop; request throws
        // otherwise.
        return observing;
    }

    private void register(BroadcastReceiver receiver, String action, String permission) {
        var filter = new IntentFilter(action);
        // On 33 and later the receiver is registered as not exported. Older releases instead
        // require senders to hold the given permission and deliver on the main handler. Either
        // way, onReceive runs on the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            return;
        }
        app.registerReceiver(receiver, filter, permission, main);
    }

    @Override
    public void observe(Consumer<String> detached) {
        // Without the manager or the USB host feature nothing is registered and observing stays
        // false, so any later request throws.
        if (manager == null || !app.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_USB_HOST)) {
            return;
        }

        var receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    return;
                }
                UsbDevice device;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                } else {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                }
                if (device == null) {
                    return;
                }
                // The listener is told first; a prompt for the same device name is then finished,
                // so its done callback does not wait for the 60 second timeout.
                detached.accept(device.getDeviceName());
                if (prompt != null && prompt.name.equals(device.getDeviceName())) {
                    prompt.finish();
                }
            }
        };
        try {
            register(receiver, UsbManager.ACTION_USB_DEVICE_DETACHED,
                    "android.permission.MANAGE_USB");
            detachReceiver = receiver;
            observing = true;
        } catch (RuntimeException ex) {
            observing = false;
        }
    }

    @Override
    public List<SaUsb.Port> scan() {
        var result = new ArrayList<SaUsb.Port>();
        for (var device : manager.getDeviceList().values()) {
            int vendor = device.getVendorId();
            int product = device.getProductId();
            // Only configuration 0 is inspected below, so devices with any other configuration
            // count are skipped; match repeats both checks.
            if (!SaUsbTopology.known(vendor, product) || device.getConfigurationCount() != 1) {
                continue;
            }
            var configuration = device.getConfiguration(0);
            var faces = new ArrayList<SaUsbTopology.Face>();
            for (int faceIndex = 0; faceIndex < configuration.getInterfaceCount(); faceIndex++) {
                var face = configuration.getInterface(faceIndex);
                var endpoints = new ArrayList<SaUsbTopology.Endpoint>();
                for (int endpointIndex = 0; endpointIndex < face.getEndpointCount(); endpointIndex++) {
                    var endpoint = face.getEndpoint(endpointIndex);
                    endpoints.add(new SaUsbTopology.Endpoint(
                            endpoint.getAddress(), endpoint.getType()));
                }
                faces.add(new SaUsbTopology.Face(
                        face.getId(), face.getAlternateSetting(), face.getInterfaceClass(),
                        face.getInterfaceSubclass(), face.getInterfaceProtocol(), endpoints));
            }
            // Example: a single face with id 0, class 0x07, subclass 1, protocol 2 and type 2
            // endpoints 0x02 then 0x81 yields Route(0, 0, 1).
            var route = SaUsbTopology.match(
                    vendor, product, device.getConfigurationCount(), faces);
            if (route == null) {
                continue;
            }
            var identity = new SaUsb.Identity(device.getDeviceName(), device.getDeviceId(),
                    vendor, product, configuration.getId(), faces);
            result.add(new Port(device, identity, route));
        }
        return result;
    }

    @Override
    public void request(SaUsb.Port port, Runnable done) {
        // Preconditions are the main thread, a successful observe and no pending prompt; otherwise
        // IllegalStateException is thrown before any state changes.
        if (Looper.myLooper() != main.getLooper() || !observing || prompt != null) {
            throw new IllegalStateException();
        }
        var pending = new Prompt(port.identity.name(), done);
        // Set before registration so that clear, reached on any failure below, frees the slot and
        // undoes only the steps already done.
        prompt = pending;
        try {
            // The receiver is registered before the PendingIntent and the request exist, so a fast
            // reply cannot be missed.
            // The reply is sent through this app's own PendingIntent, so with this app's
            // permissions: its receiver can ask for no permission.
            register(pending.receiver, pending.action, null);
            pending.registered = true;
            // One-shot and immutable; the explicit package satisfies the receiver's package check,
            // and the per-prompt action keeps replies to earlier prompts from matching.
            pending.token = PendingIntent.getBroadcast(app, 0,
                    new Intent(pending.action).setPackage(app.getPackageName()),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            // postDelayed returns false when the main looper is quitting; without a timeout, a
            // prompt that never gets a reply would block every later request.
            if (!main.postDelayed(pending.timeout, 60_000)) {
                throw new IllegalStateException();
            }
            // The reply intent is not inspected for the grant result; Port.granted asks the
            // manager instead.
            manager.requestPermission(((Port) port).device, pending.token);
        } catch (RuntimeException ex) {
            pending.clear();
            throw ex;
        }
    }

    @Override
    public void stop() {
        // Cleared first so request throws from here on.
        observing = false;
        var receiver = detachReceiver;
        if (receiver != null) {
            app.unregisterReceiver(receiver);
            detachReceiver = null;
        }
        // prompt belongs to the main thread, so finishing it is posted there when stop is called
        // from another thread; finishing runs its done callback.
        Runnable detachPrompt = () -> {
            var pending = prompt;
            if (pending != null) {
                pending.finish();
            }
        };
        if (Looper.myLooper() == main.getLooper()) {
            detachPrompt.run();
        } else {
            main.post(detachPrompt);
        }
    }

    /**
     * Binds a scanned device to the interface and endpoints its route selected, keeping the
     * platform objects for permission checks and opening.
     */
    private final class Port extends SaUsb.Port {
        final UsbDevice device;
        final UsbInterface face;
        final UsbEndpoint out;
        final UsbEndpoint in;

        Port(UsbDevice device, SaUsb.Identity identity, SaUsbTopology.Route route) {
            super(identity, route);
            this.device = device;
            // Indices come from match over configuration 0's interfaces and each interface's
            // endpoints in platform order; an inIndex of -1 leaves in null.
            face = device.getConfiguration(0).getInterface(route.faceIndex());
            out = face.getEndpoint(route.outIndex());
            in = route.inIndex() < 0 ? null : face.getEndpoint(route.inIndex());
        }

        @Override
        boolean granted() {
            return manager.hasPermission(device);
        }

        @Override
        SaUsb.Pipe open() {
            var connection = manager.openDevice(device);
            // A null connection from openDevice is passed on as a null pipe.
            return connection == null ? null : new Connection(connection, face, out, in);
        }
    }

    /**
     * A single permission request: a unique broadcast action, its receiver, the PendingIntent and
     * a 60 second timeout, all undone by clear.
     */
    private final class Prompt {
        final String name;
        final String action = app.getPackageName() + ".SA_USB_PERMISSION." + UUID.randomUUID();
        final Runnable done;
        /**
         * Stored once so removeCallbacks in clear gets the same instance that was posted; a fresh
         * method reference would not match.
         */
        final Runnable timeout = this::finish;
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Accepts only this prompt's action addressed to this package.
                if (action.equals(intent.getAction())
                        && app.getPackageName().equals(intent.getPackage())) {
                    finish();
                }
            }
        };
        boolean registered;
        PendingIntent token;

        Prompt(String name, Runnable done) {
            this.name = name;
            this.done = done;
        }

        void finish() {
            // A reply, the timeout, a detach and stop can all reach here; the identity check makes
            // done run at most once and ignores a prompt already cleared.
            if (prompt != this) {
                return;
            }
            clear();
            done.run();
        }

        void clear() {
            // Freed first, so the slot is empty even if the cleanup below throws.
            prompt = null;
            main.removeCallbacks(timeout);
            // The finally unregisters the receiver even if cancelling the token throws; registered
            // avoids unregistering a receiver that was never registered.
            try {
                if (token != null) {
                    token.cancel();
                }
            } finally {
                if (registered) {
                    app.unregisterReceiver(receiver);
                }
            }
        }
    }

    /**
     * Wraps an open connection: writes are direct bulk transfers on out, and reads are single
     * UsbRequests on in driven by SaUsbRead.
     */
    private static final class Connection implements SaUsb.Pipe, SaUsbRead.Adapter {
        final UsbDeviceConnection connection;
        final UsbInterface face;
        final UsbEndpoint out;
        final UsbEndpoint in;
        /**
         * Request of the current read; queue sets it, dispose clears it, and while it is set
         * release refuses.
         */
        UsbRequest pending;

        Connection(UsbDeviceConnection connection, UsbInterface face,
                   UsbEndpoint out, UsbEndpoint in) {
            this.connection = connection;
            this.face = face;
            this.out = out;
            this.in = in;
        }

        /**
         * Claims without forcing a kernel driver off the interface.
         */
        @Override public boolean claim() { return connection.claimInterface(face, false); }
        @Override public int bulk(boolean input, byte[] data, int offset, int length, int timeout) {
            if (!input) {
                return connection.bulkTransfer(out, data, offset, length, timeout);
            }
            return SaUsbRead.read(this, data, offset, length, timeout);
        }
        @Override public boolean queue(ByteBuffer buffer) {
            pending = new UsbRequest();
            // A new request for each read; if initialize or queue fails it stays in pending for
            // SaUsbRead to dispose.
            return pending.initialize(connection, in) && pending.queue(buffer);
        }
        @Override public boolean await(int timeout) throws TimeoutException {
            // requestWait throws TimeoutException when nothing completes in time; a completed
            // request other than pending gives false.
            return connection.requestWait(timeout) == pending;
        }
        @Override public boolean cancel() { return pending.cancel(); }
        @Override public void dispose() {
            if (pending != null) {
                pending.close();
                pending = null;
            }
        }
        @Override public boolean release() {
            // Returns false without releasing while a read's request is still held.
            return pending == null && connection.releaseInterface(face);
        }
        @Override public void close() {
            try {
                // The connection is closed first; dispose then closes any held request even if
                // close threw.
                connection.close();
            } finally {
                dispose();
            }
        }
    }
}
