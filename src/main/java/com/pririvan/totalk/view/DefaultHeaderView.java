/*
 * Supplies a SpringView header with a title, a direction arrow and a progress spinner. While the
 * user drags across the limit, onLimitDes changes the title and turns the arrow by 180 degrees.
 * onStartAnim hides the arrow and shows the spinner during loading, and onFinishAnim brings the
 * arrow back. The view fields are filled by getView, so every callback depends on it having run
 * first.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pririvan.totalk.R;
import com.liaoinstan.springview.container.BaseHeader;
import com.liaoinstan.springview.widget.SpringView;

public class DefaultHeaderView extends BaseHeader {

    private Context context;
    private TextView titleText;
    private ProgressBar progressBar;
    private ImageView arrowImage;

    private int rotationResId;
    private int arrowResId;

    private long loadingStartTime;

    /**
     * Used both as the rotation in degrees and as the animation length in milliseconds.
     */
    private final int ROTATE_ANGLE = 180;
    private RotateAnimation rotateUp;
    private RotateAnimation rotateDown;

    public DefaultHeaderView(Context context) {
        this(context, R.drawable.progress_small, R.drawable.arrow);
    }

    public DefaultHeaderView(Context context, int resNum_rotation, int resNum_arrow) {
        setType(SpringView.Type.FOLLOW);
        setMovePara(2f);

        this.context = context;
        this.rotationResId = resNum_rotation;
        this.arrowResId = resNum_arrow;

        // Both rotations pivot on the arrow's centre, at 0.5 of its own width and height; rotateUp
        // turns it from 0 to -180 degrees and rotateDown turns it back to 0.
        rotateUp = new RotateAnimation(0, -ROTATE_ANGLE, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateUp.setDuration(ROTATE_ANGLE);
        // setFillAfter keeps the arrow at its final angle after the animation ends, so it stays
        // flipped until the opposite animation runs.
        rotateUp.setFillAfter(true);
        rotateDown = new RotateAnimation(-ROTATE_ANGLE, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateDown.setDuration(ROTATE_ANGLE);
        rotateDown.setFillAfter(true);
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup container) {
        View mHeader = inflater.inflate(R.layout.my_default_header, container, false);
        titleText = (TextView) mHeader.findViewById(R.id.default_header_title);
        arrowImage = (ImageView) mHeader.findViewById(R.id.default_header_arrow);
        progressBar = (ProgressBar) mHeader.findViewById(R.id.default_header_progressbar);
        // The spinner and arrow drawables passed to the constructor replace the ones in the
        // layout.
        progressBar.setIndeterminateDrawable(ContextCompat.getDrawable(context, rotationResId));
        arrowImage.setImageResource(arrowResId);
        return mHeader;
    }

    @Override
    public void onDropAnim(View rootView, int dy) {
    }

    @Override
    public void onStartAnim() {
        loadingStartTime = System.currentTimeMillis();
        titleText.setText(R.string.new_loading);
        arrowImage.setVisibility(View.INVISIBLE);
        // Clearing the animation drops any filled-after rotation, so the arrow is unrotated when
        // onFinishAnim shows it again.
        arrowImage.clearAnimation();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinishAnim() {
        arrowImage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLimitDes(View rootView, boolean pull2RefreshOrRelease2Refresh) {
        // false sets the release text and flips the arrow up; true sets the other text and turns
        // it back down. The arrow animates only while visible, so no rotation starts during
        // loading, after onStartAnim has hidden it.
        if (!pull2RefreshOrRelease2Refresh) {
            titleText.setText(R.string.release_to_load);
            if (arrowImage.getVisibility() == View.VISIBLE) {
                arrowImage.startAnimation(rotateUp);
            }
        } else {
            titleText.setText(R.string.load_complete_content);
            if (arrowImage.getVisibility() == View.VISIBLE) {
                arrowImage.startAnimation(rotateDown);
            }
        }
    }

    @Override
    public void onPreDrag(View rootView) {
    }
}
