/*
 * Runs the app's startup version check against a local Gateway chosen through the
 * voice_order.gateway property. An answer above the app's version must show an update dialog that
 * cannot be cancelled; its button opens the gateway's update page and finishes the activity. The
 * other answers tried must show no dialog.
 */
package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.taltatra.voice_order_app.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.FlutterHost.Dart;
import standin.Gateway;

public class VersionCheckTaskTest extends AppTestBase {
    @Test
    public void minimumAboveVersionForcesUpdate() throws Exception {
        try (Gateway gateway = new Gateway(0, "2")) {
            // Set before launch(), because the check runs as the app starts.
            System.setProperty("voice_order.gateway", gateway.url());
            launch();
            Dart.awaitVersionCheck();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("版本过低，必须更新 false", shadowOf(dialog).getTitle() + " " + shadowOf(dialog).isCancelable());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Lets the work posted by the click run before the test looks for the started
            // activity.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(gateway.url() + "/update", shadowOf(act).getNextStartedActivity().getDataString());
            assertTrue(act.isFinishing());
        }
    }

    @Test
    public void otherAnswersLetTheAppThrough() throws Exception {
        try (Gateway low = new Gateway(0, "1"); Gateway text = new Gateway(0, "abc")) {
            // at the app's version, a 404, a body that is not a number, no gateway at all
            for (String url : new String[] {low.url(), low.url() + "/x", text.url(), "http://127.0.0.1:1"}) {
                System.setProperty("voice_order.gateway", url);
                launch();
                Dart.awaitVersionCheck();
                // The url labels the failure, so a dialog shows which of the four cases let it
                // through.
                assertNull(url, ShadowAlertDialog.getLatestAlertDialog());
            }
        }
    }
}
