/*
 * Checks MainActivity, the agreement screen: the privacy text with its two links, agree storing a
 * flag and starting AppActivity, decline exiting the process, and the two link dialogs filled from
 * a server. The link tests run a loopback HttpServer, whose last query is kept in requestedQuery,
 * and stopServer shuts it down after each test.
 */
package com.pridavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.pridavik.xnafxd.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private HttpServer server;
    /**
     * Volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String requestedQuery;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void agreeStoresTheFlagAndOpensTheGame() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CharSequence text = ((TextView) activity.findViewById(R.id.txt_privacy)).getText();
        // The shown text must be exactly these five strings, in this order.
        String expected = activity.getString(R.string.privacy_content) + activity.getString(R.string.privacy_user)
                + activity.getString(R.string.and) + activity.getString(R.string.privacy_2) + activity.getString(R.string.argee_txt);
        assertEquals(expected, text.toString());
        Spanned spanned = (Spanned) text;
        ForegroundColorSpan[] red = spanned.getSpans(0, text.length(), ForegroundColorSpan.class);
        // Two red spans and two clickable spans mark the two links.
        assertEquals(2, red.length);
        assertEquals(Color.RED, red[0].getForegroundColor());
        assertEquals(2, spanned.getSpans(0, text.length(), ClickableSpan.class).length);

        activity.findViewById(R.id.btn_agree).performClick();
        // Idling one second lets delayed work after the click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The flag "1" under key agree in the prefs file user_argee is what lets a later start
        // skip the screen, as the next test shows.
        assertEquals("1", activity.getSharedPreferences("user_argee", Context.MODE_PRIVATE).getString("agree", ""));
        assertEquals(AppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEarlierAgreementGoesStraightOn() {
        // commit rather than apply, so the flag is written before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_argee", Context.MODE_PRIVATE).edit().putString("agree", "1").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    @SuppressWarnings("removal")
    public void declineExitsWithoutStoringTheFlag() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SecurityManager previous = System.getSecurityManager();
        // Turns System.exit into a SecurityException so the test survives the exit;
        // checkPermission is left empty so every other check passes, including putting the old
        // manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.findViewById(R.id.btn_unagree).performClick();
            fail("decline must end the process");
        } catch (SecurityException e) {
            // The message carries the exit status, which must be 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally so that later tests run without this manager.
            System.setSecurityManager(previous);
        }
        // Decline leaves no flag and starts no activity.
        assertEquals("", activity.getSharedPreferences("user_argee", Context.MODE_PRIVATE).getString("agree", ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void agreementLinkShowsTheServedTextWithStyledTitles() throws Exception {
        // The served body marks a title with [[ ]] and separates parts with |||; both markers are
        // dropped, and a newline ends the text.
        TextView content = openDialogFromLink(0, "开头|||[[第一条]]|||条款内容");
        assertEquals("开头第一条条款内容\n", content.getText().toString());
        // The request carries a channel parameter, which is null in this setup.
        assertEquals("channel=null", requestedQuery);
        Spanned spanned = (Spanned) content.getText();
        int title = content.getText().toString().indexOf("第一条");
        StyleSpan[] styles = spanned.getSpans(title, title + 3, StyleSpan.class);
        // The title is bold and orange, rgb(218, 106, 6); the last style span over it is the one
        // checked.
        assertEquals(Typeface.BOLD, styles[styles.length - 1].getStyle());
        assertEquals(Color.rgb(218, 106, 6), spanned.getSpans(title, title + 3, ForegroundColorSpan.class)[0].getForegroundColor());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Link 0 opens the dialog titled privacy_user_title.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.privacy_user_title),
                ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        dialog.findViewById(R.id.btn_close).performClick();
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void privacyLinkShowsPlainTextAsItIs() throws Exception {
        // A literal backslash-n in the body becomes a line break.
        TextView content = openDialogFromLink(1, "第一行\\n第二行");
        assertEquals("第一行\n第二行\n", content.getText().toString());
    }

    /** Serves body on loopback, points the activity's URLs at it and taps link number index. */
    private TextView openDialogFromLink(int index, String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/site/privacy", exchange -> {
            requestedQuery = exchange.getRequestURI().getQuery();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/site/privacy";
        // Both URL fields are overwritten after setup and before the tap, so either link fetches
        // from the loopback server.
        activity.argeementUrl = url;
        activity.privaceUrl = url;
        TextView privacy = activity.findViewById(R.id.txt_privacy);
        Spanned text = (Spanned) privacy.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Calling onClick directly stands for the tap; index 0 is the first link in the text.
        links[index].onClick(privacy);
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.txt_content);
        long deadline = System.currentTimeMillis() + 10000;
        // The content arrives from another thread, so the loop idles the main looper every 20 ms
        // for up to 10 s until text appears.
        while (content.getText().length() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return content;
    }
}
