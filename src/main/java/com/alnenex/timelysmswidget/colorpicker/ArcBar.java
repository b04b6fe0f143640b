/*
 * Draws a stroked arc of a circle with a sweep gradient, plus a round pointer the user drags along
 * it. The pointer's angle sets one HSV component of a stored color. Subclasses fix the arc's start
 * and end in degrees, which HSV index it drives, the gradient's far-end color and two hooks.
 * Dragging, setArcValue and setColor all end in calculateColor, recolor the pointer, then hand the
 * color to an attached ColorPicker and call updateLinkedBars. init runs in every constructor and
 * onMeasure sets the drawing radius, so both must come before any draw or touch.
 */
package com.alnenex.timelysmswidget.colorpicker;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alnenex.timelysmswidget.R;

abstract class ArcBar extends View {

    private int                     mColor;

    /**
     * Pointer position in degrees, clockwise from the positive x axis because screen y grows
     * downward; touch handling clamps it to the arc, setArcValue does not.
     */
    private float                   mAngle;
    private Paint                   mBarPointerPaint,
                                    mBarPaint,
                                    mBarPointerHaloPaint;
    private Shader                  mShader;

    private int                     mBarPointerRadius,
                                    mBarPointerHaloRadius,
                                    mBarWheelRadius,
                                    mBarWheelRadiusMeasure,
                                    mBarWheelThickness;
    private RectF                   mBarWheelRectangle   = new RectF();

    private boolean                 mUserIsMovingPointer = false;

    /**
     * HSV of the last color given to setColor; calculateColor works on a copy, so only the
     * component chosen by getHSVElement changes in each result.
     */
    private float[]                 mHSVColor            = new float[ 3 ];
    private float                   mBarLength, mBarSweepStart, mBarSweepEnd;

    /**
     * mTranslationOffset is half the measured side, the arc's centre; mSlopX and mSlopY hold where
     * inside the pointer the touch began, so the pointer does not jump to the finger.
     */
    private float                   mTranslationOffset, mSlopX, mSlopY;

    private ColorPicker             mPicker              = null;

    public ArcBar( Context context )
    {
        super( context );
        init( null, 0 );
    }

    public ArcBar( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init( attrs, 0 );
    }

    public ArcBar( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        init( attrs, defStyle );
    }

    @Override
    protected void onMeasure(
            int widthMeasureSpec,
            int heightMeasureSpec )
    {
        // mBarWheelRadiusMeasure keeps the attribute radius, because mBarWheelRadius is recomputed
        // below on every measure; with radius 100 and halo 15 the wanted size is 230.
        int intrinsicSize = 2 * (mBarWheelRadiusMeasure + mBarPointerHaloRadius);

        int widthMode = MeasureSpec.getMode( widthMeasureSpec );
        int widthSize = MeasureSpec.getSize( widthMeasureSpec );

        int heightMode = MeasureSpec.getMode( heightMeasureSpec );
        int heightSize = MeasureSpec.getSize( heightMeasureSpec );

        int width;
        int height;

        if( widthMode == MeasureSpec.EXACTLY ) {
            width = widthSize;
        }
        else if( widthMode == MeasureSpec.AT_MOST ) {
            width = Math.min( intrinsicSize, widthSize );
        }
        else {
            width = intrinsicSize;
        }

        if( heightMode == MeasureSpec.EXACTLY ) {
            height = heightSize;
        }
        else if( heightMode == MeasureSpec.AT_MOST ) {
            height = Math.min( intrinsicSize, heightSize );
        }
        else {
            height = intrinsicSize;
        }

        int min = Math.min( width, height );

        setMeasuredDimension( min, min );
        mTranslationOffset = min * 0.5f;
        // Leaves room for the stroke and the halo inside the square: a 300 pixel side with
        // thickness 10 and halo 15 gives radius 125.
        mBarWheelRadius = (min / 2) - mBarWheelThickness - mBarPointerHaloRadius;

        mBarWheelRectangle.set(
                -mBarWheelRadius,
                -mBarWheelRadius,
                mBarWheelRadius,
                mBarWheelRadius );
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        // Moves the origin to the centre, so the arc bounds and pointer positions, both centred on
        // 0,0, land in the middle of the view.
        canvas.translate( mTranslationOffset, mTranslationOffset );
        canvas.drawArc(
                mBarWheelRectangle,
                mBarSweepStart,
                mBarLength,
                false,
                mBarPaint );

        float[] pointerPosition = calculatePointerPosition( mAngle );
        canvas.drawCircle(
                pointerPosition[ 0 ],
                pointerPosition[ 1 ],
                mBarPointerHaloRadius,
                mBarPointerHaloPaint );
        canvas.drawCircle(
                pointerPosition[ 0 ],
                pointerPosition[ 1 ],
                mBarPointerRadius,
                mBarPointerPaint );
    }

