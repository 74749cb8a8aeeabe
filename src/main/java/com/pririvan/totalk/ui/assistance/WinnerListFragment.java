/*
 * Shows the reward winners list from a JSON array passed under the "data" argument. onViewCreated
 * builds the adapter and parses that array with fastjson, then hands it to setData. setData
 * toggles the empty view and restarts the list's auto-scroll. Auto-scroll runs only when there are
 * enough rows for WinnerListAdapter to loop them.
 */
package com.pririvan.totalk.ui.assistance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.view.AutoScrollRecyclerView;
import com.pririvan.totalk.vo.SpreadDetailVO;

import java.util.List;

public class WinnerListFragment extends BaseFragment {

    private AutoScrollRecyclerView mRv;
    private View mEmptyView;

    private WinnerListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_winner_list, container, false);
        mRv = view.findViewById(R.id.recyclerView);
        mEmptyView = view.findViewById(R.id.no_data_tv);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops auto-scrolling when the view is destroyed, so the scroller no longer drives a
        // detached list.
        if (mRv != null) {
            mRv.stopAuto();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRv.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new WinnerListAdapter();
        mRv.setAdapter(mAdapter);

        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }
        List<SpreadDetailVO.StatisticBean.RewardsBean> list = JSON.parseArray(arguments.getString("data"), SpreadDetailVO.StatisticBean.RewardsBean.class);
        setData(list);
    }

    public void setData(List<SpreadDetailVO.StatisticBean.RewardsBean> list) {
        // Calls made before onViewCreated has created the adapter are ignored.
        if (mAdapter == null) {
            return;
        }

        if (list == null || list.size() == 0) {
            // Only the empty view is shown here; the adapter keeps any rows it already had.
            mEmptyView.setVisibility(View.VISIBLE);
            return;
        }

        mEmptyView.setVisibility(View.GONE);
        // Auto-scroll is stopped before the data changes and restarted only when needed, so it
        // never runs over a list that has become too short.
        mRv.stopAuto();
        mAdapter.setData(list);
        // Four items is the point at which WinnerListAdapter switches to an endless count. With
        // three or fewer the list stays static.
        if (list.size() >= 4) {
            mRv.startAuto();
        }
    }
}
