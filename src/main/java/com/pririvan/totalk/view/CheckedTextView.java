/*
 * Text view that toggles a checked state on click. When checked it shows the accent text colour
 * and the checked top drawable; otherwise it shows white text and the unchecked drawable. The
 * initial state and both drawables come from styleable indices 4, 5 and 6. setChecked reports only
 * real changes to OnCheckedChangeListener, and setmCheckeEnable(false) makes clicks leave the
 * state alone.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.widget.Checkable;
import android.widget.TextView;

import com.pririvan.totalk.R;

/**
 * 自定义的选择器
 */

public class CheckedTextView extends TextView implements Checkable {
    private boolean checked;
    private Drawable uncheckedDrawable;
    private Drawable checkedDrawable;
    private int uncheckedColor;
    private int checkedColor;
    private OnCheckedChangeListener checkedChangeListener;
    private boolean checkEnabled = true;

    public CheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        uncheckedColor = getResources().getColor(android.R.color.white);
        checkedColor = getResources().getColor(R.color.colorAccent);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckedTextView);
        checked = a.getBoolean(4, false);
        uncheckedDrawable = a.getDrawable(6);
        checkedDrawable = a.getDrawable(5);
        updateState();
        a.recycle();
        // Making the view clickable ensures taps reach performClick, which does the toggling.
        setClickable(true);
    }

    /**
     * Drawables go in the top slot. When the drawable for the new state is null, the previous one
     * is left in place.
     */
    private void updateState(){
        if (checked){
            setTextColor(checkedColor);
            if (checkedDrawable != null){
                setCompoundDrawablesRelativeWithIntrinsicBounds(null, checkedDrawable, null,null);
            }
        }else {
            setTextColor(uncheckedColor);
            if (uncheckedDrawable != null){
                setCompoundDrawablesRelativeWithIntrinsicBounds(null, uncheckedDrawable, null, null);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public boolean performClick() {
        if (!checkEnabled){
            return super.performClick();
        }else {
            // The toggle runs before super.performClick, so an OnClickListener already sees the
            // new state.
            toggle();
            final boolean handled = super.performClick();
            // super.performClick returns false when no click listener is set, and in that case
            // this plays the click sound itself.
            if (!handled){
                playSoundEffect(SoundEffectConstants.CLICK);
            }
            return handled;
        }

    }

    @Override
    public void setChecked(boolean checked) {
        // Repeated calls with the same value neither redraw nor notify.
        if (this.checked != checked){
            this.checked = checked;
            updateState();
            if (checkedChangeListener != null){
                checkedChangeListener.onCheckedChanged(this, this.checked);
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener){
        checkedChangeListener = listener;
    }

    public void setmCheckeEnable(boolean enable){
        checkEnabled = enable;
    }


    @Override
    public void  toggle()
    {
        setChecked(!checked);
    }

    public interface OnCheckedChangeListener{
        void onCheckedChanged(CheckedTextView view, boolean isChecked);
    }


}
