/*
 * Robolectric tests for the header colour picker dialog on the configure screen of widget 7. Each
 * test opens the dialog from the header colour button, feeds the picker and its bars synthetic
 * touches, and checks the saved header colour and the previews. The drag helper rebuilds the
 * view's own ring geometry, so its touches land on the pointers.
 */
package com.alnenex.timelysmswidget;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.alnenex.timelysmswidget.start.HomeScreen;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ColorPickerTest extends WidgetTestCase {

    private SmsWidgetConfigureActivity screen;

    /**
     * Each test starts from a phone with no messages and an open configure screen.
     */
    @Before
    public void openConfigureScreen() {
        HomeScreen.installPhone(app, Collections.<String>emptyList());
        screen = ConfigureScreenTest.launch(7);
    }

    private Dialog openHeaderColourPicker() {
        screen.findViewById(R.id.configHeaderColor).performClick();
        // Runs the queued work that shows the dialog before it is fetched.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static void touch(View view, int action, double x, double y) {
        // The event is built with zero times and no meta state, and goes through the view's normal
        // touch dispatch.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (float) x, (float) y, 0));
    }

    /** Drags the pointer that a ring or arc of the given thickness shows at one angle to another. */
    private static void drag(View view, int thicknessDimen, double fromDegrees, double toDegrees) {
        Resources res = view.getResources();
        double centre = view.getWidth() / 2.0;
        // Integer halving matches onMeasure, so the computed radius equals the pointer's distance
        // from the centre.
        double radius = (view.getWidth() / 2) - res.getDimensionPixelSize(thicknessDimen)
                - res.getDimensionPixelSize(R.dimen.bar_pointer_halo_radius);
        touch(view, MotionEvent.ACTION_DOWN, centre + radius * Math.cos(Math.toRadians(fromDegrees)),
                centre + radius * Math.sin(Math.toRadians(fromDegrees)));
        touch(view, MotionEvent.ACTION_MOVE, centre + radius * Math.cos(Math.toRadians(toDegrees)),
                centre + radius * Math.sin(Math.toRadians(toDegrees)));
        // Releasing at the centre does not report a colour, because the press did not start there.
        touch(view, MotionEvent.ACTION_UP, centre, centre);
    }

    private static void tapCentre(Dialog dialog) {
        View picker = dialog.findViewById(R.id.picker);
        // The pointer sits on the ring, so a down and up at the centre hit the centre disc and
        // report the new colour.
        touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 2.0, picker.getHeight() / 2.0);
        touch(picker, MotionEvent.ACTION_UP, picker.getWidth() / 2.0, picker.getHeight() / 2.0);
    }

    private static float[] hsv(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv;
    }

    @Test
    public void centreTapReturnsTheColourThePickerOpenedOn() {
        int opened = WidgetSettings.getHeaderColor();
        Dialog dialog = openHeaderColourPicker();
        tapCentre(dialog);

        assertFalse(dialog.isShowing());
        assertEquals(opened, WidgetSettings.getHeaderColor());
    }

    @Test
    public void hueRingAndBarsChangeTheChosenColour() {
        // Opens on HSV(200, 0.25, 0.8); dragging the hue from 200 to 0 should give red with the
        // same saturation and value.
        WidgetSettings.setHeaderColor(Color.HSVToColor(new float[] {200, 0.25f, 0.8f}));
        Dialog dialog = openHeaderColourPicker();
        drag(dialog.findViewById(R.id.picker), R.dimen.color_wheel_thickness, 200, 0);
        tapCentre(dialog);

        // The new hue keeps the saturation and value the picker opened on
        float[] picked = hsv(WidgetSettings.getHeaderColor());
        // A tolerance of 1 degree covers rounding through the integer colour.
        assertEquals(0, picked[0], 1);
        assertEquals(0.25, picked[1], 0.01);
        assertEquals(0.8, picked[2], 0.01);
        assertEquals(WidgetSettings.getHeaderColor(),
                ((ColorDrawable) screen.findViewById(R.id.smsWidgetHeader).getBackground()).getColor());
        assertEquals(WidgetSettings.getHeaderColor(),
                ((GradientDrawable) screen.findViewById(R.id.configHeaderColor).getBackground()).getColor().getDefaultColor());

        // Saturation arc 20..160 degrees, value arc 200..340: each reads 1 at its start
        dialog = openHeaderColourPicker();
        // Saturation 0.25 sits at 160 - 35 = 125 degrees, and dragging to 20 reads 1.
        drag(dialog.findViewById(R.id.saturationbar), R.dimen.bar_arc_thickness, 160 - 140 * 0.25, 20);
        // Value 0.8 sits at 340 - 112 = 228 degrees, and 270 reads (340 - 270) / 140 = 0.5.
        drag(dialog.findViewById(R.id.valuebar), R.dimen.bar_arc_thickness, 340 - 140 * 0.8, 270);
        tapCentre(dialog);

        picked = hsv(WidgetSettings.getHeaderColor());
        assertEquals(0, picked[0], 1);
        assertEquals(1, picked[1], 0.01);
        assertEquals(0.5, picked[2], 0.01);
    }
}
