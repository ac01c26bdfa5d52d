/*
 * Hosts two filter sliders and reports their values together through mEditFilterViewInterface. The
 * callback fires only when the user lifts a finger off either slider. The value sent for each
 * slider is its progress divided by 100.
 */
package com.cyvatix.idphotohd.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.Nullable;

import com.cyvatix.idphotohd.R;

public class EditFilterView extends LinearLayout implements SeekBar.OnSeekBarChangeListener{
    public interface EditFilterViewInterface{
        void callBack(float value1, float value2);
    }

    private final SeekBar seekBar0;
    private final SeekBar seekBar1;

    /**
     * Assigned by the owner after construction, and dereferenced when a drag ends.
     */
    public EditFilterViewInterface mEditFilterViewInterface;

    public EditFilterView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.edit_filter, this);
        seekBar0 = findViewById(R.id.edit_filter_seek_bar0);
        seekBar1 = findViewById(R.id.edit_filter_seek_bar1);
        seekBar0.setOnSeekBarChangeListener(this);
        seekBar1.setOnSeekBarChangeListener(this);
    }

    /**
     * Moving a slider sends nothing, so values are reported once per gesture instead of on every
     * step.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Both values are read whichever slider was touched, e.g. progress 40 and 75 reach the
        // callback as 0.4f and 0.75f.
        mEditFilterViewInterface.callBack(seekBar0.getProgress()/100f, seekBar1.getProgress()/100f);
    }
}
