/*
 * Stand-in for the device's package installer side, a Robolectric shadow registered in
 * robolectric.properties. Robolectric reports no signing certificate and cannot run the
 * platform's JAR signature check (StrictJarFile's natives), so: the installed app is signed with
 * the build's release key (target/release.p12, which also signs the update archive); an archive
 * asked for with its signing certificates is parsed by the platform without them and its JAR
 * signature checked by the JDK, and an unsigned, altered or unevenly signed one gives null, as
 * the platform's parse does. Installs from this app start unallowed: allowInstalls() is the
 * user's switch on the unknown-sources screen. status() plays PackageInstaller's result broadcast
 * for a committed session, through the status receiver the app committed it with.
 */
package com.calsaren.stubs;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class Installer extends ShadowApplicationPackageManager {
    /** The update archive the build makes. */
    public static final File UPDATE = new File("target/Pro-Cut-1.0.1.apk");

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        int signing = flags & PackageManager.GET_SIGNING_CERTIFICATES;
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~signing);
        if (info == null || signing == 0) return info;
        Signature[] signers = signers(new File(path));
        if (signers == null) return null;
        info.signingInfo = signingInfo(signers);
        return info;
    }

    /** The certificates every entry is signed with, checked by the JDK; null if there are none. */
    private static Signature[] signers(File archive) {
        Certificate[] signers = null;
        try (JarFile jar = new JarFile(archive, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Reading an entry to its end checks its digest; an altered one throws.
                try (InputStream input = jar.getInputStream(entry)) {
                    input.transferTo(OutputStream.nullOutputStream());
                }
                Certificate[] found = entry.getCertificates();
                if (found == null || signers != null && !Arrays.equals(found, signers)) return null;
                signers = found;
            }
            if (signers == null) return null;
            Signature[] signatures = new Signature[signers.length];
            for (int i = 0; i < signers.length; i++) signatures[i] = new Signature(signers[i].getEncoded());
            return signatures;
        } catch (IOException | SecurityException | GeneralSecurityException unsigned) {
            return null;
        }
    }

    private static SigningInfo signingInfo(Signature... signers) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signers);
        return info;
    }

    /** The release key's certificate, which the installed app and the update are signed with. */
    public static byte[] certificate() {
        try (InputStream input = new FileInputStream("target/release.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(input, "procut".toCharArray());
            return keys.getCertificate("release").getEncoded();
        } catch (IOException | GeneralSecurityException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** The app as installed: signed with the release key; installs from it not allowed. */
    static void boot() {
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signingInfo = signingInfo(new Signature(certificate()));
        Shadows.shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    /** The user allows installs from this app on the unknown-sources screen. */
    public static void allowInstalls() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setCanRequestPackageInstalls(true);
    }

    /** The id of the last session the app committed, or -1. */
    public static int committed() {
        int last = -1;
        for (PackageInstaller.SessionInfo info : installer().getMySessions()) {
            if (receiver(info.getSessionId()) != null) last = Math.max(last, info.getSessionId());
        }
        return last;
    }

    /**
     * Sends PackageInstaller's status naming this session through the status receiver of the last
     * committed one; a pending user action carries the installer's confirmation screen.
     */
    public static void status(int session, int status) {
        Intent result = new Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            result.putExtra(Intent.EXTRA_INTENT, new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL)
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, session));
        }
        try {
            receiver(committed()).sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
        } catch (IntentSender.SendIntentException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static PackageInstaller installer() {
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
    }

    private static IntentSender receiver(int session) {
        try {
            return ReflectionHelpers.getField(Shadow.extract(installer().openSession(session)),
                    "statusReceiver");
        } catch (IOException | SecurityException gone) {
            return null;
        }
    }
}
