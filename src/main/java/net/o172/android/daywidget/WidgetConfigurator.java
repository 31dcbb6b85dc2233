package net.o172.android.daywidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import net.o172.DayWidget.R;
import net.o172.DayWidget.Widget105Provider;

/**
 * Lets the user pick a style for one newly placed widget and stores it under that widget's id.
 */
public class WidgetConfigurator extends Activity {
    static final String TAG = "WidgetConfigurator";

    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    RadioGroup mStyleChoiceGroup;

    static final String PREFS_NAME = "net.o172.daywidget.prefs";
    static final String PREF_PREFIX = "WID";
    static final String PREF_ROUNDED = "_rounded";
    static final String PREF_STYLE = "_style";

    public static final int STYLE_ROUNDED = 1;
    public static final int STYLE_SQUARE = 2;
    public static final int STYLE_NEWSIZE = 3;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the result to canceled. This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.configurator);

        mStyleChoiceGroup = findViewById(R.id.radio_group);
        // The default choice matches the rounded fallback used when nothing is saved.
        mStyleChoiceGroup.check(R.id.style_choice_classic_rounded);

        findViewById(R.id.button_ok).setOnClickListener(mOnClickListener);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // RESULT_CANCELED is already set, so the host drops the placement.
            finish();
        }
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = WidgetConfigurator.this;

            // Store the selected style in a preference
            int selected = mStyleChoiceGroup.getCheckedRadioButtonId();
            saveStylePref(context, mAppWidgetId, selected);

            // Push widget update to surface with newly set style
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int ids[] = {mAppWidgetId};
            Widget105Provider.updateWidgets(context, appWidgetManager, ids);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            // RESULT_OK with the same id confirms the placement to the host.
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    // Write the widget style config value to a shared preference
    static void saveStylePref(Context context, int appWidgetId, int widgetStyleValue) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        int widgetStyle;
        // Any radio id not matched here is stored as STYLE_ROUNDED.
        if (widgetStyleValue == R.id.style_choice_new_size)
            widgetStyle = STYLE_NEWSIZE;
        else if (widgetStyleValue == R.id.style_choice_classic_square)
            widgetStyle = STYLE_SQUARE;
        else
            widgetStyle = STYLE_ROUNDED;
        // Key per widget, e.g. id 42 gives "WID42_style".
        prefs.putInt(PREF_PREFIX + appWidgetId + PREF_STYLE, widgetStyle);
        // commit() writes before returning, so the updateWidgets call in onClick reads the new
        // style.
        prefs.commit();
    }

    // Read the widget style config value from a shared preference
    public static int loadStylePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0 means no style key is saved, because the style constants start at 1.
        int forcedStyle = prefs.getInt(PREF_PREFIX + appWidgetId + PREF_STYLE, 0);
        if (forcedStyle == 0){
            // No style saved: fall back to the older rounded/square flag
            boolean rounded = prefs.getBoolean(PREF_PREFIX + appWidgetId + PREF_ROUNDED, true);
            if (rounded)
                forcedStyle = STYLE_ROUNDED;
            else
                forcedStyle = STYLE_SQUARE;
        }
        return forcedStyle;
    }
}