    @Override
    public boolean onTouchEvent(
            MotionEvent event )
    {
        // Shifts the touch point into the same centred frame that onDraw uses.
        float x = event.getX() - mTranslationOffset;
        float y = event.getY() - mTranslationOffset;

        switch( event.getAction() ) {
        case MotionEvent.ACTION_DOWN:
            float[] pointerPosition = calculatePointerPosition( mAngle );

            // The hit test is a square of side twice the halo radius around the pointer centre,
            // not a circle.
            if( x >= (pointerPosition[ 0 ] - mBarPointerHaloRadius)
                    && x <= (pointerPosition[ 0 ] + mBarPointerHaloRadius)
                    && y >= (pointerPosition[ 1 ] - mBarPointerHaloRadius)
                    && y <= (pointerPosition[ 1 ] + mBarPointerHaloRadius) ) {

                mSlopX = x - pointerPosition[ 0 ];
                mSlopY = y - pointerPosition[ 1 ];

                mUserIsMovingPointer = true;
                invalidate();
            }
            else {
                getParent().requestDisallowInterceptTouchEvent( false );
                // Returning false for ACTION_DOWN means the rest of this gesture is not delivered
                // to this view.
                return false;
            }

            break;

        case MotionEvent.ACTION_MOVE:
            if( mUserIsMovingPointer ) {
                // atan2 gives -180 to 180 degrees; the next step moves negatives onto 180 to 360,
                // so -90 becomes 270, matching the arc's angle range.
                mAngle = (float) Math.toDegrees( Math.atan2(
                        y - mSlopY,
                        x - mSlopX ) );

                if( mAngle < 0 ) {
                    mAngle = 360 + mAngle;
                }

                // Clamping keeps the pointer on the arc; on a 200 to 340 arc, 190 becomes 200.
                if( mAngle < mBarSweepStart ) {
                    mAngle = mBarSweepStart;
                }

                if( mAngle > mBarSweepEnd ) {
                    mAngle = mBarSweepEnd;
                }

                calculateColor( mAngle );

                mBarPointerPaint.setColor( mColor );

                if( mPicker != null ) 
                {
                	mPicker.setNewCenterColor( mColor );
					updateLinkedBars();
                }

                invalidate();
            }

            // Runs on every move event of a grabbed pointer, so listeners fire continuously during
            // a drag, not only at release.
            onBarChanged();

            break;

        case MotionEvent.ACTION_UP:
            mUserIsMovingPointer = false;

            break;
        }

        // After a handled event, stops the parent from taking over the gesture, such as a
        // scrolling container stealing the drag.
        getParent().requestDisallowInterceptTouchEvent( true );

        return true;
    }

    /**
     * The base color ends the gradient, the arc ends are degrees whose clamping assumes start is
     * not above end, and getHSVElement is an index from 0 to 2. updateLinkedBars runs only with a
     * picker attached, and onBarChanged only from touch moves.
     */
    abstract int getBaseColor();

    abstract float getArcStart();

    abstract float getArcEnd();

    abstract int getHSVElement();

    abstract void updateLinkedBars();

    abstract void onBarChanged();

    public void setColor(
            int color )
    {
        Color.colorToHSV( color, mHSVColor );
        // Gradient stops are fractions of a full turn: the given color at the arc start, the base
        // color at the arc end, and the given color again at 360 degrees.
        mShader = new SweepGradient(
                0,
                0,
                new int[] { color, getBaseColor(), color,  },
                new float[] {
                        mBarSweepStart / 360,
                        mBarSweepEnd / 360,
                        1 } );

        mBarPaint.setShader( mShader );

        // The pointer's current angle decides this bar's component. A color with saturation 0.3
        // comes back with saturation 1 while the saturation pointer sits at the arc start.
        calculateColor( mAngle );
        mBarPointerPaint.setColor( mColor );

        if( mPicker != null ) {
            mPicker.setNewCenterColor( mColor );
            updateLinkedBars();
        }

        invalidate();
    }

