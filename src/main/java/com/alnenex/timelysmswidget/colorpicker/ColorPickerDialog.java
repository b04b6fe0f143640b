package com.alnenex.timelysmswidget.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.alnenex.timelysmswidget.R;

/**
 * The constructor builds and shows the dialog itself; no further call is needed.
 */
public class ColorPickerDialog
{
	public interface ColorSelectedCallback
	{
		void onColorSelected( int color );
	}

	public ColorPickerDialog( final Context context, final int color,
			final ColorSelectedCallback callback )
	{
		// custom dialog
		final Dialog alertDialog = new Dialog( context );
		alertDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		alertDialog.setContentView( R.layout.color_picker );
		// Color 0 is fully transparent, so only the layout's own content shows.
		alertDialog.getWindow().setBackgroundDrawable( new ColorDrawable( 0 ) );

		// link the saturation and value bars to the picker
		ColorPicker picker = alertDialog.findViewById( R.id.picker );
		// The layout must hold these ids with these view types, or the calls throw.
		picker.addSaturationBar( alertDialog.findViewById( R.id.saturationbar ) );
		picker.addValueBar( alertDialog.findViewById( R.id.valuebar ) );
		picker.setColor( color );

		picker.setOnColorSelectedListener( new ColorPicker.OnColorSelectedListener()
		{
			@Override
			public void onColorSelected( int color )
			{
				// The dialog closes before the callback receives the chosen color.
				alertDialog.dismiss();
				callback.onColorSelected( color );
			}
		} );

		alertDialog.show();
	}
}
