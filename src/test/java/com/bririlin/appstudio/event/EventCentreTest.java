/*
 * Checks how EventCentre delivers events: send queues each event on the main looper, and listeners
 * registered for its type receive it only once that looper runs, in the order sent. Each listener
 * appends "name:issueId" to a shared log and adds "(worker)" when called off the main thread, so a
 * single string comparison checks who got what, in which order and on which thread. Each test gets
 * its own centre and log.
 */
package com.bririlin.appstudio.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.bririlin.appstudio.install.IssueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Events reach the listeners of their type on the main thread, in order, until unregistered. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventCentreTest {
    private final EventCentre centre = new EventCentre();
    private final List<String> log = new ArrayList<String>();

    private EventListener listener(final String name) {
        return new EventListener() {
            public void handleEvent(Event event) {
                boolean main = Looper.myLooper() == Looper.getMainLooper();
                log.add(name + ":" + event.getStringProperty("ISSUE_ID") + (main ? "" : "(worker)"));
            }
        };
    }

    private void send(String type, String issueId) {
        Bundle properties = new Bundle();
        properties.putString("ISSUE_ID", issueId);
        centre.send(type, properties);
    }

    private void idle() {
        // Runs every task queued on Robolectric's main looper; until this is called, no event is
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eventsFromAWorkerReachTheListenersOfTheirTypeOnTheMainThreadInOrder() throws Exception {
        centre.registerEventListener(listener("a"), "START", "END");
        centre.registerEventListener(listener("b"), "END");
        Thread worker = new Thread() {
            public void run() {
                send("START", "1");
                send("END", "2");
                send("OTHER", "3");
                send("START", "4");
            }
        };
        worker.start();
        worker.join();
        // After join all four sends are done, yet the log is empty, so none was delivered on the
        // worker thread.
        assertEquals("[]", log.toString());
        idle();
        // START 1 reaches a; END 2 reaches a and then b in registration order; OTHER has no
        // listener; START 4 reaches a. No entry carries "(worker)".
        assertEquals("[a:1, a:2, b:2, a:4]", log.toString());
    }

    @Test
    public void unregisteredListenersGetNoMoreEventsEvenDuringADelivery() {
        final EventListener b = listener("b");
        final EventListener c = listener("c");
        centre.registerEventListener(new EventListener() {
            public void handleEvent(Event event) {
                log.add("a");
                // The single-argument unregister removes b from every type it was registered for.
                centre.unregisterEventListener(b);
            }
        }, "END");
        centre.registerEventListener(b, "START", "END");
        centre.registerEventListener(c, "START", "END");
        send("START", "1");
        idle();
        centre.unregisterEventListener("START", c);
        send("START", "2");
        send("END", "3");
        idle();
        // START 1 reaches b and c; START 2 reaches only b, since c was removed from START alone;
        // END 3 reaches a first, which unregisters b, so b misses it while c still gets it.
        assertEquals("[b:1, c:1, b:2, a, c:3]", log.toString());
    }

    @Test
    public void anIssueListenerHandlesOnlyItsIssuesEvents() {
        centre.registerEventListener(new IssueEventListener() {
            public String getIssueIdentifier() {
                return "nov";
            }

            public void handleIssueEvent(Event event) {
                log.add(event.getStringProperty("ISSUE_ID"));
            }
        }, "ISSUE_INSTALL_COMPLETE");
        send("ISSUE_INSTALL_COMPLETE", "oct");
        send("ISSUE_INSTALL_COMPLETE", "nov");
        // An event sent with no properties carries no issue id, so the issue filter drops it too,
        // as it does October's.
        centre.send("ISSUE_INSTALL_COMPLETE");
        idle();
        assertEquals("[nov]", log.toString());
    }
}
