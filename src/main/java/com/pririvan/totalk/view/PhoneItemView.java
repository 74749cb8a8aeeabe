/*
 * Displays one phone number row with an optional divider and reports the number to a listener when
 * the row is clicked. The view handles its own clicks, and setOnPhoneItemClickListener supplies
 * the callback.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pririvan.totalk.R;

public class PhoneItemView extends FrameLayout implements View.OnClickListener{
    private TextView phoneText;
    private View divider;                                     //分隔线
    private String phoneNumber;
    private OnPhoneItemClickListener clickListener;

    public PhoneItemView(Context context) {
        this(context, null);
    }

    public PhoneItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhoneItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates into this FrameLayout and keeps the text and divider views for the setters.
        inflater.inflate(R.layout.view_people_item, this, true);
        phoneText = (TextView) findViewById(R.id.text);
        divider = findViewById(R.id.divider);
        // Forces left-to-right text direction, so the number keeps its order under right-to-left
        // locales.
        phoneText.setTextDirection(TEXT_DIRECTION_LTR);
        setClickable(true);
        setOnClickListener(this);
    }

    public void setDividerVisible(boolean visible){
        divider.setVisibility(visible ? VISIBLE : GONE);
    }

    public String getPhoneNumber() {
        // Reads back the displayed text, not the phoneNumber field.
        return phoneText.getText().toString();
    }

    @Override
    public void onClick(View v) {
        // With no listener, clicks are ignored. The listener gets the value last passed to
        // setPhoneNumber, which is null if it was never called.
        if (clickListener != null) {
            clickListener.onPhoneItemClick(phoneNumber);
        }
    }

    public void setOnPhoneItemClickListener(OnPhoneItemClickListener listener) {
        clickListener = listener;
    }

    public void setPhoneColor(int color) {
        phoneText.setTextColor(color);
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        this.phoneText.setText(phoneNumber);
    }

    public interface OnPhoneItemClickListener {
        void onPhoneItemClick(String phoneNumber);
    }
}
