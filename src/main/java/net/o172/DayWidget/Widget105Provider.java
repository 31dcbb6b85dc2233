/*
 * Draws a date widget showing the short weekday, the day of month and the long month name, with a
 * layout picked per widget from the style that WidgetConfigurator.loadStylePref returns. Date,
 * time, timezone and locale changes and screen-on all trigger a redraw of every instance, as does
 * a self-set alarm just after midnight. Each redraw also schedules the next alarm, forming a daily
 * chain that onDisabled cancels. Tapping a widget broadcasts CLICK back to this class, which
 * redraws and then opens the calendar.
 */
package net.o172.DayWidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;

import net.o172.android.daywidget.WidgetConfigurator;

public class Widget105Provider extends AppWidgetProvider {
    private static final String TAG = "Widget105Provider";

    /**
     * Custom actions that reach onReceive only through the explicit intents this class builds for
     * the alarm and the click.
     */
    public static String ALARM = "net.o172.android.daywidget.alarm";
    public static String CLICK = "net.o172.android.daywidget.click";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, String.format("onReceive: %s", intent.getAction()));
        // The base class routes the standard widget broadcasts to onUpdate and onDisabled before
        // the custom actions below are checked.
        super.onReceive(context, intent);
        String action = intent.getAction();

        // Update on any of the widget update event
        if ((Intent.ACTION_DATE_CHANGED.equals(action)) ||
                (Intent.ACTION_SCREEN_ON.equals(action)) ||
                (Intent.ACTION_TIME_CHANGED.equals(action)) ||
                (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) ||
                (Intent.ACTION_LOCALE_CHANGED.equals(action)) ||
                (ALARM.equals(action)))
            onAlarm(context);

        // Force the widget update on click and open the calendar
        if (CLICK.equals(action)) {
            // The redraw runs before the launch, so a tap also corrects a stale date and re-arms
            // the midnight alarm.
            onAlarm(context);
            launchCalendar(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i(TAG, String.format("onUpdate: %s", appWidgetIds));

        // Proceed with widget drawing
        updateWidgets(context, appWidgetManager, appWidgetIds);

        // Set the next alarm
        setAlarm(context);
    }

    /**
     * Static so the configurator can draw a single new widget; the clock is read once, so every id
     * in one call shows the same date.
     */
    public static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i(TAG, String.format("updateWidgets: %s", appWidgetIds));

        // Get the data from the time
        Calendar calendar = Calendar.getInstance();
        // A short name ending in a period, such as "MON.", loses it and becomes "MON".
        String dow = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase(Locale.getDefault());
        if (dow.endsWith("."))
            dow = dow.substring(0, dow.length() - 1);
        // Not zero-padded: the 5th gives "5".
        String dom = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        String mon = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());

        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];

            // Load the widget style to know what layout to use
            int layoutId;
            // STYLE_SQUARE maps to the classic layout, and any value other than 2 or 3 falls back
            // to the rounded one.
            int style = WidgetConfigurator.loadStylePref(context, appWidgetId);
            if (style == WidgetConfigurator.STYLE_NEWSIZE)
                layoutId = R.layout.widget_newsize;
            else if (style == WidgetConfigurator.STYLE_SQUARE)
                layoutId = R.layout.widget_classic;
            else
                layoutId = R.layout.widget_rounded;

            RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

            // Clicking the widget broadcasts CLICK, which refreshes and launches Calendar
            Intent intent = new Intent(context, Widget105Provider.class);
            intent.setAction(CLICK);
            // The same component, action and request code 0 are used for every widget, so all
            // instances share one PendingIntent and the broadcast carries no widget id.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.lin1, pendingIntent);

            // Update the view
            views.setTextViewText(R.id.dow, dow);
            views.setTextViewText(R.id.dom, dom);
            views.setTextViewText(R.id.mon, mon);

            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    // Set the next alarm
    public void setAlarm(Context context) {

        // Create a Pending intent with the alarm operation
        Intent updateIntent = new Intent(context, Widget105Provider.class);
        updateIntent.setAction(ALARM);
        // It matches the intent built in onDisabled, so cancel finds this alarm, and each
        // reschedule replaces the previous alarm instead of adding one.
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Next midnight is found by moving one day ahead and zeroing the time, e.g. 23:59:30 on
        // the 3rd gives 00:00:00.500 on the 4th.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // The half second past midnight makes the Calendar read during the redraw already fall on
        // the new day.
        midnight.set(Calendar.MILLISECOND, 500);
        long midnightInMs = midnight.getTimeInMillis();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From KitKat, set() may be delivered late, so setExact keeps the change on time;
        // RTC_WAKEUP fires even while the device sleeps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, midnightInMs, updatePendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, midnightInMs, updatePendingIntent);
        long now = System.currentTimeMillis();

        Log.i(TAG, String.format("setAlarm: set in %ds %s", (midnightInMs - now)/1000, midnight));

    }

    /**
     * Every refresh action passes through here, so any of them also pushes the alarm to the coming
     * midnight.
     */
    public void onAlarm(Context context) {
        Log.i(TAG, "onAlarm");

        updateAllWidgets(context);
        setAlarm(context);
    }

    // The last widget is removed: cancel the midnight alarm so the chain stops
    @Override
    public void onDisabled(Context context) {
        // PendingIntents match on component, action and request code, so this rebuilt intent
        // identifies the alarm set in setAlarm.
        Intent updateIntent = new Intent(context, Widget105Provider.class);
        updateIntent.setAction(ALARM);
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(updatePendingIntent);
    }

    // Update all widgets
    public void updateAllWidgets(Context context) {
        Log.i(TAG, "updateAllWidgets");

        // Get the list of all widgets
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Covers every placed instance of this provider; with none, the loop in updateWidgets
        // draws nothing.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget105Provider.class));

        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    public void launchCalendar(Context context) {
        Intent callCalendarIntent = new Intent();
        String uriString = "content://com.android.calendar/time";
        callCalendarIntent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the context here is not an Activity.
        callCalendarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Uri uri = Uri.parse(uriString);
        callCalendarIntent.setData(uri);
        // Without an app that handles this URI, the exception is dropped and a tap only refreshes
        // the widget.
        try {
            context.startActivity(callCalendarIntent);
        } catch (ActivityNotFoundException ignored) {}
    }
}
