/*
 * A QuickContactBadge whose drawing is clipped to a centred circle. The clip path is rebuilt on
 * each size change and applied before the superclass draws, so onDraw depends on onSizeChanged
 * having run first.
 */
package com.cytanex.android.softphone.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.QuickContactBadge;

import java.lang.reflect.Field;

public class RoundedQuickContactBadge extends QuickContactBadge {

	public RoundedQuickContactBadge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public RoundedQuickContactBadge(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RoundedQuickContactBadge(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Reflection clears the superclass's private mOverlay field. Any failure is ignored, so the
	 * badge still works, with the overlay kept.
	 */
	private void init() {
        try {
            Field f = QuickContactBadge.class.getDeclaredField("mOverlay");
            f.setAccessible(true);
            f.set(this, null);

        } catch (Exception ignored){
        	
        }
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		clipPath = new Path();
		
		// The integer division happens before the conversion to float, so a width of 101 gives
		// 50.0. A 120x80 view gives a circle of radius 40 centred at (60, 40).
		float half_width = (w / 2);
	    float half_height = (h / 2);
	    float radius;
	    // Switch to smaller dimension as radius
	    if (w < h)
	    	radius = half_width;
	    else
	    	radius = half_height;
	    clipPath.addCircle(half_width, half_height, radius, Path.Direction.CW);
	}
	
	Path clipPath;
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
	}
}
