/*
 * Shows one scratch-card product as a card whose child views come from the scratch_list_card_view
 * layout, inflated into the view itself. Both constructors run initView to inflate and cache the
 * children, and setData then fills them. The isMaxReward flag picks the background, icon, markImg
 * and caption, while isDisClickEnable or the product's lock state picks the mask, lock icon and
 * entry text.
 */
package com.pririvan.totalk.view.scratch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.vo.ScratchListVO;

/**
 * 最父层是一个 RelativeLayout
 */
public class ScratchListCardView extends RelativeLayout {

    private ImageView backImg;
    private ImageView iconImg;
    private ImageView markImg;
    private ImageView lockedMaskImg;
    private TextView awardExplainText;
    private TextView awardAmountText;
    private TextView awardUnitText;
    private ImageView lockImg;
    private TextView lockText;

    /**
     * Passes null attributes to the two-argument constructor, so this path also runs initView.
     */
    public ScratchListCardView(Context context) {
        this(context, null);
    }

    public void initView(Context context) {
        // attachToRoot true adds the layout's views as children of this card, which is why the
        // findViewById calls below find them; calling initView again would inflate a second copy.
        LayoutInflater.from(context).inflate(R.layout.scratch_list_card_view, this, true);

        backImg = findViewById(R.id.scratch_list_back_img);
        iconImg = findViewById(R.id.scratch_list_icon_img);
        markImg = findViewById(R.id.scratch_list_mark_img);
        lockedMaskImg = findViewById(R.id.scratch_list_locked_mask_img);
        awardExplainText = findViewById(R.id.scratch_list_award_explain_tv);
        awardAmountText = findViewById(R.id.scratch_list_award_amount_tv);
        awardUnitText = findViewById(R.id.scratch_list_award_unit_tv);
        lockImg = findViewById(R.id.scratch_list_lock_img);
        lockText = findViewById(R.id.scratch_list_lock_tv);
    }

    /**
     * Fills the card for one product. A null product hides the card, and a later non-null product
     * shows it again.
     */
    public void setData(ScratchListVO.ProdsItem prod, boolean isMaxReward, boolean isDisClickEnable) {
        if (prod == null) {
            this.setVisibility(View.GONE);
            return;
        }
        this.setVisibility(View.VISIBLE);

        // A max-reward card shows markImg; a normal card hides it with GONE.
        if (isMaxReward) {
            backImg.setImageResource(R.drawable.scratch_list_max_back);
            iconImg.setImageResource(R.drawable.scratch_list_max_icon);
            markImg.setVisibility(View.VISIBLE);
            awardExplainText.setText(R.string.max_reward);
        } else {
            backImg.setImageResource(R.drawable.scratch_list_normal_back);
            iconImg.setImageResource(R.drawable.scratch_list_normal_icon);
            markImg.setVisibility(View.GONE);
            awardExplainText.setText(R.string.award_amount);
        }

        /* 第一行 */
        awardAmountText.setText(prod.getAward());
        awardUnitText.setText(prod.getUnit());

        /* 第二行 */
        if(isDisClickEnable) {
            // isDisClickEnable wins over the lock state: when it is true, locked and unlocked
            // products look alike, with the mask and the processing text.
            lockedMaskImg.setVisibility(View.VISIBLE);
            lockImg.setImageResource(R.drawable.ic_processing);
            lockText.setText(R.string.processing);
            lockText.setTextColor(getResources().getColor(R.color.white));
        } else if (prod.isLocked()) {
            lockedMaskImg.setVisibility(View.VISIBLE);

            lockImg.setImageResource(R.drawable.scratch_list_lock);
            lockText.setText(R.string.unlock_enter);
            lockText.setTextColor(getResources().getColor(R.color.white));
        } else {
            // INVISIBLE rather than GONE hides the mask but keeps its layout space.
            lockedMaskImg.setVisibility(View.INVISIBLE);

            lockImg.setImageResource(R.drawable.scratch_list_unlock);
            lockText.setText(R.string.direct_enter);
            // The unlocked state is the only one that colors the text with color_19b4f5 instead of
            // white.
            lockText.setTextColor(getResources().getColor(R.color.color_19b4f5));
        }
    }

    public ScratchListCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
}
