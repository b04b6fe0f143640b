package com.alnenex.timelysmswidget.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * Value arc on the upper half of the circle, from 200 to 340 degrees. It sets HSV index 2 and
 * fades to black at 340 degrees.
 */
public class BarValue extends ArcBar {
  public interface OnValueChangedListener {
    /**
     * Called when the color of the BarValue has changed.
     *
     * @param color The current color, as a packed int, e.g. 0xff11ccee.
     */
    void onValueChanged(int color);
  }

  private OnValueChangedListener onValueChangedListener;

  public BarValue(Context context) {
    super(context);
  }

  public BarValue(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BarValue(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  float getArcStart() {
    return 200;
  }

  @Override
  float getArcEnd() {
    return 340;
  }

  @Override
  int getHSVElement() {
    return 2;
  }

  @Override
  int getBaseColor() {
    return Color.BLACK;
  }

  @Override
  void onBarChanged() {
    if(onValueChangedListener != null) {
      onValueChangedListener.onValueChanged(getColor());
    }
  }

  /**
   * No other bar depends on this one, so there is nothing to update.
   */
  @Override
  void updateLinkedBars() {
  }

  /**
   * Set value from float [0.0, 1.0]
   *
   * @param value
   */
  public void setValue(float value) {
	  setArcValue(value);
  }

  /**
   * Get value as floating point value. [0.0, 1.0]
   *
   * @return
   */
  public float getValue() {
    return getArcValue();
  }

  /**
   * Set a Listener for this element, called when the user changes the color by
   * touching the Widget.
   *
   * @param onValueChangedListener
   */
  public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
    this.onValueChangedListener = onValueChangedListener;
  }

  public OnValueChangedListener getOnValueChangedListener() {
    return onValueChangedListener;
  }
}
