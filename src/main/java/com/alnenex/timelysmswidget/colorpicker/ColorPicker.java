/*
 * Draws a hue ring with a draggable pointer around a split centre disc, and turns touches into hue
 * changes and one colour choice. setColor places the pointer at the hue and positions any attached
 * bars; dragging the pointer recomputes the hue from the touch angle and pushes the pure hue to
 * the saturation bar, or straight to the centre when no bar is attached. A press that starts and
 * ends inside the centre hands mCenterNewColor to the listener. Sizes come from ColorBars
 * attributes with dimen fallbacks, but onMeasure recomputes the ring radius, so drawing and hit
 * tests rely on a measure pass having run first.
 */
package com.alnenex.timelysmswidget.colorpicker;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alnenex.timelysmswidget.R;

/**
 * Hue ring with a pointer the user drags, around a centre that shows the color the picker was
 * opened on (left half) beside the new color (right half). The ring's hue goes to the saturation
 * bar, which hands its color on to the value bar; the bars keep the new color current, and
 * tapping the centre reports it. Angles are measured clockwise from the right, as in ArcBar, and
 * the pointer's angle is the hue itself.
 */
public class ColorPicker extends View {

    /**
     * Gets mCenterNewColor once per gesture that goes down and up inside the centre disc.
     */
    public interface OnColorSelectedListener
    {
        void onColorSelected( int color );
    }

    // Red, yellow, green, cyan, blue, magenta and red again: hue 0, 60, ... 360 around the ring
    private static final int[]      HUES = { 0xffff0000, 0xffffff00, 0xff00ff00, 0xff00ffff,
                                             0xff0000ff, 0xffff00ff, 0xffff0000 };

    /**
     * The wheel paint strokes a hue gradient, the pointer paint holds the current pure hue, and
     * the centre paint is recoloured twice on every draw.
     */
    private Paint                   mWheelPaint,
                                    mPointerPaint,
                                    mPointerHaloPaint,
                                    mCenterPaint;

    /**
     * All values are pixels. mWheelRadius is overwritten in onMeasure, while mWheelRadiusMeasure
     * keeps the configured radius for the intrinsic size.
     */
    private int                     mWheelRadius,
                                    mWheelRadiusMeasure,
                                    mWheelThickness,
                                    mPointerRadius,
                                    mPointerHaloRadius,
                                    mCenterRadius;
    /**
     * Both rectangles are centred on (0, 0), because onDraw translates the canvas to the view's
     * centre first.
     */
    private RectF                   mWheelRectangle      = new RectF();
    private RectF                   mCenterRectangle     = new RectF();

    /**
     * Half the measured side: subtracting it from touch coordinates makes them centre-relative,
     * like the drawing.
     */
    private float                   mTranslationOffset;
    /**
     * Hue in degrees in [0, 360), and also the pointer's angle on the ring.
     */
    private float                   mAngle;
    /**
     * Only a press that started on the pointer lets ACTION_MOVE change the hue.
     */
    private boolean                 mUserIsMovingPointer = false;
    /**
     * Stops a drag that ends inside the centre, without having started there, from reporting a
     * colour.
     */
    private boolean                 mCenterPressed       = false;

    private int                     mCenterOldColor,
                                    mCenterNewColor;

    /**
     * Either bar may be absent, so every use checks for null.
     */
    private BarSaturation           mSaturationBar       = null;
    private BarValue                mValueBar            = null;
    private OnColorSelectedListener mListener            = null;

    public ColorPicker( Context context )
    {
        super( context );
        init( null, 0 );
    }

    public ColorPicker( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init( attrs, 0 );
    }

    public ColorPicker( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        init( attrs, defStyle );
    }

    /**
     * Gives the bar a back-reference to this picker. setColor only positions bars that are already
     * attached.
     */
    public void addSaturationBar(
            BarSaturation bar )
    {
        mSaturationBar = bar;
        bar.setColorPicker( this );
    }

    public void addValueBar(
            BarValue bar )
    {
        mValueBar = bar;
        bar.setColorPicker( this );
    }

    public void setOnColorSelectedListener(
            OnColorSelectedListener listener )
    {
        // A single listener; a later call replaces the earlier one.
        mListener = listener;
    }

