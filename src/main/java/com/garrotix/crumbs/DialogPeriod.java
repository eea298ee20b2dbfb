package com.garrotix.crumbs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class DialogPeriod extends Dialog {
    protected Context ctx = null;
    protected OnSelectListener listener = null;
    protected long delay = 1000;
    protected float distance = 1.0f;
    /**
     * slider upper bounds: 60*60*1000 = 3600000 for delay and 100*1000 = 100000 for distance.
     */
    protected float max_delay  = 60*60*1000;
    protected float max_distance = 100*1000;

    protected TextView period_delay_text = null;
    protected TextView period_distance_text = null;
    protected SliderView period_delay_slider = null;
    protected SliderView period_distance_slider = null;

    public DialogPeriod(Context ctx,OnSelectListener listener,long delay,float distance) {
        super(ctx);
        this.ctx = ctx;
        this.listener = listener;
        // negative arguments keep the defaults of 1000 and 1.0, so callers can pass -1 to leave a
        // value unset.
        if (delay >= 0) this.delay = delay;
        if (distance >= 0) this.distance = distance;
    }

    @Override
    public void onCreate(Bundle savebundle) {
        super.onCreate(savebundle);

        setContentView(R.layout.period);
        setTitle("Set Minimum Period");
        // the apply button dismisses too, so an apply reports onSelect(delay,distance) and then
        // onSelect(-1,-1). The listener must ignore negative values.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dlg) {
                listener.onSelect(-1,-1);
            }
        });

        period_delay_text       = findViewById(R.id.period_delay_text);
        period_distance_text    = findViewById(R.id.period_distance_text);
        period_delay_slider     = findViewById(R.id.period_delay_slider);
        period_distance_slider  = findViewById(R.id.period_distance_slider);

        // typed values reach the slider only when the field loses focus. Text that is empty or not
        // a number leaves the slider where it is.
        period_delay_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v,boolean focus) {
                try { if (!focus) period_delay_slider.setLogValue(Float.parseFloat(period_delay_text.getText().toString()),max_delay);
                } catch (NumberFormatException ex) { }
            }
        });
        period_distance_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v,boolean focus) {
                try { if (!focus) period_distance_slider.setLogValue(Float.parseFloat(period_distance_text.getText().toString()),max_distance);
                } catch (NumberFormatException ex) { }
            }
        });
        period_delay_slider.setOnValueChangeListener(new SliderView.OnValueChangeListener() {
            public void onValueChange(View v,float value) {
                // delay is shown as a whole number and distance with three decimals, with a point
                // in any locale, since the apply button reads these texts back.
                period_delay_text.setText(String.format("%d",Math.round(period_delay_slider.getLogValue(max_delay))));
            }
        });
        period_distance_slider.setOnValueChangeListener(new SliderView.OnValueChangeListener() {
            public void onValueChange(View v,float value) {
                period_distance_text.setText(String.format(Locale.US,"%.3f",period_distance_slider.getLogValue(max_distance)));
            }
        });

        period_delay_text.setText(String.format("%d",delay));
        period_distance_text.setText(String.format(Locale.US,"%.3f",distance));
        period_delay_slider.setLogValue(delay,max_delay);
        period_distance_slider.setLogValue(distance,max_distance);
        findViewById(R.id.period_apply).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Math.round on a float returns an int, so a delay above Integer.MAX_VALUE is
                // clamped to it before widening to long. Text that is empty or not a number is not
                // applied, and the dialog stays open.
                try { listener.onSelect(Math.round(Float.parseFloat(period_delay_text.getText().toString())),Float.parseFloat(period_distance_text.getText().toString()));
                } catch (NumberFormatException ex) { return; }
                dismiss();
            }
        });
    }

    public interface OnSelectListener {
        public void onSelect(long delay,float distance);
    }
}
