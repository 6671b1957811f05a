/*
 * Drives the comics app widget under Robolectric's widget and alarm shadows. Before each test a
 * widget is created from the comics_widget layout and the provider gets ACTION_APPWIDGET_ENABLED,
 * after which an UpdateRageComicsWidget alarm is expected to be scheduled. nextComicTitle fires
 * that alarm and waits for the title to change, so each call moves the widget one comic along a
 * feed whose titles are expected in FEED_TITLES order. The tests check the shown comic and that
 * tapping it opens that comic, that the rotation wraps, that removing the widget restarts it, and
 * that disabling cancels alarms and drops the cached comics.
 */
package com.cytetec.ragecomics;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTestCase {

    /**
     * Expected in rotation order; the second keeps its < and > as plain characters, so the widget
     * must show them unescaped.
     */
    private static final List<String> FEED_TITLES = Arrays.asList("One panel is all it takes",
            "When the wifi shows <3 bars >:(", "No thumbnail for this one", "The printer knows");

    private Application app;
    private ShadowAppWidgetManager widgets;
    private ShadowAlarmManager alarms;
    private ComicsAppWidgetProvider provider;
    private int widgetId;

    @Before
    public void addWidget() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        widgetId = widgets.createWidget(ComicsAppWidgetProvider.class, R.layout.comics_widget);
        provider = (ComicsAppWidgetProvider) widgets.getAppWidgetProviderFor(widgetId);
        // ENABLED is sent by hand, as the system would when the first widget is added; both tests
        // rely on the alarm it schedules.
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
    }

    @Test
    public void alarmShowsAComicAndATapOpensIt() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The PendingIntent is unwrapped to its saved intent to read the action.
        assertEquals("UpdateRageComicsWidget",
                shadowOf(alarm.operation).getSavedIntent().getAction());

        String title = nextComicTitle();
        assertEquals(FEED_TITLES.get(0), title);
        View view = widgets.getViewFor(widgetId);
        assertNotNull(((ImageView) view.findViewById(R.id.widget_comic_image)).getDrawable());
        // A set image and a non-empty date show the whole widget was filled, not only its title.
        assertFalse(text(R.id.widget_comic_date).isEmpty());

        // The click fires the layout's PendingIntent, which Robolectric records on the
        // application; the tabs activity built from it must in turn start RageComicActivity for
        // the comic shown, whose title must match.
        view.findViewById(R.id.widget_layout).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(RageComicsTabsActivity.class.getName(), tap.getComponent().getClassName());
        RageComicsTabsActivity tabs =
                Robolectric.buildActivity(RageComicsTabsActivity.class, tap).setup().get();
        Intent opened = shadowOf(tabs).getNextStartedActivity();
        assertEquals(RageComicActivity.class.getName(), opened.getComponent().getClassName());
        RageComicActivity comic =
                Robolectric.buildActivity(RageComicActivity.class, opened).setup().get();
        assertEquals(title, comic.getTitle().toString());
    }

    @Test
    public void rotationReachesEveryComicAndWrapsAndRemovingClearsIt() {
        List<String> shown = new ArrayList<>();
        // Six fires over four comics are expected to give all four and then the first two again,
        // so the rotation wraps.
        for (int i = 0; i < FEED_TITLES.size() + 2; i++) {
            shown.add(nextComicTitle());
        }
        List<String> expected = new ArrayList<>(FEED_TITLES);
        expected.addAll(FEED_TITLES.subList(0, 2));
        assertEquals(expected, shown);

        // After this widget id is deleted, the next fire restarts at the first comic, so its place
        // in the rotation is cleared while the alarm is still there for nextComicTitle to fire.
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        assertEquals(FEED_TITLES.get(0), nextComicTitle());

        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // Disabling cancels every alarm and removes the cached comics for the widget's feed URL.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(((RageComicsApplication) app).getWidgetData()
                .getComics(provider.getComicsUrl(widgetId)));
    }

    /** Fires the update alarm and waits until the widget shows a comic other than the last. */
    private String nextComicTitle() {
        String before = text(R.id.widget_comic_title);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The wait needs the title to differ from the last one, so it needs consecutive comics
        // with distinct titles, as FEED_TITLES has.
        waitFor("the widget's next comic", () -> !text(R.id.widget_comic_title).equals(before));
        return text(R.id.widget_comic_title);
    }

    private String text(int id) {
        // The view is fetched on every call because getViewFor reflects the widget's latest
        // update.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText().toString();
    }
}
