/*
 * Tests the HTTP service under Robolectric: get builds an intent carrying a GET, a
 * StringResponseHandler and a Messenger whose main-looper handler copies each incoming message
 * into the shared list, then creates and starts the service. waitForMessage polls that list
 * through AppRun.waitFor until a message with the wanted arg1 appears. The one test first fetches
 * the config from port 8765 on the loopback address and checks the 200 payload. It then aims a
 * request at a socket that never answers, cancels it by broadcast, and checks that only progress
 * and cancel messages ever arrive.
 */
package com.bririlin.appstudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.bririlin.android.AppRun;
import com.bririlin.appstudio.util.download.ParcelableHttpGet;
import com.bririlin.appstudio.util.download.StringResponseHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** HttpClientService, started by a caller in the running app, runs the GET its intent hands it and
 * reports over the intent's Messenger; CANCEL_ACTION aborts it. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientServiceTest {
    @Rule
    public AppRun app = new AppRun();

    /**
     * Filled by the handler in get and read by waitForMessage; it is cleared between the two
     * requests so the second phase sees only its own replies.
     */
    private final List<Message> messages = new ArrayList<Message>();

    /** Starts the service as a caller does, with a GET of this URL; its messages collect in {@link #messages}. */
    private void get(String url) {
        ParcelableHttpGet request = new ParcelableHttpGet();
        request.setURI(URI.create(url));
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Message.obtain copies the message because the looper recycles the original once
                // handleMessage returns, which would reset its fields.
                messages.add(Message.obtain(message));
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HttpClientService.class)
                .putExtra(HttpClientService.MESSENGER_EXTRA, messenger)
                .putExtra(HttpClientService.REQUEST_EXTRA, request)
                .putExtra(HttpClientService.HANDLER_EXTRA, new StringResponseHandler());
        // The service starts with no flags and start id 1; replies come later on the main looper,
        // so callers must wait instead of reading the list at once.
        Robolectric.buildService(HttpClientService.class, intent).create().startCommand(0, 1);
    }

    private Message waitForMessage(final int code) throws Exception {
        return AppRun.waitFor(new Callable<Message>() {
            public Message call() {
                // Scans in arrival order and returns the first message whose arg1 equals code, or
                // null while none has come.
                for (Message message : messages) {
                    // arg1 carries both HTTP statuses such as 200 and the service's own codes such
                    // as SERVICE_PROGRESS.
                    if (message.arg1 == code) {
                        return message;
                    }
                }
                return null;
            }
        });
    }

    @Test
    public void theResponseReachesTheMessengerAndCancelAbortsARequestStillWaiting() throws Exception {
        app.launch();
        get("http://127.0.0.1:8765/config/application.json");
        // obj is a String because a StringResponseHandler was passed with the request.
        String json = (String) waitForMessage(200).obj;
        assertTrue(json.contains("\"id\": \"nip-2026-12\""));

        messages.clear();
        // Port 0 picks a free port and accept is never called, so the connection can open but no
        // response bytes come and the request keeps waiting.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            get("http://127.0.0.1:" + silent.getLocalPort() + "/config/application.json");
            HttpClientService.ProgressMessage progress =
                    (HttpClientService.ProgressMessage) waitForMessage(HttpClientService.SERVICE_PROGRESS).obj;
            // A progress of 0 shows the request began but received nothing.
            assertEquals(0, progress.percent);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(HttpClientService.CANCEL_ACTION));
            waitForMessage(HttpClientService.SERVICE_CANCELLED);
            // The pause and looper idle let any late message reach the list before the loop checks
            // that nothing other than progress or cancel was sent.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            for (Message message : messages) {
                assertTrue(message.arg1 == HttpClientService.SERVICE_PROGRESS
                        || message.arg1 == HttpClientService.SERVICE_CANCELLED);
            }
        } finally {
            // Closed in finally so the port is released even when an assertion fails.
            silent.close();
        }
    }
}