    /**
     * Opens the picker on a color: the hue pointer and both bars go where they give it back, and
     * the centre shows it as both the old and the new color.
     */
    public void setColor(
            int color )
    {
        float[] hsv = new float[ 3 ];
        Color.colorToHSV( color, hsv );
        // colorToHSV gives a hue in 0..360, which is used directly as the angle. For example,
        // HSV(200, 0.25, 0.8) puts the pointer at 200 degrees.
        mAngle = hsv[ 0 ];
        mPointerPaint.setColor( hueColor() );

        if( mSaturationBar != null ) {
            // The bar gets the fully saturated, full-value hue first, then is moved to the opened
            // colour's saturation.
            mSaturationBar.setColor( hueColor() );
            mSaturationBar.setSaturation( hsv[ 1 ] );
        }
        if( mValueBar != null ) {
            mValueBar.setValue( hsv[ 2 ] );
        }

        // Setting both halves to the opened colour means that tapping the centre without other
        // changes reports that colour.
        mCenterOldColor = color;
        mCenterNewColor = color;
        invalidate();
    }

    public void setNewCenterColor(
            int color )
    {
        // Only the right half changes; the left keeps the colour the picker was opened on.
        mCenterNewColor = color;
        invalidate();
    }

    public void changeValueBarColor(
            int color )
    {
        // Does nothing when no value bar is attached.
        if( mValueBar != null ) {
            mValueBar.setColor( color );
        }
    }

    @Override
    protected void onMeasure(
            int widthMeasureSpec,
            int heightMeasureSpec )
    {
        // Same sizing as ArcBar: room for the ring plus the pointer halo, square.
        int intrinsicSize = 2 * (mWheelRadiusMeasure + mPointerHaloRadius);
        // resolveSize keeps the intrinsic size within the parent's limits, and the smaller side
        // makes the view square. For example, a side of 400 with a thickness of 16 and a halo of
        // 20 gives a ring radius of 200 - 16 - 20 = 164.
        int width = resolveSize( intrinsicSize, widthMeasureSpec );
        int height = resolveSize( intrinsicSize, heightMeasureSpec );
        int min = Math.min( width, height );

        setMeasuredDimension( min, min );
        mTranslationOffset = min * 0.5f;
        mWheelRadius = (min / 2) - mWheelThickness - mPointerHaloRadius;

        mWheelRectangle.set( -mWheelRadius, -mWheelRadius, mWheelRadius, mWheelRadius );
        mCenterRectangle.set( -mCenterRadius, -mCenterRadius, mCenterRadius, mCenterRadius );
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        // From here on, every coordinate is relative to the view's centre.
        canvas.translate( mTranslationOffset, mTranslationOffset );
        // SweepGradient starts at the right and runs clockwise on the y-down canvas, so the ring's
        // colour at an angle matches HSV(angle, 1, 1).
        canvas.drawOval( mWheelRectangle, mWheelPaint );

        float[] pointerPosition = calculatePointerPosition( mAngle );
        canvas.drawCircle( pointerPosition[ 0 ], pointerPosition[ 1 ], mPointerHaloRadius,
                mPointerHaloPaint );
        canvas.drawCircle( pointerPosition[ 0 ], pointerPosition[ 1 ], mPointerRadius,
                mPointerPaint );

        mCenterPaint.setColor( mCenterOldColor );
        // Arc angles also run clockwise from the right: 90 to 270 fills the left half with the old
        // colour, and 270 to 90 fills the right half with the new one.
        canvas.drawArc( mCenterRectangle, 90, 180, true, mCenterPaint );
        mCenterPaint.setColor( mCenterNewColor );
        canvas.drawArc( mCenterRectangle, 270, 180, true, mCenterPaint );
    }

