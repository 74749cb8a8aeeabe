/*
 * Shows up to six dot images that mirror how many characters have been entered.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pririvan.totalk.R;

import java.util.ArrayList;
import java.util.List;

public class PasswordView extends RelativeLayout {
    /**
     * Filled in layout order from iv_0 to iv_5; setPoints shows them from the front.
     */
    private List<ImageView> dotViews;

    public PasswordView(Context context) {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context){
        dotViews = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this view as root attaches the layout, so the findViewById calls below
        // find the dots.
        inflater.inflate(R.layout.layout_password, this);

        dotViews.add((ImageView) findViewById(R.id.iv_0));
        dotViews.add((ImageView) findViewById(R.id.iv_1));
        dotViews.add((ImageView) findViewById(R.id.iv_2));
        dotViews.add((ImageView) findViewById(R.id.iv_3));
        dotViews.add((ImageView) findViewById(R.id.iv_4));
        dotViews.add((ImageView) findViewById(R.id.iv_5));
    }

    /**
     * Hides every dot, then shows one dot per character of points, starting from the first.
     * Characters past the sixth are ignored, and null or empty leaves every dot hidden. Example: a
     * length of 3 shows the first three dots and hides the other three.
     */
    public void setPoints(StringBuilder points){
        for (int i = 0; i < dotViews.size(); i++) {
            ImageView imageView = dotViews.get(i);
            imageView.setVisibility(GONE);
        }
        if(points == null || points.length() == 0){
            return;
        }
        for (int i = 0; i < points.length(); i++) {
            if(i < dotViews.size()){
                ImageView imageView = dotViews.get(i);
                imageView.setVisibility(VISIBLE);
            }
        }
    }
}
