/*
 * Tests the seven-day trial. The valid date is set seven days after the first settings load. An
 * expired date replaces the list with one trial-expired row, and premium ignores the expiry.
 */
package com.alnenex.timelysmswidget;

import com.alnenex.timelysmswidget.start.HomeScreen;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TrialTest extends WidgetTestCase {

    private static final String PHONE = "sms|+15550101|1|1|1|Hello";

    @Test
    public void trialRunsSevenDaysFromTheFirstSettingsLoad() {
        long before = System.currentTimeMillis();
        int widgetId = placeWidget(PHONE);

        long sevenDays = 7L * 24 * 60 * 60 * 1000;
        // The bounds bracket the moment of the first load, so the date is seven days from it.
        assertTrue(WidgetSettings.getValidDate() >= before + sevenDays);
        assertTrue(WidgetSettings.getValidDate() <= System.currentTimeMillis() + sevenDays);
        assertTrue(rows(widgetId, HomeScreen.bindList(app, widgetId)).startsWith("+15550101 | Hello"));
    }

    @Test
    public void pastTheTrialTheListIsTheTrialExpiredRow() {
        // The expired date is saved before the widget loads its settings.
        WidgetSettings.setValidDate(System.currentTimeMillis() - 1000);
        WidgetSettings.saveSettings(app);
        int widgetId = placeWidget(PHONE);

        assertEquals("Trial expired | " + app.getString(R.string.trial_expired2) + " |  | list_item_unread\n",
                rows(widgetId, HomeScreen.bindList(app, widgetId)));
    }

    @Test
    public void premiumNeverExpires() {
        WidgetSettings.setValidDate(System.currentTimeMillis() - 1000);
        // Premium keeps the real messages even though the date has passed.
        WidgetSettings.setIsPremium(true);
        WidgetSettings.saveSettings(app);
        int widgetId = placeWidget(PHONE);

        assertTrue(rows(widgetId, HomeScreen.bindList(app, widgetId)).startsWith("+15550101 | Hello"));
    }
}
