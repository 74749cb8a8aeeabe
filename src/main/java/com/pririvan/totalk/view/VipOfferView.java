/*
 * Builds an offer card by inflating vip_offer_layout into this RelativeLayout and filling its
 * image and four text views from the XML attributes at construction time.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririvan.totalk.R;

public class VipOfferView extends RelativeLayout {

    public VipOfferView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VipOfferView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.vip_offer_layout, this,true);

        ImageView imgIv = findViewById(R.id.vip_offer_img);
        TextView titleView = findViewById(R.id.vip_offer_title);
        TextView contentView = findViewById(R.id.vip_offer_content);
        TextView content1View = findViewById(R.id.vip_offer_content1);
        TextView normalView = findViewById(R.id.vip_offer_normal_content);

        // obtain attrs
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VipOfferView);
        // Attributes are read by position within R.styleable.VipOfferView, so reordering that
        // styleable changes which value lands in which view; a missing image gives -1.
        imgIv.setImageResource(a.getResourceId(2,-1));
        titleView.setText(a.getText(4));
        contentView.setText(a.getText(1));
        normalView.setText(a.getText(3));
        CharSequence content1 = a.getText(0);
        // content1 is only overwritten when set, so an empty or absent attribute keeps whatever
        // text the layout declares.
        if (!TextUtils.isEmpty(content1)) {
            content1View.setText(content1);
        }

        // release
        a.recycle();

        //设置为页面可获得焦点，但不处理
        setFocusable(true);
        // Being clickable, the card consumes touches so they do not reach views beneath it.
        setClickable(true);
        setBackgroundColor(getResources().getColor(R.color.transparent));
    }
}
