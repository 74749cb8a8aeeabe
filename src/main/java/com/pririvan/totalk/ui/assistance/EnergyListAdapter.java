/*
 * Binds each assist record to a list row showing the phone number and the point value with its
 * unit right after it, with no separator. setData leaves the current rows unchanged on null or
 * empty input.
 */
package com.pririvan.totalk.ui.assistance;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.pririvan.totalk.R;
import com.pririvan.totalk.vo.SpreadDetailVO;

import java.util.List;

public class EnergyListAdapter extends BaseQuickAdapter<SpreadDetailVO.StatisticBean.AssistsBean, BaseViewHolder> {

    EnergyListAdapter() {
        super(R.layout.energy_list_item);
    }

    /**
     * Nothing is cleared on empty input. The caller decides whether to show an empty state.
     */
    public void setData(List<SpreadDetailVO.StatisticBean.AssistsBean> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        setNewData(list);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, SpreadDetailVO.StatisticBean.AssistsBean item) {
        helper.setText(R.id.click_force_item_phone, item.getPhoneNum());
        helper.setText(R.id.click_force_item_amount, item.getPoint() + item.getUnit());
    }

}
