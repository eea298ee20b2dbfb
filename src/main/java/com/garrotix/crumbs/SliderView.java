/*
 * Horizontal progress bar that the user drags to set a fraction from 0 to 1, reported to an
 * optional listener. The log accessors map values from 1 to max onto that range logarithmically.
 */
package com.garrotix.crumbs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

public class SliderView extends ProgressBar
{
    public interface OnValueChangeListener { public void onValueChange(View view, float value); }    
    private OnValueChangeListener listener;
    private static int padding = 2;
    
    /**
     * defStyle is ignored; every constructor uses the horizontal bar style.
     */
    public SliderView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, android.R.attr.progressBarStyleHorizontal); }
    public SliderView(Context context, AttributeSet attrs) { super(context, attrs, android.R.attr.progressBarStyleHorizontal); }
    public SliderView(Context context) { super(context, null, android.R.attr.progressBarStyleHorizontal); }
    public void setOnValueChangeListener(OnValueChangeListener l) { this.listener = l; }
    /**
     * Scales the fraction to progress steps: with max 100, 0.257 becomes 26.
     */
    public synchronized void setValue(float value) { setProgress(Math.round(this.getMax() * value)); }
    public synchronized float getValue() { return (float)this.getProgress() / this.getMax(); }
    /**
     * With max 1000, value 100 gives log 100 / log 1000 = 2/3 of the bar, and getLogValue reverses
     * it to 100; value 1 maps to 0.
     */
    public void setLogValue(float value, float max) { setValue((float)(Math.log(value) / Math.log(max))); }
    public float getLogValue(float max) { return (float)Math.exp(getValue() * Math.log(max)); }
    
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_MOVE))
		{
			float x = event.getX();
			// x is measured inside a 2-pixel inset at each edge and clamped to 0..1; on a
			// 104-pixel view, x = 54 gives 52/100 = 0.52.
			float d = (x - padding) / (this.getWidth() - padding * 2);
			if (d < 0) d = 0;
			else if (d > 1) d = 1;
			this.setProgress(Math.round(this.getMax() * d));
			if (listener != null) listener.onValueChange(this, d);
		}
		// Returns true for every action, so the view keeps receiving the moves of the gesture.
		return true;
	}
}
