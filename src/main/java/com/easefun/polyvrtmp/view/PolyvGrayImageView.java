/*
 * An ImageView that, while pressed and with gray mode on, paints a translucent resource color over
 * its whole canvas after the image is drawn. dispatchSetPressed redraws on each press change, so
 * the overlay appears and disappears with the touch.
 */
package com.easefun.polyvrtmp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.easefun.polyvrtmp.ResourceSharingPlatformLive.R;

public class PolyvGrayImageView extends ImageView {

	private boolean grayEnabled;

	public PolyvGrayImageView(Context context) {
		super(context);
	}

	public PolyvGrayImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PolyvGrayImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setGrayDrawable(Drawable drawable, boolean grayEnabled) {
		setImageDrawable(drawable);
		this.grayEnabled = grayEnabled;
	}

	/**
	 * This setter does not invalidate, so a change to the flag alone shows only on the next
	 * redraw.
	 */
	public void setGrayEnabled(boolean grayEnabled) {
		this.grayEnabled = grayEnabled;
	}

	@Override
	protected void dispatchSetPressed(boolean pressed) {
		super.dispatchSetPressed(pressed);
		// redraw so the pressed overlay follows the pressed state
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (isPressed() && grayEnabled) {
			canvas.drawColor(getResources().getColor(R.color.polyv_rtmp_translucence_share));
		}
	}
}
