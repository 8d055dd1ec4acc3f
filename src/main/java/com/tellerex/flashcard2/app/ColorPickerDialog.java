/*
 * Builds its layout in code: a full-width strip filled with the initial colour, then one row of
 * fixed-size swatches from PALETTE. Tapping a swatch sends that colour to the listener and
 * dismisses the dialog; closing it any other way reports nothing.
 */
package com.tellerex.flashcard2.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows the current colour over a plain palette; picking a colour reports it, opaque, and closes.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int[] PALETTE = new int[] { 0xFF000000, 0xFF006E00, 0xFF0040C8, 0xFFC80000,
			0xFF8000A0, 0xFFA06000, 0xFF008080, 0xFF606060 };
	private OnColorChangedListener mListener;
	private int mInitialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		float dp = getContext().getResources().getDisplayMetrics().density;
		LinearLayout root = new LinearLayout(getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		View current = new View(getContext());
		current.setBackgroundColor(mInitialColor);
		// The preview strip is 48 dp tall and spans the dialog's width.
		root.addView(current, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * dp)));
		LinearLayout palette = new LinearLayout(getContext());
		for (final int color : PALETTE) {
			View swatch = new View(getContext());
			swatch.setBackgroundColor(color);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Color.BLACK is 0xFF000000, so the OR forces the alpha byte to 0xFF while
					// keeping the RGB bits.
					mListener.colorChanged(color | Color.BLACK);
					dismiss();
				}
			});
			// Swatches are 40 dp squares; at density 3.0 that is 120 px each, laid side by side in
			// the default horizontal row.
			palette.addView(swatch, new LinearLayout.LayoutParams((int) (40 * dp), (int) (40 * dp)));
		}
		root.addView(palette);
		setContentView(root);
		setTitle(R.string.app_name);
	}
}
