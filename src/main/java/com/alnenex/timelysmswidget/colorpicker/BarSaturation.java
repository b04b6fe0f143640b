/*
 * A saturation bar: a lower-half arc from 20 to 160 degrees that drives HSV index 1 and fades
 * toward white. It passes each new color to the picker's value bar and reports touch changes to an
 * optional listener.
 */
package com.alnenex.timelysmswidget.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class BarSaturation extends ArcBar {
  public interface OnSaturationChangedListener {
    /**
     * Called when the color of the BarSaturation has changed.
     *
     * @param color The current color, as a packed int, e.g. 0xff11ccee.
     */
    void onSaturationChanged(int color);
  }

  private OnSaturationChangedListener onSaturationChangedListener;

  public BarSaturation(Context context) {
    super(context);
  }

  public BarSaturation(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BarSaturation(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  float getArcStart() {
    return 20;
  }

  @Override
  float getArcEnd() {
    return 160;
  }

  @Override
  int getHSVElement() {
    return 1;
  }

  @Override
  int getBaseColor() {
    return Color.WHITE;
  }

  @Override
  void onBarChanged() {
    // Called on each drag move, so the listener may fire many times per gesture.
    if (onSaturationChangedListener != null) {
      onSaturationChangedListener.onSaturationChanged(getColor());
    }
  }

  @Override
  void updateLinkedBars() {
    // getColorPicker is non-null here, because ArcBar calls this only after checking for an
    // attached picker.
    ColorPicker cp = getColorPicker();
    cp.changeValueBarColor(getColor());
  }

  /**
   * Set saturation from value [0.0, 1.0]
   *
   * @param x
   */
  public void setSaturation(float x) {
	  // 1 places the pointer at 20 degrees and 0 at 160; 0.5 gives 90.
	  setArcValue(x);
  }

  /**
   * Get saturation as value from [0.0, 1.0]
   *
   * @return
   */
  public float getSaturation() {
    return getArcValue();
  }

  public void setOnSaturationChangedListener(OnSaturationChangedListener onSaturationChangedListener) {
    this.onSaturationChangedListener = onSaturationChangedListener;
  }

  public OnSaturationChangedListener getOnSaturationChangedListener() {
    return onSaturationChangedListener;
  }

}
