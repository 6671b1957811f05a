/*
 * Robolectric tests of the analytics in the app: a session that survives short gaps between
 * activities, events logged for the different ways of opening a comic, an install ping sent once
 * with event counts kept across simulated process starts, and stored sessions sent at the next
 * start. Each test sets a unique variant marker and looks for it in the recorded server pings, so
 * lines left by other tests cannot match. Static state is read through reflection, and
 * restartProcess resets it and reruns the application's onCreate to act as a new process.
 * Background work is awaited by polling with waitFor.
 */
package com.cytetec.ragecomics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bravibex.BraviBex;
import com.bravibex.obj.Event;
import com.bravibex.obj.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AnalyticsTest extends AppTestCase {

    /**
     * nanoTime makes the marker differ per test instance, so pings recorded earlier never match
     * this test's checks.
     */
    private final String marker = "d" + System.nanoTime();
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void anOpenedComicIsSentInTheSessionThreeSecondsAfterTheLastPause() throws Exception {
        // The check below expects the ping to carry the whole variant, including the part after
        // the ampersand.
        BraviBex.setVariant(marker + "&kept");
        ActivityController<RageComicsTabsActivity> tabs =
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup();
        // Captured once and later compared by identity, to show the same session object is still
        // current.
        Session session = (Session) getStatic(BraviBex.class, "sSession");
        Intent open = clickFirstFeaturedRow(tabs.get());
        String comicId = RageComicActivity.getComicFromIntent(open).getComicId();
        // A gap of two seconds after pausing the tabs, before the comic opens, keeps the session
        // alive.
        tabs.pause();
        advance(2);
        ActivityController<RageComicActivity> comic =
                Robolectric.buildActivity(RageComicActivity.class, open).setup();
        advance(2);
        assertSame(session, getStatic(BraviBex.class, "sSession"));

        comic.pause();
        // Two seconds after the last pause the session is still current, and one second later it
        // has been cleared, so it ends three seconds after that pause.
        advance(2);
        assertSame(session, getStatic(BraviBex.class, "sSession"));
        advance(1);
        assertNull(getStatic(BraviBex.class, "sSession"));
        // The sent session must carry the variant, its start and end times, and a Comic event
        // whose parameters hold the opened comic's id.
        waitFor("the session ping", () -> !pings("/api/v1/session", "v=" + marker + "&kept",
                "s=" + session.getStarted(), "e=" + session.getEnded(),
                "\"Comic\":[{", "\"p\":{\"id\":\"" + comicId + "\"}").isEmpty());
        // The session's file is deleted once it has been sent.
        waitFor("the sent session file to go", () -> sessionFiles().length == 0);
    }

    @Test
    public void widgetAndIdOpeningsLogTheirEvents() throws Exception {
        Activity any = Robolectric.buildActivity(Activity.class).setup().get();
        // Resumes a plain activity first so a session is already open before the app's activities
        // log into it.
        BraviBex.onActivityResumed(any);
        Intent widget = new Intent(app, RageComicsTabsActivity.class);
        // The widget passes the whole comic as serialized bytes.
        widget.putExtra(RageComicActivity.ComicKey, Utils.serializeObjectToByteArray(comic("q7r2b")));
        Robolectric.buildActivity(RageComicsTabsActivity.class, widget).setup();
        // Only an id is passed here, so the comic has to be fetched in the background before its
        // events appear, hence the wait below.
        Intent byId = new Intent(app, RageComicActivity.class).putExtra(RageComicActivity.ComicIdKey, "q7r2h");
        Robolectric.buildActivity(RageComicActivity.class, byId).setup();

        Session session = (Session) getStatic(BraviBex.class, "sSession");
        List<String> logged = new ArrayList<>();
        waitFor("the comic fetched by id", () -> {
            logged.clear();
            // The event list is copied because the background fetch may add events while it is
            // read; the result is rebuilt on each poll.
            for (Event event : new ArrayList<>(session.getEvents())) {
                if (event.getName().startsWith("Comic")) {
                    // Each entry is the event name followed by its id parameter, or nothing when
                    // the event has no parameters, so "ComicFromIdq7r2h" is ComicFromId with id
                    // q7r2h.
                    logged.add(event.getName() + (event.getParameters() == null ? "" : event.getParameters().get("id")));
                }
            }
            return logged.size() == 3;
        });
        assertEquals(Arrays.asList("ComicFromWidget", "ComicFromIdq7r2h", "Comicq7r2h"), logged);
    }

    @Test
    public void installIsPingedOnceAndEventCountsAddUpAcrossRuns() throws Exception {
        // Clearing the preferences removes HAS_RECORDED_INSTALL, so the next start counts as a
        // fresh install.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        restartProcess();
        waitFor("the install ping", () -> pings("/api/v1/install", "v=" + marker).size() == 1);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("HAS_RECORDED_INSTALL", false));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BraviBex.onActivityResumed(activity);
        BraviBex.logEventWithName("Comic");
        BraviBex.logEventWithName("Comic");
        // Pausing saves the counts, which the check below reads back from the EventCounts file.
        BraviBex.onActivityPaused(activity);
        waitFor("the saved counts", () -> Integer.valueOf(2).equals(savedCounts().get("Comic")));

        restartProcess();
        BraviBex.logEventWithName("Comic");
        // The two saved counts plus the one logged after the restart give 3.
        waitFor("the merged counts", () -> Integer.valueOf(3).equals(overallCounts().get("Comic")));
        // The install flag kept in the preferences stops a second install ping.
        assertEquals(1, pings("/api/v1/install", "v=" + marker).size());
        BraviBex.setContext(app);
        // Calling setContext again and letting background work run must not load the stored counts
        // a second time and raise the total.
        idle(300);
        assertEquals(Integer.valueOf(3), overallCounts().get("Comic"));

        // A key that getKey found, then setContext alone, also loads the stored counts.
        resetStatics();
        // The file still holds 2, because the third event was never followed by a pause that saves
        // the counts.
        setStatic(BraviBex.class, "Key", "YOUR_BRAVIBEX_KEY");
        BraviBex.setContext(app);
        waitFor("the loaded counts", () -> Integer.valueOf(2).equals(overallCounts().get("Comic")));
    }

    @Test
    public void pendingSessionsAreSentAndDeletedAtTheNextStart() throws Exception {
        Session session = new Session();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("id", marker);
        session.addEvent(new Event("Comic", false, parameters));
        session.addEvent(new Event("Reading", true, null));
        session.addEvent(new Event("Reading", true, null));
        // Comic was not logged as timed, so there is nothing to end; the first open Reading, the
        // event at index 1, is the one ended.
        assertNull(session.endEventNamed("Comic"));
        assertSame(session.getEvents().get(1), session.endEventNamed("Reading"));
        session.end();
        assertTrue(session.save(app).isFile());
        // A file that is not a session sits next to the saved one and must be removed as well.
        try (FileOutputStream junk = new FileOutputStream(new File(Session.getSessionsDirectory(app), "junk"))) {
            junk.write("not a session".getBytes());
        }

        restartProcess();
        // The ended Reading is expected with both times, followed by the second Reading, which was
        // never ended, so only its start is matched.
        String ended = "{\"s\":\"" + session.getStarted() + "\",\"e\":\"" + session.getEvents().get(1).getEnded() + "\"}";
        waitFor("the pending session ping", () -> !pings("/api/v1/session",
                "\"p\":{\"id\":\"" + marker + "\"}", "\"Reading\":[" + ended + ",{\"s\":").isEmpty());
        waitFor("both files to go", () -> sessionFiles().length == 0);
    }

    private void restartProcess() throws Exception {
        resetStatics();
        // Set before onCreate so the pings sent during start-up carry this test's marker.
        BraviBex.setVariant(marker);
        ((RageComicsApplication) app).onCreate();
    }

    private static void advance(int seconds) {
        // Moves the main looper's clock forward, running every task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private File[] sessionFiles() {
        return Session.getSessionsDirectory(app).listFiles();
    }

    private static RageComic comic(String id) {
        RageComic comic = new RageComic();
        comic.setComicId(id);
        comic.setTitle("Widget comic");
        return comic;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Integer> overallCounts() {
        try {
            Map<String, Integer> counts = (Map<String, Integer>) getStatic(BraviBex.class, "sOverallCounts");
            // Before the counts are loaded the field is null; an empty map keeps the waitFor
            // conditions false instead of failing.
            return counts == null ? new HashMap<>() : counts;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Integer> savedCounts() {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(app.getFilesDir(), "EventCounts")))) {
            return (Map<String, Integer>) in.readObject();
        } catch (Exception e) {
            // A missing or unreadable file reads as no counts, so polling simply continues.
            return new HashMap<>();
        }
    }

    private static List<String> pings(String... parts) {
        List<String> found = new ArrayList<>();
        try {
            for (String line : serverPings().split("\n")) {
                // A line matches when it contains every part, in any order.
                if (Arrays.stream(parts).allMatch(line::contains)) {
                    found.add(line);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return found;
    }
}
