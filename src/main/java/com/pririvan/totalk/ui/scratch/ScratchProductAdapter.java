/*
 * Binds scratch products into list items, marking favorites from the card bonus config and
 * flagging one item as the top one. setData sorts a copy of the incoming list by the items'
 * natural order and remembers the id of the last element. It then hands the unsorted list to the
 * adapter, so display order stays the caller's.
 */
package com.pririvan.totalk.ui.scratch;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.CardBonusConfig;
import com.pririvan.totalk.view.scratch.ScratchListCardView;
import com.pririvan.totalk.vo.ScratchListVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScratchProductAdapter extends BaseQuickAdapter<ScratchListVO.ProdsItem, BaseViewHolder> {

    /**
     * Id of the last item after sorting. It starts as "0" and is kept unchanged when setData gets
     * null or an empty list.
     */
    private String mMaxAmountId = "0";

    ScratchProductAdapter(int layoutResId) {
        super(layoutResId);
    }

    public void setData(List<ScratchListVO.ProdsItem> lists) {
        if (lists == null || lists.size() == 0) {
            return;
        }

        List<ScratchListVO.ProdsItem> items = new ArrayList<>(lists.size());
        items.addAll(lists);
        Collections.sort(items);
        mMaxAmountId = items.get(items.size() - 1).getId();

        setNewData(lists);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, ScratchListVO.ProdsItem item) {
        boolean isFavorite = CardBonusConfig.getInstance().getProductIds().contains(item.getId());

        helper.getView(R.id.luck_area_item_mask_view)
                .setVisibility(isFavorite ? View.VISIBLE : View.GONE);
        // The bottom view shows only on the holder whose adapter position equals the data size,
        // such as position 5 with five items.
        helper.getView(R.id.item_bottom_view)
                .setVisibility(helper.getAdapterPosition()
                        == getData().size() ? View.VISIBLE : View.GONE);
        ((ScratchListCardView) helper.getView(R.id.scratch_list_item_view))
                .setData(item, TextUtils.equals(item.getId(), mMaxAmountId), isFavorite);
    }
}
