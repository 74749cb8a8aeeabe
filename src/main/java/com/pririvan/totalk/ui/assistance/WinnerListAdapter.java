/*
 * Adapts the reward winners for an auto-scrolling list. With four or more entries it reports an
 * effectively endless item count and wraps every position back into the data with modulo, so the
 * list can scroll in a loop.
 */
package com.pririvan.totalk.ui.assistance;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.pririvan.totalk.R;
import com.pririvan.totalk.vo.SpreadDetailVO;

import java.util.List;

public class WinnerListAdapter extends BaseQuickAdapter<SpreadDetailVO.StatisticBean.RewardsBean, BaseViewHolder> {

    WinnerListAdapter() {
        super(R.layout.winner_list_item);
    }

    @Override
    public int getItemCount() {
        // Up to three items are shown once. From four items on, the count is Integer.MAX_VALUE;
        // this matches WinnerListFragment, which starts auto-scrolling only then.
        if (getData().size() <= 3) {
            return getData().size();
        }
        return Integer.MAX_VALUE;
    }

    @Override
    public int getItemViewType(int position) {
        int size = getHeaderLayoutCount() + getData().size();
        // The position is wrapped over headers plus data. For example, with 0 headers and 5 items,
        // position 12 maps to 12 % 5 = 2. The fallback to 1 avoids a modulo by zero when there is
        // nothing to show.
        return super.getItemViewType(position % (size > 0 ? size : 1));
    }

    public void setData(List<SpreadDetailVO.StatisticBean.RewardsBean> list) {
        // A null or empty list is ignored, so the previously shown winners stay.
        if (list == null || list.size() == 0) {
            return;
        }

        setNewData(list);
    }

    @Override
    protected void convert(BaseViewHolder helper, SpreadDetailVO.StatisticBean.RewardsBean item) {
        String phoneNum = item.getPhoneNum();
        helper.setText(R.id.win_item_phone, phoneNum);
        String words = String.format(helper.itemView.getContext().getString(R.string.win_list_item_content),
                String.valueOf(item.getAssists()), item.getPoints() + item.getUnit());
        helper.setText(R.id.win_item_content, words);
    }

    @Nullable
    @Override
    public SpreadDetailVO.StatisticBean.RewardsBean getItem(int position) {
        // Wraps the position into the data: with 5 items, position 7 returns item 7 % 5 = 2.
        return getData().get(position % getData().size());
    }
}