    @Override
    public boolean onTouchEvent(
            MotionEvent event )
    {
        float x = event.getX() - mTranslationOffset;
        float y = event.getY() - mTranslationOffset;
        // Comparing squared distances avoids a square root.
        boolean inCenter = x * x + y * y <= mCenterRadius * mCenterRadius;

        switch( event.getAction() ) {
        case MotionEvent.ACTION_DOWN:
            float[] pointerPosition = calculatePointerPosition( mAngle );

            // The same square hit test around the pointer as ArcBar's.
            if( Math.abs( x - pointerPosition[ 0 ] ) <= mPointerHaloRadius
                    && Math.abs( y - pointerPosition[ 1 ] ) <= mPointerHaloRadius ) {
                // The pointer test comes before the centre test, so a touch inside both grabs the
                // pointer.
                mUserIsMovingPointer = true;
            }
            else if( inCenter ) {
                mCenterPressed = true;
            }
            else {
                // Not ours: the bars around the ring may take it.
                getParent().requestDisallowInterceptTouchEvent( false );
                // Refusing ACTION_DOWN means this view gets no move or up events for the gesture,
                // so both flags stay clear.
                return false;
            }
            break;

        case MotionEvent.ACTION_MOVE:
            if( mUserIsMovingPointer ) {
                // On the y-down axis, atan2 gives a clockwise angle in (-180, 180]. For example, a
                // touch straight above the centre, (0, -50), gives -90, which becomes 270.
                mAngle = (float) Math.toDegrees( Math.atan2( y, x ) );
                if( mAngle < 0 ) {
                    mAngle = 360 + mAngle;
                }
                mPointerPaint.setColor( hueColor() );

                // The saturation bar passes the new hue on to the value bar and the centre.
                if( mSaturationBar != null ) {
                    mSaturationBar.setColor( hueColor() );
                }
                else {
                    setNewCenterColor( hueColor() );
                }
                invalidate();
            }
            break;

        case MotionEvent.ACTION_UP:
            // The colour is reported only if the press started in the centre, ends there, and a
            // listener is set.
            mUserIsMovingPointer = false;
            if( mCenterPressed && inCenter && mListener != null ) {
                mListener.onColorSelected( mCenterNewColor );
            }
            mCenterPressed = false;
            break;
        }

        // Stops the parent from intercepting, so a drag that this view accepted is not taken over
        // partway through.
        getParent().requestDisallowInterceptTouchEvent( true );
        return true;
    }

    private int hueColor()
    {
        // Full saturation and value: an angle of 0 gives pure red, and 200 gives HSV(200, 1, 1).
        return Color.HSVToColor( new float[] { mAngle, 1, 1 } );
    }

    private float[] calculatePointerPosition(
            float angle )
    {
        // Angle 0 puts the pointer at (radius, 0) to the right; 90 puts it at (0, radius) below
        // the centre.
        float x = (float) (mWheelRadius * Math.cos( Math.toRadians( angle ) ));
        float y = (float) (mWheelRadius * Math.sin( Math.toRadians( angle ) ));

        return new float[] { x, y };
    }

    private void init(
            AttributeSet attrs,
            int defStyle )
    {
        final TypedArray a = getContext().obtainStyledAttributes( attrs, R.styleable.ColorBars,
                                                                    defStyle, 0 );

        final Resources resources = getContext().getResources();

        mWheelRadius =
                a.getDimensionPixelSize( R.styleable.ColorBars_color_wheel_radius,
                        resources.getDimensionPixelSize( R.dimen.color_wheel_radius ) );
        // Kept because onMeasure replaces mWheelRadius with a size-derived value.
        mWheelRadiusMeasure = mWheelRadius;

        mWheelThickness =
                a.getDimensionPixelSize( R.styleable.ColorBars_color_wheel_thickness,
                        resources.getDimensionPixelSize( R.dimen.color_wheel_thickness ) );

        mPointerRadius =
                a.getDimensionPixelSize( R.styleable.ColorBars_bar_pointer_radius,
                        resources.getDimensionPixelSize( R.dimen.bar_pointer_radius ) );

        mPointerHaloRadius =
                a.getDimensionPixelSize( R.styleable.ColorBars_bar_pointer_halo_radius,
                        resources.getDimensionPixelSize( R.dimen.bar_pointer_halo_radius ) );

        mCenterRadius =
                a.getDimensionPixelSize( R.styleable.ColorBars_color_center_radius,
                        resources.getDimensionPixelSize( R.dimen.color_center_radius ) );

        // Recycled only after all attributes have been read.
        a.recycle();

        mWheelPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        // The gradient is centred at (0, 0) to match the translated canvas. With null positions,
        // the seven colours are spaced evenly, 60 degrees apart.
        mWheelPaint.setShader( new SweepGradient( 0, 0, HUES, null ) );
        mWheelPaint.setStyle( Paint.Style.STROKE );
        mWheelPaint.setStrokeWidth( mWheelThickness );

        mPointerHaloPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        mPointerHaloPaint.setColor( Color.WHITE );
        mPointerHaloPaint.setAlpha( 0x50 );

        mPointerPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        // mAngle is still 0 here, so the pointer is red until setColor runs.
        mPointerPaint.setColor( hueColor() );

        mCenterPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
    }
}