    public void setArcValue(
            float value )
    {
        // A value of 1 puts the pointer at the arc start and 0 at the arc end, as getArcValue()
        // reads it. On a 20..160 arc, 0.25 gives 125 degrees. The value is not clamped here.
        mAngle = mBarSweepEnd - (mBarLength * value);

        calculateColor( mAngle );
        mBarPointerPaint.setColor( mColor );

        if( mPicker != null ) {
            mPicker.setNewCenterColor( mColor );
            updateLinkedBars();
        }

        invalidate();
    }

    public float getArcValue()
    {
        // Inverse of setArcValue: on a 20 to 160 arc, a pointer at 55 degrees reads (160 - 55) /
        // 140 = 0.75.
        return (mBarSweepEnd - mAngle) / mBarLength;
    }

    public int getColor()
    {
        return mColor;
    }

    public void setColorPicker(
            ColorPicker picker )
    {
        this.mPicker = picker;
    }

    public ColorPicker getColorPicker()
    {
        return mPicker;
    }

    private void calculateColor(
            float angle )
    {
        if( angle < mBarSweepStart ) {
            angle = mBarSweepStart;
        }
        else if( angle > mBarSweepEnd ) {
            angle = mBarSweepEnd;
        }

        // Copies the array, so mHSVColor keeps the untouched components for later calls.
        float[] hsv = mHSVColor.clone();
        // The arc start maps to 1 and the arc end to 0; on a 200 to 340 arc, angle 270 gives 0.5.
        hsv[ getHSVElement() ] = (mBarSweepEnd - angle) / mBarLength;

        mColor = Color.HSVToColor( hsv );
    }

    private float[] calculatePointerPosition(
            float angle )
    {
        // Converts polar to x,y in the centred frame, using the radius from the last onMeasure.
        float x = (float) (mBarWheelRadius * Math.cos( Math.toRadians( angle ) ));
        float y = (float) (mBarWheelRadius * Math.sin( Math.toRadians( angle ) ));

        return new float[] { x, y };
    }

    private void init(
            AttributeSet attrs,
            int defStyle )
    {
        // Each dimension falls back to a resource default when the attribute is not set.
        final TypedArray a = getContext().obtainStyledAttributes( attrs, R.styleable.ColorBars,
                                                                    defStyle, 0 );

        final Resources resources = getContext().getResources();

        mBarPointerRadius =
                a.getDimensionPixelSize( R.styleable.ColorBars_bar_pointer_radius,
                        resources.getDimensionPixelSize( R.dimen.bar_pointer_radius ) );

        mBarPointerHaloRadius =
                a.getDimensionPixelSize( R.styleable.ColorBars_bar_pointer_halo_radius,
                        resources.getDimensionPixelSize( R.dimen.bar_pointer_halo_radius ) );

        mBarWheelRadius =
                a.getDimensionPixelSize( R.styleable.ColorBars_bar_arc_radius,
                        resources.getDimensionPixelSize( R.dimen.bar_arc_radius ) );

        mBarWheelRadiusMeasure = mBarWheelRadius;

        mBarWheelThickness =
                a.getDimensionPixelSize( R.styleable.ColorBars_bar_arc_thickness,
                        resources.getDimensionPixelSize( R.dimen.bar_arc_thickness ) );

        // These abstract calls run during construction, before subclass fields are set, so
        // overrides must not depend on them. The pointer starts at the arc start, where the
        // component is 1.
        mBarSweepStart = getArcStart();
        mBarSweepEnd = getArcEnd();
        mBarLength = mBarSweepEnd - mBarSweepStart;
        mAngle = mBarSweepStart;

        a.recycle();

        mBarPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        // mShader is still null here, so the arc has no gradient until setColor is called.
        mBarPaint.setShader( mShader );
        mBarPaint.setStyle( Paint.Style.STROKE );
        mBarPaint.setStrokeWidth( mBarWheelThickness );

        mBarPointerHaloPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        mBarPointerHaloPaint.setColor( Color.WHITE );
        mBarPointerHaloPaint.setAlpha( 0x50 );

        mBarPointerPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        mBarPointerPaint.setColor( 0xff81ff00 );
    }
}
