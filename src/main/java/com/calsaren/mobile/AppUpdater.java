/*
 * Offers an in-app update through a tappable banner and installs it with the platform package
 * installer. start compares the feed's latest release with the installed version and signing
 * certificate hash on a background thread. A tap checks the unknown-sources permission, then
 * download fetches, verifies and stages the archive on that thread before commit runs on the main
 * thread. Installer results come back through delivered, which finds the instance via a static
 * weak reference and matches the session id.
 */
package com.calsaren.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AppUpdater {
    private static final String ACTION_STATUS = "com.calsaren.mobile.UPDATE_STATUS";

    private enum State {
        HIDDEN, AVAILABLE, PERMISSION, DOWNLOADING, INSTALLING, FAILED
    }

    /**
     * Lets the static delivered callback reach the current updater without holding its activity;
     * close clears it only if it still points here.
     */
    private static WeakReference<AppUpdater> live = new WeakReference<>(null);

    private final Activity activity;
    private final UpdateFeed feed;
    private final TextView banner;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One daemon worker runs tasks in submission order, so the cache clearing queued by start
     * finishes before the feed check or any download.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "procut-update");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Hex SHA-256 of the installed app's single signer, compared with the feed release and with
     * the downloaded archive.
     */
    private String ownCertificate;
    private UpdateFeed.Release release;
    private State state = State.HIDDEN;
    /**
     * Committed installer session id, or -1 for none; delivered ignores broadcasts for any other
     * id.
     */
    private int session = -1;
    /**
     * Volatile because the worker thread reads it as the download's keep-going condition.
     */
    private volatile boolean closed;

    AppUpdater(Activity activity, TextView banner) {
        this.activity = activity;
        this.banner = banner;
        String origin = activity.getString(R.string.update_origin);
        // Updates are only offered when the configured origin is the official one.
        feed = UpdateFeed.ORIGIN.equals(origin) ? new UpdateFeed(origin) : null;
        // Sizes are in dp scaled by density, e.g. 12 dp at density 2.0 gives 24 px padding.
        float density = activity.getResources().getDisplayMetrics().density;
        int p = Math.round(12 * density);
        banner.setPadding(p, p, p, p);
        banner.setMinHeight(Math.round(48 * density));
        banner.setGravity(Gravity.CENTER);
        banner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(0xFF1D4ED8);
        banner.setVisibility(View.GONE);
        banner.setOnClickListener(view -> tap());
    }

    /**
     * Returns early without a feed or when the installed signer is not exactly one certificate,
     * leaving the banner hidden.
     */
    void start() {
        if (feed == null) {
            return;
        }
        live = new WeakReference<>(this);
        abandonStaleSessions();
        final long installed;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
            ownCertificate = singleSigner(info.signingInfo);
            installed = info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException ignored) {
            return;
        }
        if (ownCertificate == null) {
            return;
        }
        io.execute(() -> {
            final UpdateFeed.Release latest;
            try {
                latest = feed.latest();
            } catch (IOException | RuntimeException ignored) {
                return;
            }
            // Offered only for a strictly higher version, e.g. installed 41 and feed 42, with an
            // equal certificate hash.
            if (latest.versionCode <= installed || !latest.certSha256.equals(ownCertificate)) {
                return;
            }
            // Banner changes happen on the main thread; the result is skipped if close ran or the
            // banner already left HIDDEN.
            main.post(() -> {
                if (!closed && state == State.HIDDEN) {
                    release = latest;
                    show(State.AVAILABLE);
                }
            });
        });
    }

    /**
     * Continues into the download when the banner waits for permission and installs are now
     * allowed, e.g. after granting it in settings.
     */
    void resume() {
        if (state == State.PERMISSION && canInstall()) {
            download();
        }
    }

    void close() {
        closed = true;
        io.shutdownNow();
        if (live.get() == this) {
            live = new WeakReference<>(null);
        }
    }

    /**
     * Taps are ignored after close, before a release is known, and while downloading or
     * installing.
     */
    private void tap() {
        if (closed || release == null || state != State.AVAILABLE
                && state != State.FAILED && state != State.PERMISSION) {
            return;
        }
        // Without the permission the banner shows PERMISSION and opens this app's unknown-sources
        // settings page; if no activity handles it, FAILED.
        if (!canInstall()) {
            show(State.PERMISSION);
            try {
                activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (ActivityNotFoundException ignored) {
                show(State.FAILED);
            }
            return;
        }
        download();
    }

    private boolean canInstall() {
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    private void download() {
        final UpdateFeed.Release selected = release;
        show(State.DOWNLOADING);
        io.execute(() -> {
            final File directory = new File(activity.getCacheDir(), "updates");
            final File file = new File(directory, selected.file);
            try {
                // Emptying the directory first and again in finally leaves no archive behind; by
                // then stage has already copied the bytes into the installer session.
                clear(directory);
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("No update directory");
                }
                feed.download(selected, file, () -> !closed);
                verifyArchive(file, selected);
                int staged = stage(file);
                main.post(() -> {
                    if (closed) {
                        return;
                    }
                    session = staged;
                    show(State.INSTALLING);
                    commit(staged);
                });
            } catch (IOException | RuntimeException failure) {
                // Any I/O or runtime error while fetching, verifying or staging ends in FAILED
                // unless close already ran.
                main.post(() -> {
                    if (!closed) {
                        show(State.FAILED);
                    }
                });
            } finally {
                clear(directory);
            }
        });
    }

    /**
     * Rejects an archive whose package name or version code differs from this app and the release;
     * when signing info is reported, its single signer hash must match the installed one.
     */
    private void verifyArchive(File file, UpdateFeed.Release selected) throws IOException {
        PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(
                file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null
                || !activity.getPackageName().equals(info.packageName)
                || info.getLongVersionCode() != selected.versionCode) {
            throw new IOException("Unexpected update package");
        }
        if (info.signingInfo != null
                && !ownCertificate.equals(singleSigner(info.signingInfo))) {
            throw new IOException("Unexpected update signer");
        }
    }

    /**
     * Copies the archive into a new full-install session for this package and returns its id
     * without committing.
     */
    private int stage(File file) throws IOException {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(activity.getPackageName());
        params.setSize(file.length());
        int id = installer.createSession(params);
        // Stays false until the bytes are written and synced, so the finally block abandons a
        // session that failed part-way.
        boolean written = false;
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream input = new FileInputStream(file);
                    OutputStream output = session.openWrite(
                            "base.apk", 0, file.length())) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
                session.fsync(output);
                written = true;
            }
            return id;
        } finally {
            if (!written) {
                try {
                    installer.abandonSession(id);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * A commit failure abandons the session and shows FAILED.
     */
    private void commit(int staged) {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        try (PackageInstaller.Session session = installer.openSession(staged)) {
            Intent status = new Intent(ACTION_STATUS).setClass(activity, UpdateStatusReceiver.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_MUTABLE : 0);
            // The session id as request code gives each session its own PendingIntent;
            // FLAG_MUTABLE on Android 12 and later lets the installer add its status extras.
            PendingIntent intent = PendingIntent.getBroadcast(
                    activity, staged, status, flags);
            session.commit(intent.getIntentSender());
        } catch (IOException | RuntimeException failure) {
            try {
                installer.abandonSession(staged);
            } catch (RuntimeException ignored) {
            }
            session = -1;
            show(State.FAILED);
        }
    }

    /**
     * Ignores broadcasts with no open updater, the wrong action, or a session other than the
     * recorded one, such as a late result from an abandoned session.
     */
    static void delivered(Context context, Intent intent) {
        AppUpdater updater = live.get();
        if (updater == null
                || updater.closed
                || !ACTION_STATUS.equals(intent.getAction())) {
            return;
        }
        int id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        if (id < 0 || id != updater.session) {
            return;
        }
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // The user must confirm, so the installer's confirmation activity is started and the
        // session stays recorded for the final result; a missing intent or failed launch abandons
        // it.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : legacyIntent(intent);
            if (action == null) {
                updater.failed();
                return;
            }
            try {
                updater.activity.startActivity(action);
            } catch (ActivityNotFoundException | SecurityException failure) {
                updater.failed();
            }
            return;
        }
        updater.session = -1;
        // Success hides the banner, a user abort offers the same release again, and any other
        // status shows FAILED for a retry.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            updater.show(State.HIDDEN);
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            updater.show(State.AVAILABLE);
        } else {
            updater.show(State.FAILED);
        }
    }

    @SuppressWarnings("deprecation")
    private static Intent legacyIntent(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void failed() {
        if (session >= 0) {
            try {
                activity.getPackageManager().getPackageInstaller()
                        .abandonSession(session);
            } catch (RuntimeException ignored) {
            }
        }
        session = -1;
        show(State.FAILED);
    }

    /**
     * Abandons every installer session owned by this app, then queues removal of downloaded files
     * on the worker.
     */
    private void abandonStaleSessions() {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        for (PackageInstaller.SessionInfo found : installer.getMySessions()) {
            try {
                installer.abandonSession(found.getSessionId());
            } catch (RuntimeException ignored) {
            }
        }
        io.execute(() -> clear(new File(activity.getCacheDir(), "updates")));
    }

    /**
     * Sets state and banner together; HIDDEN hides it, other states set text, and non-actionable
     * ones are disabled and dimmed.
     */
    private void show(State value) {
        state = value;
        final int text;
        switch (value) {
            case AVAILABLE: text = R.string.update_available; break;
            case PERMISSION: text = R.string.update_permission; break;
            case DOWNLOADING: text = R.string.update_downloading; break;
            case INSTALLING: text = R.string.update_installing; break;
            case FAILED: text = R.string.update_failed; break;
            default:
                banner.setVisibility(View.GONE);
                return;
        }
        banner.setText(text);
        boolean actionable = value == State.AVAILABLE || value == State.PERMISSION
                || value == State.FAILED;
        banner.setClickable(actionable);
        banner.setEnabled(actionable);
        banner.setAlpha(actionable ? 1f : 0.85f);
        banner.setVisibility(View.VISIBLE);
    }

    /**
     * Null unless exactly one signer exists; start then offers nothing and verifyArchive then
     * rejects the archive.
     */
    private static String singleSigner(SigningInfo info) {
        if (info == null || info.hasMultipleSigners()) {
            return null;
        }
        Signature[] signatures = info.getApkContentsSigners();
        if (signatures == null || signatures.length != 1) {
            return null;
        }
        return UpdateFeed.hex(UpdateFeed.sha256().digest(signatures[0].toByteArray()));
    }

    /**
     * Deletes only direct children; a missing or unlistable directory is left alone.
     */
    private static void clear(File directory) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            child.delete();
        }
    }
}
