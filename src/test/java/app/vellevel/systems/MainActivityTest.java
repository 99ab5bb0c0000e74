/*
 * Drives MainActivity under Robolectric against a local HTTPS feed: each test writes version.json
 * into a fresh temporary folder, starts FeedServer on it, builds the activity and idles the main
 * looper until the web-app intent or the update dialog shows. Update tests then click "Update now"
 * and do the system's side of DownloadManager themselves: they copy the served file to the
 * request's destination, mark it successful, register the archive's package name and signer with
 * the shadow package manager, and broadcast completion. The server field is shared by post and
 * stopFeed, and @After stops it after every test that posted.
 */
package app.vellevel.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import updates.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected data of every intent that opens the web app, whichever path leads there.
     */
    private static final String WEB_APP = "https://eldt.example/";
    /**
     * Its file name is the one updateNow writes into the feed folder, so the path resolves to a
     * served file.
     */
    private static final String UPDATE_URL = "https://updates.example/eldt-1.2.0.apk";
    /**
     * updateNow sets this as the installed package's signer; a download signed by it passes, and
     * one signed by the other signature in the rejection test is refused.
     */
    private static final Signature OWN_SIGNER = new Signature("0a0b0c");

    /**
     * A new folder per test, so version.json and update files never carry over between tests.
     */
    @Rule public TemporaryFolder feed = new TemporaryFolder();
    private HttpsServer server;

    @After
    public void stopFeed() {
        // Null when the test never posted; stopping matters because FeedServer always binds port
        // 443, and a leftover server would make the next test's start fail.
        if (server != null) server.stop(0);
    }

    /** Idles the main looper, where the worker's result lands, until done holds. */
    static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s: the sleep lets the worker thread progress, and
        // the idle runs whatever it posted to the main thread.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Rechecks after the loop, so a caller can assert false after the full wait, as the first
        // test does to show nothing else starts.
        return done.getAsBoolean();
    }

    /** The feed stand-in, started after Robolectric's set-up, posts this. */
    private void post(String android) throws Exception {
        // Overwrites the file on every call; the argument is the raw JSON under "android", e.g.
        // post("{\"build\":2}") writes {"android":{"build":2}}.
        Files.writeString(new File(feed.getRoot(), "version.json").toPath(), "{\"android\":" + android + "}");
        // Only the first call starts the server; the handler reads the file on each request, so
        // later posts take effect without a restart.
        if (server == null) server = FeedServer.start(feed.getRoot());
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Intent awaitStarted(MainActivity activity) throws InterruptedException {
        // Peek leaves the intent queued and get consumes it, so a later peek only sees activities
        // started afterwards.
        assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AlertDialog awaitOffer() throws InterruptedException {
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void opensTheWebAppOnceWhenTheFeedCannotBeRead() throws Exception {
        // Nothing is posted, so no server listens and the feed request fails; the app must still
        // open the web app exactly once, which the last line checks over a full five-second wait.
        MainActivity activity = start();
        Intent twa = awaitStarted(activity);
        assertEquals(Intent.ACTION_VIEW, twa.getAction());
        assertEquals(WEB_APP, twa.getDataString());
        assertFalse(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
    }

    @Test
    public void aRecreatedActivityOpensTheWebAppWithoutReadingTheFeed() throws Exception {
        post("{\"build\":3,\"url\":\"" + UPDATE_URL + "\"}");
        // A non-null saved-state bundle, as after recreation: the web app is expected to start
        // during setup without idling, and no offer may appear although build 3 is posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        assertEquals(WEB_APP, shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
    }

    @Test
    public void offersANewerBuildAndLaterOpensTheWebApp() throws Exception {
        // Build 3 is offered here and build 2 is not in the next test, which places the installed
        // build at 2.
        post("{\"build\":3,\"version\":\"1.2.0\",\"notes\":\"Faster sync.\",\"url\":\"" + UPDATE_URL + "\"}");
        MainActivity activity = start();
        AlertDialog offer = awaitOffer();
        assertEquals("Update ready", shadowOf(offer).getTitle().toString());
        String message = shadowOf(offer).getMessage().toString();
        assertTrue(message, message.contains("Version 1.2.0") && message.contains("Faster sync."));
        // Not cancelable, so the user must pick a button; while the dialog shows, nothing has been
        // started.
        assertFalse(shadowOf(offer).isCancelable());
        assertNull(shadowOf(activity).getNextStartedActivity());
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(WEB_APP, awaitStarted(activity).getDataString());
    }

    @Test
    public void aBuildThatIsNotNewerOpensTheWebApp() throws Exception {
        post("{\"build\":2,\"version\":\"1.1.0\",\"url\":\"" + UPDATE_URL + "\"}");
        assertEquals(WEB_APP, awaitStarted(start()).getDataString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Offers build 3, whose file on the feed is this long, and answers "Update now". */
    private MainActivity updateNow(int length) throws Exception {
        // Zero bytes of the given length; 100000 is accepted and 99999 rejected below, so 100000
        // is the smallest size the app installs.
        Files.write(new File(feed.getRoot(), "eldt-1.2.0.apk").toPath(), new byte[length]);
        post("{\"build\":3,\"version\":\"1.2.0\",\"url\":\"" + UPDATE_URL + "\"}");
        MainActivity activity = start();
        // The app compares the download's signer with these signatures; they are set before the
        // click, so before any download completes.
        shadowOf(activity.getPackageManager())
            .getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signedBy(OWN_SIGNER);
        awaitOffer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's work on the main thread, which leaves one DownloadManager request
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {signer});
        return info;
    }

    /** The system's part of the newest download; the package manager reads it as this package and signer. */
    private static ShadowDownloadManager.ShadowRequest complete(MainActivity activity, String packageName, Signature signer)
            throws Exception {
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        // Request ids count up from 0 here, so with one request the newest is id 0.
        long id = downloads.getRequestCount() - 1;
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(id));
        File file = new File(request.getDestination().getPath());
        // Robolectric performs no download, so the test fetches the served file itself and writes
        // it where the app asked.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signingInfo = signedBy(signer);
        // Makes the package manager read the file at this path as packageName signed by signer,
        // since the zero bytes are no real archive.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), archive);
        broadcastCompletion(activity, id);
        return request;
    }

    private static void broadcastCompletion(MainActivity activity, long id) {
        // The id extra lets the app tell its own download from others; id 7 in the last test
        // matches none.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installsADownloadOfThisAppSignedByItsSigners() throws Exception {
        MainActivity activity = updateNow(100_000);
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "eldt-update.apk");
        ShadowDownloadManager.ShadowRequest request = complete(activity, activity.getPackageName(), OWN_SIGNER);
        assertEquals(UPDATE_URL, request.getUri().toString());
        assertEquals(Uri.fromFile(apk), request.getDestination());
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets a content URI from the app's FileProvider with a read grant, and the
        // activity finishes once it has handed over.
        assertTrue(installer.getDataString(), installer.getDataString().startsWith("content://app.vellevel.systems.fileprovider/"));
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aShortForeignOrOtherwiseSignedDownloadOpensTheWebAppInstead() throws Exception {
        // Each case breaks one condition of the accepted download: one byte short, another package
        // name, another signer.
        Object[][] cases = {{99_999, "app.vellevel.systems", OWN_SIGNER}, {100_000, "other.app", OWN_SIGNER},
            {100_000, "app.vellevel.systems", new Signature("0d0e0f")}};
        for (Object[] rejected : cases) {
            // A new activity per case; the server started in the first case keeps serving the
            // rewritten files.
            MainActivity activity = updateNow((Integer) rejected[0]);
            complete(activity, (String) rejected[1], (Signature) rejected[2]);
            assertEquals(WEB_APP, shadowOf(activity).getNextStartedActivity().getDataString());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void ignoresAnotherDownloadAndReleasesItsReceiverAtDestroy() throws Exception {
        MainActivity activity = updateNow(100_000);
        // The only queued request has id 0, so this completion belongs to another download and
        // must change nothing.
        broadcastCompletion(activity, 7);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // Called directly; the app must unregister its completion receiver here.
        activity.onDestroy();
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }
}
