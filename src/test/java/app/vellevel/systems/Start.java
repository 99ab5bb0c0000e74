/*
 * Runs the app once for a person to watch: FeedServer serves the folder named by the feed system
 * property, stubs/feed by default. The activity then starts, and after a wait for a dialog or a
 * started activity the run prints the ELDTUpdate log lines, followed by either the offer's text or
 * the opened URL.
 */
package app.vellevel.systems;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import updates.FeedServer;

/** The start command (README): the app under Robolectric against the feed stand-in serving -Dfeed. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        HttpsServer feed = FeedServer.start(new File(System.getProperty("feed", "stubs/feed")));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The wait's result is ignored: if neither appears within about five seconds, only the
            // log lines are printed.
            MainActivityTest.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                || shadowOf(activity).peekNextStartedActivity() != null);
            ShadowLog.getLogsForTag("ELDTUpdate").forEach(log -> System.out.println("ELDTUpdate: " + log.msg));
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            if (offer != null) {
                ShadowAlertDialog shown = shadowOf(offer);
                System.out.println("Dialog: " + shown.getTitle() + "\n" + shown.getMessage() + "\n[Later] [Update now]");
            } else if (opened != null) {
                System.out.println("Opened the web app: " + opened.getDataString());
            }
        } finally {
            // Frees port 443 even when the run throws.
            feed.stop(0);
        }
    }
}
