/*
 * Exercises the widget configuration activity under Robolectric: it is launched the way a host
 * launches it, through the manifest's configure filter, a style is picked and confirmed, and the
 * tests check the layout drawn for the widget, the result handed back and the finish. The picked
 * style must persist so that a later date-changed broadcast redraws each widget in it. The static
 * save and load helpers are tested directly, including the fallback from the per-widget style to
 * the boolean rounded flag.
 */
package net.o172.android.daywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.RadioGroup;

import net.o172.DayWidget.R;
import net.o172.DayWidget.Widget105Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfiguratorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the configurator as the host does on placing a widget: through the manifest's filter. */
    private WidgetConfigurator start(Integer appWidgetId) {
        // setPackage limits resolution to this app, so the assertion below fails if the manifest
        // stops routing CONFIGURE to the configurator.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.getPackageName());
        ResolveInfo declared = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(WidgetConfigurator.class.getName(), declared.activityInfo.name);
        // A null id leaves the extra absent, simulating a launch without a widget.
        if (appWidgetId != null)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // setup() runs create, start and resume, so the activity has already read the intent and
        // inflated its views.
        return Robolectric.buildActivity(WidgetConfigurator.class, intent).setup().get();
    }

    @Test
    public void pickedStyleIsStoredDrawnAndReturnedPerWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int[] ids = widgets.createWidgets(Widget105Provider.class, R.layout.widget_rounded, 2);
        int[] choices = {R.id.style_choice_new_size, R.id.style_choice_classic_square};
        int[] layouts = {R.layout.widget_newsize, R.layout.widget_classic};

        for (int i = 0; i < ids.length; i++) {
            WidgetConfigurator configurator = start(ids[i]);
            RadioGroup group = configurator.findViewById(R.id.radio_group);
            // Before any choice the rounded radio is preselected.
            assertEquals(R.id.style_choice_classic_rounded, group.getCheckedRadioButtonId());
            group.check(choices[i]);
            configurator.findViewById(R.id.button_ok).performClick();

            assertEquals(layouts[i], widgets.getViewFor(ids[i]).getSourceLayoutResId());
            ShadowActivity result = shadowOf(configurator);
            assertEquals(Activity.RESULT_OK, result.getResultCode());
            // The result must carry back the same widget id; the default of -1 makes a missing
            // extra fail the check.
            assertEquals(ids[i], result.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
            assertTrue(configurator.isFinishing());
        }

        // A date-changed broadcast redraws every widget from stored preferences, so each must keep
        // the style picked for it rather than the rounded layout it was placed with.
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < ids.length; i++)
            assertEquals(layouts[i], widgets.getViewFor(ids[i]).getSourceLayoutResId());
    }

    @Test
    public void startWithoutWidgetIdCancels() {
        WidgetConfigurator configurator = start(null);
        assertTrue(configurator.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configurator).getResultCode());
    }

    @Test
    public void styleIsStoredPerRadioAndFallsBackToTheRoundedFlag() {
        int[] radios = {R.id.style_choice_classic_rounded, R.id.style_choice_classic_square,
                R.id.style_choice_new_size, R.id.button_ok};
        int[] styles = {WidgetConfigurator.STYLE_ROUNDED, WidgetConfigurator.STYLE_SQUARE,
                WidgetConfigurator.STYLE_NEWSIZE, WidgetConfigurator.STYLE_ROUNDED};
        for (int i = 0; i < radios.length; i++) {
            // The loop index doubles as the widget id, giving widgets 0 to 3 separate keys.
            WidgetConfigurator.saveStylePref(app, i, radios[i]);
            assertEquals(styles[i], WidgetConfigurator.loadStylePref(app, i));
        }

        // Widget 7 has nothing stored, so it loads as rounded.
        assertEquals(WidgetConfigurator.STYLE_ROUNDED, WidgetConfigurator.loadStylePref(app, 7));
        // Writes the boolean flag keys directly; widget 2 already holds the new-size style saved
        // in the loop.
        app.getSharedPreferences(WidgetConfigurator.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("WID7_rounded", false).putBoolean("WID2_rounded", false).commit();
        // With only the flag stored and set to false, widget 7 loads as square.
        assertEquals(WidgetConfigurator.STYLE_SQUARE, WidgetConfigurator.loadStylePref(app, 7));
        // A stored style wins over the older flag
        assertEquals(WidgetConfigurator.STYLE_NEWSIZE, WidgetConfigurator.loadStylePref(app, 2));
    }
}
