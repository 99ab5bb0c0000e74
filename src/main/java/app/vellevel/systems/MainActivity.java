/*
 * Runs an update check on a background thread before the trusted web activity starts, then either
 * opens it or offers a newer build in a dialog. The check reads a JSON feed, compares its
 * android.build number with BuildConfig.VERSION_CODE and hands the outcome back to the UI thread
 * through runOnUiThread. Accepting the offer queues a DownloadManager request, and a broadcast
 * receiver kept in a field waits for that download to complete. install then checks the file's
 * size, package name and signers before passing it to the system installer. Failures in the check,
 * the download setup and install fall back to open().
 */
package app.vellevel.systems;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * The launcher. It first checks the release feed and, when a newer build is
 * published, offers to download and install it - otherwise it opens the app.
 */
public class MainActivity extends LauncherActivity {
    private static final String TAG = "ELDTUpdate";
    private static final String VERSION_URL = "https://updates.example/version.json";
    /**
     * Set by open() so the web activity is launched at most once, whichever path calls it first.
     */
    private boolean launched = false;
    /**
     * Kept in a field so onDestroy can unregister the receiver that download() registers.
     */
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated, so the check is skipped and the
        // app opens at once; builds with SELF_UPDATE false skip it too.
        if (savedInstanceState != null || !BuildConfig.SELF_UPDATE) {
            open();
        } else {
            // The network request cannot run on the main thread; the worker posts either offer or
            // open back to it.
            new Thread(this::checkForUpdate).start();
        }
    }

    // The TWA is opened by open() once the update check is done, not right away.
    @Override
    protected boolean shouldLaunchImmediately() {
        return false;
    }

    // A download still running when the activity goes away no longer reaches it.
    @Override
    protected void onDestroy() {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {}
        }
        super.onDestroy();
    }

    private void open() {
        // The isFinishing test keeps a late callback, such as the Later button, from launching
        // into an activity that is already closing.
        if (!launched && !isFinishing()) {
            launched = true;
            launchTwa();
        }
    }

    private void checkForUpdate() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(VERSION_URL).openConnection();
            // Each two-second timeout throws into the catch below, so a feed that does not answer
            // falls through to open() instead of holding the launch.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.setUseCaches(false);
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }
            // Expects an object with an "android" member holding an int "build" and a string
            // "url". A missing build or url throws JSONException and the app opens. For example,
            // build 3 against VERSION_CODE 2 leads to the offer, while build 2 opens the app.
            JSONObject android = new JSONObject(body.toString()).getJSONObject("android");
            int build = android.getInt("build");
            Log.i(TAG, "posted build " + build + ", this build " + BuildConfig.VERSION_CODE);
            if (build > BuildConfig.VERSION_CODE) {
                String version = android.optString("version", "");
                String notes = android.optString("notes", "");
                String url = android.getString("url");
                runOnUiThread(() -> offer(version, notes, url));
                // Returning here keeps open() from also being posted; the dialog's buttons decide
                // what happens next.
                return;
            }
        } catch (Exception e) {
            Log.w(TAG, "update check failed: " + e);
            // Offline or the feed is down - the app still opens.
        }
        runOnUiThread(this::open);
    }

    private void offer(String version, String notes, String url) {
        // If the activity is finishing by the time this runnable runs, no dialog is shown.
        if (isFinishing()) return;
        // The dialog cannot be cancelled, so the user must pick one of the two buttons: download
        // or open. An empty notes string adds no paragraph.
        new AlertDialog.Builder(this)
            .setTitle("Update ready")
            .setMessage("Version " + version + " of the ELDT app is ready."
                        + (notes.isEmpty() ? "" : "\n\n" + notes)
                        + "\n\nYour records and sign-in stay as they are.")
            .setCancelable(false)
            .setPositiveButton("Update now", (dialog, which) -> download(url))
            .setNegativeButton("Later", (dialog, which) -> open())
            .show();
    }

    private void download(String url) {
        try {
            File directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File apk = new File(directory, "eldt-update.apk");
            // Removes a file left by an earlier attempt, so that the receiver's fallback path
            // cannot point at stale content.
            if (apk.exists()) apk.delete();
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // The returned id is captured by the receiver below to pick out this download's
            // completion broadcast.
            long id = dm.enqueue(new DownloadManager.Request(Uri.parse(url))
                .setTitle("ELDT app update")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "eldt-update.apk"));
            Log.i(TAG, "download " + id + " started: " + url);
            Toast.makeText(this, "Downloading the update…", Toast.LENGTH_LONG).show();
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Completion broadcasts for other downloads arrive here as well. An intent
                    // without the extra yields -1.
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                    try {
                        // Unregistering first makes the receiver act once; the exception is
                        // swallowed if it is already gone.
                        unregisterReceiver(this);
                    } catch (Exception e) {}
                    File file = null;
                    try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id))) {
                        if (cursor != null && cursor.moveToFirst()) {
                            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                            int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                            String local = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                            Log.i(TAG, "download status " + status + " reason " + reason + " file " + local);
                            // Only a successful download with a local URI yields a file. Otherwise
                            // install receives the expected path, and it rejects that path if the
                            // file is missing or short.
                            if (status == DownloadManager.STATUS_SUCCESSFUL && local != null)
                                file = new File(Uri.parse(local).getPath());
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "download query failed: " + e);
                    }
                    install(file != null ? file : apk);
                }
            };
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // From Android 13 this call takes an explicit export flag; older releases only have
            // the two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(receiver, filter);
            }
        } catch (Exception e) {
            // Reached when, for example, the URL cannot be parsed or the download service refuses
            // the request; the app opens without updating.
            Log.w(TAG, "download failed: " + e);
            Toast.makeText(this, "The update could not be downloaded. You can get it at updates.example.", Toast.LENGTH_LONG).show();
            open();
        }
    }

    private void install(File file) {
        Log.i(TAG, "installing " + file + " (" + file.length() + " bytes)");
        // A file under 100,000 bytes is treated as an unfinished download. A 50,000-byte file, for
        // example, shows the toast and opens the app.
        if (!file.exists() || file.length() < 100_000) {
            Toast.makeText(this, "The update did not finish downloading. Try again later.", Toast.LENGTH_LONG).show();
            open();
            return;
        }
        if (!isBuildOfThisApp(file)) {
            Log.w(TAG, "downloaded file is not a build of this app");
            Toast.makeText(this, "The update could not be verified. Try again later.", Toast.LENGTH_LONG).show();
            open();
            return;
        }
        // The authority must match a FileProvider declared for this package; getUriForFile throws
        // if no such provider covers the file.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Log.i(TAG, "opening the installer");
        startActivity(intent);
        // The activity closes behind the installer; the web activity is not launched on this path.
        finish();
    }

    @SuppressWarnings("deprecation")
    private boolean isBuildOfThisApp(File file) {
        try {
            PackageManager pm = getPackageManager();
            String path = file.getAbsolutePath();
            // From Android 9, signers come from signingInfo. The archive must carry this app's
            // package name, and its contents signers must match those of the installed app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (archive == null || !getPackageName().equals(archive.packageName)) return false;
                if (archive.signingInfo == null || own.signingInfo == null) return false;
                return sameSigners(archive.signingInfo.getApkContentsSigners(), own.signingInfo.getApkContentsSigners());
            }
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            // Older platforms may not read signers from an archive; the installer still checks them.
            if (archive.signatures == null || archive.signatures.length == 0) return true;
            return sameSigners(archive.signatures, own.signatures);
        } catch (Exception e) {
            Log.w(TAG, "reading the downloaded file failed: " + e);
            return false;
        }
    }

    /**
     * Compares the signers as sets, so order and duplicates do not matter; a null or empty array
     * on either side counts as no match.
     */
    private static boolean sameSigners(Signature[] a, Signature[] b) {
        if (a == null || b == null || a.length == 0 || b.length == 0) return false;
        return new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(b)));
    }
}
