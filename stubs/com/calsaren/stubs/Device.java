/*
 * Host stand-in set-up shared by the start console and the tests: what the device and the
 * platform around the app would report before MainActivity starts.
 */
package com.calsaren.stubs;

import android.content.pm.PackageInfo;

import com.calsaren.mobile.MainActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import sun.misc.Unsafe;

public final class Device {
    private Device() {}

    /**
     * Sets up the device with the installed WebView of this version, USB host support and a Sa*
     * cutter plugged in (lateral travel 0 to 24000 units).
     */
    public static void boot(String webViewVersion) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = webViewVersion;
        ShadowWebView.setCurrentWebViewPackage(webView);
        Renderer.scripts = new RhinoHost();
        Documents.install();
        // The platform reads android:enableOnBackInvokedCallback from the manifest; Debian's aapt
        // (API 29) cannot package that attribute, so it is set here as the package parser would.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        // The app as installed, and the update feed offering the build's update archive.
        Installer.boot();
        try {
            UpdateServer.start();
            UpdateServer.publish(Installer.UPDATE, "1.0.1", Installer.certificate());
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
        Keystore.install();
        allowPatch();
        ApiServer.start();
        NestingServer.start();
        Cutter.boot(0, 24000);
    }

    /** Starts MainActivity as the launcher does, up to resumed and focused. */
    public static ActivityController<MainActivity> launch() {
        // The window manager gives the resumed activity's window focus, which Robolectric does not.
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    }

    /**
     * Forgets the app's process-wide state that a new process would not have: UiChannel's session
     * (the app's files and the keystore's keys stay, as on a device).
     */
    public static void restartProcess() {
        try {
            Field session = Class.forName("com.calsaren.mobile.UiChannel")
                    .getDeclaredField("processSession");
            session.setAccessible(true);
            session.set(null, null);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Android's HttpURLConnection sends PATCH (a template update); the JDK's refuses it as an
     * unknown method. In the JDK's list of methods, TRACE, which the app never sends, gives its
     * place to PATCH.
     */
    private static void allowPatch() {
        try {
            Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Unsafe unsafe = (Unsafe) unsafeField.get(null);
            Field field = HttpURLConnection.class.getDeclaredField("methods");
            String[] methods = (String[]) unsafe.getObject(unsafe.staticFieldBase(field),
                    unsafe.staticFieldOffset(field));
            int trace = Arrays.asList(methods).indexOf("TRACE");
            if (trace >= 0) methods[trace] = "PATCH";
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }
}
