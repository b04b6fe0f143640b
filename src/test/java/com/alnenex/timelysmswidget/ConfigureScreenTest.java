/*
 * Robolectric tests for the widget configure activity. Edits show up at once in the preview and in
 * WidgetSettings. Add finishes with RESULT_OK, returns the widget id, broadcasts an update for
 * that id, and writes a '~'-separated settings string. Number fields are clamped when an editor
 * action fires, and a missing id or permission closes the screen cancelled. launch is shared by
 * the other screen tests.
 */
package com.alnenex.timelysmswidget;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnenex.timelysmswidget.start.HomeScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConfigureScreenTest extends WidgetTestCase {

    /**
     * A null id leaves out the extra; setup drives the activity through create, start and resume.
     */
    static SmsWidgetConfigureActivity launch(Integer widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        if (widgetId != null) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        }
        return Robolectric.buildActivity(SmsWidgetConfigureActivity.class, intent).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void addSavesTheEditedSettingsAndUpdatesTheWidget() {
        HomeScreen.installPhone(app, Collections.<String>emptyList());
        SmsWidgetConfigureActivity screen = launch(7);
        // The default header appears both in the field and in the widget preview.
        assertEquals("Latest SMS", text(screen, R.id.configHeaderText));
        assertEquals("Latest SMS", text(screen, R.id.smsWidgetHeaderText));

        ((EditText) screen.findViewById(R.id.configHeaderText)).setText("Family");
        // Settings change without pressing Add.
        assertEquals("Family", text(screen, R.id.smsWidgetHeaderText));
        assertEquals("Family", WidgetSettings.getHeaderText());

        EditText maxEntries = screen.findViewById(R.id.configMaxEntries);
        maxEntries.setText("80");
        // The clamp runs on the editor action: 80 becomes 50 here, and 70 becomes 49 in the next
        // field.
        maxEntries.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("50", maxEntries.getText().toString());
        EditText expandMax = screen.findViewById(R.id.configExpandMaxRec);
        expandMax.setText("70");
        expandMax.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("49", expandMax.getText().toString());

        ((Spinner) screen.findViewById(R.id.configPictureType)).setSelection(2);
        // The spinner delivers its selection through the main looper; index 2 is Circle.
        ShadowLooper.idleMainLooper();
        assertEquals(WidgetSettings.PictureRoundingType.Circle, WidgetSettings.getPictureRoundType());

        ((SeekBar) screen.findViewById(R.id.configMainBgOpacity)).setProgress(128);
        assertEquals(128, Color.alpha(WidgetSettings.getBgColor()));
        assertEquals(WidgetSettings.getBgColor(),
                ((ColorDrawable) screen.findViewById(R.id.smsWidgetBackground).getBackground()).getColor());

        screen.findViewById(R.id.add_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(7, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The first broadcast is the update, carrying only widget 7 in KEY_WIDGET_IDS.
        Intent update = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertArrayEquals(new int[] {7}, update.getIntArrayExtra(Constants.KEY_WIDGET_IDS));
        String saved = app.getSharedPreferences(Constants.PREFS_FILE, Context.MODE_PRIVATE)
                .getString(Constants.KEY_SETTINGS, "");
        // The saved string begins with max entries, header text and picture type; the expand limit
        // appears later as its own field.
        assertTrue(saved, saved.startsWith("50~Family~Circle~"));
        assertTrue(saved, saved.contains("~49~"));
    }

    @Test
    public void typedNumbersAreClampedFromBelow() {
        HomeScreen.installPhone(app, Collections.<String>emptyList());
        SmsWidgetConfigureActivity screen = launch(7);

        EditText maxEntries = screen.findViewById(R.id.configMaxEntries);
        maxEntries.setText("1");
        maxEntries.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        EditText expandMax = screen.findViewById(R.id.configExpandMaxRec);
        expandMax.setText("0");
        expandMax.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // Low values are raised to 3 and 1, and the stored settings follow.
        assertEquals("3", maxEntries.getText().toString());
        assertEquals("1", expandMax.getText().toString());
        assertEquals(3, WidgetSettings.getMaxEntries());
        assertEquals(1, WidgetSettings.getExpandMaxRecords());
    }

    @Test
    public void clearedNumberFieldsKeepTheCurrentCounts() {
        HomeScreen.installPhone(app, Collections.<String>emptyList());
        SmsWidgetConfigureActivity screen = launch(7);

        ((EditText) screen.findViewById(R.id.configMaxEntries)).setText("");
        ((EditText) screen.findViewById(R.id.configExpandMaxRec)).setText("");
        screen.findViewById(R.id.add_button).performClick();

        assertTrue(screen.isFinishing());
        // Blank fields on Add leave the defaults of 10 and 3.
        assertEquals(10, WidgetSettings.getMaxEntries());
        assertEquals(3, WidgetSettings.getExpandMaxRecords());
    }

    @Test
    public void aHeaderHoldingTheSettingsDelimiterIsShownAfterAReload() {
        int widgetId = placeWidget();
        SmsWidgetConfigureActivity screen = launch(widgetId);
        ((EditText) screen.findViewById(R.id.configHeaderText)).setText("Mum ~ Dad");
        ((Spinner) screen.findViewById(R.id.configPictureType)).setSelection(2);
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.add_button).performClick();

        // Settings are reloaded from storage in a fresh process state.
        newProcess();
        ShadowLooper.idleMainLooper();
        assertEquals("Header: Mum ~ Dad (unread: 0)", HomeScreen.header(app, widgetId));
        assertEquals(WidgetSettings.PictureRoundingType.Circle, WidgetSettings.getPictureRoundType());
    }

    @Test
    public void closesCancelledWithoutAWidgetId() {
        HomeScreen.installPhone(app, Collections.<String>emptyList());
        // Without a widget id, the screen finishes cancelled.
        SmsWidgetConfigureActivity screen = launch(null);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void closesCancelledAndAsksForAMissingPermission() {
        // READ_CONTACTS is withheld, so the screen asks for only that permission and finishes
        // cancelled.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.GET_ACCOUNTS);
        SmsWidgetConfigureActivity screen = launch(7);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
    }
}
