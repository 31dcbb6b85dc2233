/*
 * Drives the day widget provider under Robolectric by placing shadow widgets, writing per-widget
 * preferences and delivering update, disable, system, alarm and click events, then reading back
 * the drawn text, the inflated layout and the alarm schedule. Each test follows the same order:
 * place widgets, set the rounded flag, trigger an event, idle the main looper so the queued
 * receiver work runs, then assert. The helpers share the shadow managers set up before each test.
 * The default time zone is captured when the test instance is built and restored after each test,
 * because one test changes it.
 */
package net.o172.DayWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class Widget105ProviderTest {
    /**
     * Captured before any test body runs, so restoreZone can put back the zone that a test
     * replaced.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private ShadowAppWidgetManager widgets;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Makes each update re-inflate the views, so getViewFor reflects the layout chosen by the
        // latest update instead of reusing the placed one.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private int[] place(int count) {
        // Widgets are placed with the rounded layout, so any other layout seen later must come
        // from the provider redrawing with the stored style.
        return widgets.createWidgets(Widget105Provider.class, R.layout.widget_rounded, count);
    }

    private void setRoundedFlag(int id, boolean rounded) {
        // Writes the per-widget key into the preference file the provider reads; commit stores it
        // synchronously, before the following broadcast is delivered.
        app.getSharedPreferences("net.o172.daywidget.prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("WID" + id + "_rounded", rounded).commit();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // The receiver's onReceive is queued on the main looper, so the looper is idled before
        // anything is read back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id, int viewId) {
        return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
    }

    private String shown(int id) {
        // Joins day-of-week, day-of-month and month text with spaces, for example "WED 5 March".
        return text(id, R.id.dow) + " " + text(id, R.id.dom) + " " + text(id, R.id.mon);
    }

    private int layout(int id) {
        return widgets.getViewFor(id).getSourceLayoutResId();
    }

    private void assertOneAlarmAtNextMidnight() {
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Start of tomorrow in the default zone; the provider is expected to schedule its alarm
        // 500 ms after that, once the date has turned.
        long midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(midnight + 500, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    private void clickLin1(int id) {
        widgets.getViewFor(id).findViewById(R.id.lin1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateDrawsTodayInEachStoredStyleAndSetsMidnightAlarm() {
        int[] ids = place(2);
        setRoundedFlag(ids[1], false);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));

        String today = new SimpleDateFormat("EEE d MMMM", Locale.US).format(new Date());
        // Only the three-letter day name is upper-cased: "Wed 5 March" becomes "WED 5 March".
        assertEquals(today.toUpperCase(Locale.US).substring(0, 3) + today.substring(3), shown(ids[0]));
        assertEquals(R.layout.widget_rounded, layout(ids[0]));
        // ids[0] has no stored flag and falls back to rounded; ids[1] was set to false and draws
        // the classic layout.
        assertEquals(R.layout.widget_classic, layout(ids[1]));
        assertOneAlarmAtNextMidnight();
    }

    @Test
    public void removingLastWidgetCancelsMidnightAlarm() {
        int[] ids = place(1);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        assertOneAlarmAtNextMidnight();

        // DISABLED is addressed to the provider class explicitly, standing for the broadcast the
        // host sends when the last instance is removed.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, Widget105Provider.class));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void systemBroadcastsAndAlarmRedrawInCurrentLocaleAndZoneLeavingOneAlarm() {
        int id = place(1)[0];
        Locale.setDefault(Locale.FRANCE);
        // At UTC+14 the local date differs from the UTC date for much of the day, so a date
        // computed in the wrong zone would show up.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        // Starts at true so the first toggle stores false; the events then alternate between
        // classic and rounded.
        boolean rounded = true;
        for (String action : new String[] {Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_LOCALE_CHANGED, Widget105Provider.ALARM}) {
            // Changing the flag before every event shows that each event re-reads the preference
            // instead of keeping the previous layout.
            rounded = !rounded;
            setRoundedFlag(id, rounded);
            if (action.equals(Widget105Provider.ALARM)) {
                // Fires the alarm that the earlier redraws left scheduled, covering the provider's
                // own ALARM action.
                alarms.fireAlarm(alarms.peekNextScheduledAlarm());
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                broadcast(new Intent(action));
            }

            // The action is the failure message, so a mismatch names the event that drew the wrong
            // layout.
            assertEquals(action, rounded ? R.layout.widget_rounded : R.layout.widget_classic, layout(id));
            // French short day names end with a period, which is dropped
            assertTrue(shown(id), Arrays.asList("LUN", "MAR", "MER", "JEU", "VEN", "SAM", "DIM").contains(text(id, R.id.dow)));
            assertEquals(new SimpleDateFormat("d MMMM", Locale.FRANCE).format(new Date()),
                    text(id, R.id.dom) + " " + text(id, R.id.mon));
            // Every redraw must replace the midnight alarm rather than add one, leaving exactly
            // one scheduled.
            assertOneAlarmAtNextMidnight();
        }
    }

    @Test
    public void tapRedrawsAndOpensCalendar() {
        int id = place(1)[0];
        setRoundedFlag(id, false);
        clickLin1(id);

        assertEquals(R.layout.widget_classic, layout(id));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content://com.android.calendar/time", started.getDataString());
        assertOneAlarmAtNextMidnight();
    }

    @Test
    public void tapWithNoCalendarOnlyRedraws() {
        int id = place(1)[0];
        // With activity checking on, starting an activity that nothing resolves throws, so this
        // passes only if the provider survives that and still redraws.
        shadowOf(app).checkActivities(true);
        setRoundedFlag(id, false);
        clickLin1(id);

        assertEquals(R.layout.widget_classic, layout(id));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
