/*
 * Shows the assist records in a vertical RecyclerView, or an empty-state view when there are none.
 * The records arrive as a JSON array string under the "data" argument and are parsed with fastjson
 * in onViewCreated. Views are looked up in onCreateView, and the adapter is created and filled in
 * onViewCreated. setData can also be called later to replace the data.
 */
package com.pririvan.totalk.ui.assistance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.vo.SpreadDetailVO;

import java.util.List;

/**
 *
 * 能量列表
 *
 */
public class EnergyListFragment extends BaseFragment {

    private RecyclerView mRv;

    private View mEmptyView;

    private EnergyListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_energy_list, container, false);
        mRv = view.findViewById(R.id.recyclerView);
        mEmptyView = view.findViewById(R.id.no_data_tv);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRv.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new EnergyListAdapter();
        mRv.setAdapter(mAdapter);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing "data" string or an empty array ends up in setData's empty branch, which
            // shows the empty view.
            List<SpreadDetailVO.StatisticBean.AssistsBean> list = JSON.parseArray(bundle.getString("data"), SpreadDetailVO.StatisticBean.AssistsBean.class);
            setData(list);
        }
    }

    /**
     * Returns if called before onViewCreated has created the adapter. On empty input only the
     * empty view is shown, and any rows already in the adapter stay underneath it.
     */
    public void setData(List<SpreadDetailVO.StatisticBean.AssistsBean> list) {
        if (mAdapter == null) {
            return;
        }
        if (list == null || list.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            return;
        }
        mEmptyView.setVisibility(View.GONE);
        mAdapter.setData(list);
    }
}
