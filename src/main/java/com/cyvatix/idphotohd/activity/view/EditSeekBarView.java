/*
 * A slider that only rests on five steps (progress 0, 25, 50, 75 and 100), each with its own icon.
 * Any progress change snaps to the nearest step and swaps the image. mEditSeekBarViewInterface is
 * told the new step index only when it differs from mClickIndex. setClickIndex lets the owner
 * place the slider on a step from code.
 */
package com.cyvatix.idphotohd.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cyvatix.idphotohd.R;

public class EditSeekBarView extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    public interface EditSeekBarViewInterface{
        public void callBack(int index);
    }

    private final ImageView mImgView;
    private final SeekBar mSeekBar;
    public TextView mTextView;
    /**
     * Index of the step last reported or set, from 0 to 4, and used to skip callbacks when the
     * step has not changed.
     */
    private int mClickIndex = 0;

    public EditSeekBarViewInterface mEditSeekBarViewInterface;

    public EditSeekBarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.edit_seek_bar, this);
        mTextView = findViewById(R.id.edit_seek_bar_text_view);
        mImgView = findViewById(R.id.edit_seek_bar_image_view);
        mSeekBar = findViewById(R.id.edit_seek_bar_seek);
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Maps step 0 to 3 onto progress index times 25; any other value, including negatives and
     * values above 4, falls to step 4 at progress 100.
     */
    public void setClickIndex(int index){
        if(index == 0){
            mSeekBar.setProgress(0);
            mImgView.setImageResource(R.drawable.id_edit_seek_bar0);
            mClickIndex = 0;
        }
        else if(index == 1){
            mSeekBar.setProgress(25);
            mImgView.setImageResource(R.drawable.id_edit_seek_bar1);
            mClickIndex = 1;
        }
        else if(index == 2){
            mSeekBar.setProgress(50);
            mImgView.setImageResource(R.drawable.id_edit_seek_bar2);
            mClickIndex = 2;
        }
        else if(index == 3){
            mSeekBar.setProgress(75);
            mImgView.setImageResource(R.drawable.id_edit_seek_bar3);
            mClickIndex = 3;
        }
        else{
            mSeekBar.setProgress(100);
            mImgView.setImageResource(R.drawable.id_edit_seek_bar4);
            mClickIndex = 4;
        }
    }

    /**
     * Bands split halfway between steps; an int compares as progress <= 12 and so on, e.g. 37 snaps to 25
     * (step 1), 38 to 50 (step 2).
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int index;
        if(progress<=12.5){
            // When the snapped value differs, setProgress calls this method again with it. That
            // nested call lands on the same step, so the mClickIndex check lets only one callback
            // through for each step change.
            mSeekBar.setProgress(0);
            mImgView.setImageResource(R.drawable.id_edit_seek_bar0);
            index = 0;
        }
        else if(progress<=37.5){
            mSeekBar.setProgress(25);
            mImgView.setImageResource(R.drawable.id_edit_seek_bar1);
            index = 1;
        }
        else if(progress<=62.5){
            mSeekBar.setProgress(50);
            mImgView.setImageResource(R.drawable.id_edit_seek_bar2);
            index = 2;
        }
        else if(progress<=87.5){
            mSeekBar.setProgress(75);
            mImgView.setImageResource(R.drawable.id_edit_seek_bar3);
            index = 3;
        }
        else{
            mSeekBar.setProgress(100);
            mImgView.setImageResource(R.drawable.id_edit_seek_bar4);
            index = 4;
        }

        // With no listener set, the snap and icon still happen, but mClickIndex is not updated
        // here.
        if(mEditSeekBarViewInterface!=null){
            if(mClickIndex!=index){
                mClickIndex = index;
                mEditSeekBarViewInterface.callBack(index);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {

    }
}
