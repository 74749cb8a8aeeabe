/*
 * Shows the providers returned for a top-up and lets the user pick one before moving to step 3.
 * The TopUpBundleModule arrives in the "data" argument, and the adapter reads its provider list. A
 * row tap stores the choice in mCurProvider and redraws the list. The footer click copies that
 * choice into the same module and opens TopUpStep3Fragment with it. Without the argument, the
 * fragment pops itself off the back stack.
 */
package com.pririvan.totalk.ui.wallet;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.TopUpBundleModule;
import com.pririvan.totalk.vo.TopUpProductsVO;

import java.util.List;

public class TopUpStep2Fragment extends BaseFragment implements View.OnClickListener {

    private ListView mListView;
    private TopUpBundleModule mTopUpBundleModule;
    private TopUpProductsVO.TopUpProviderVo mCurProvider;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_up_step_2, container, false);
        mListView = view.findViewById(R.id.providers_listview);
        if (getArguments() != null) {
            mTopUpBundleModule = (TopUpBundleModule) getArguments().getSerializable("data");
        }

        // Without a module there is nothing to list, so the screen leaves and initView, whose
        // adapter reads the module, is skipped.
        if(mTopUpBundleModule == null) {
            back();
            return view;
        }

        initView();
        return view;
    }

    public void initView() {
        View header = View.inflate(mContext, R.layout.providers_lv_header, null);
        View footer = View.inflate(mContext, R.layout.providers_lv_footer, null);
        // The header and footer are added before setAdapter; the footer holds the view whose click
        // leads to next.
        mListView.addHeaderView(header);
        mListView.addFooterView(footer);
        footer.findViewById(R.id.providers_listview_footer).setOnClickListener(this);
        mListView.setAdapter(new ProviderAdapter());
    }

    public class ProviderAdapter extends BaseAdapter {

        /**
         * Read once when the adapter is built, so the module must already be set, which
         * onCreateView ensures.
         */
        private List<TopUpProductsVO.TopUpProviderVo> providers = mTopUpBundleModule.getProviders();

        public class ViewHolder {
            TextView nameText;
            ImageView checkIcon;

            private ViewHolder(View view) {
                nameText = view.findViewById(R.id.providers_name);
                checkIcon = view.findViewById(R.id.providers_img);
            }
        }

        ProviderAdapter() {
        }

        @Override
        public int getCount() {
            // A null provider list shows an empty list instead of failing.
            return providers == null ? 0 : providers.size();
        }

        @Override
        public Object getItem(int position) {
            return providers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // Rows are reused through the ViewHolder kept in the view tag, so the check icon must
            // be set or cleared on every bind.
            if (convertView == null) {
                view = View.inflate(mContext, R.layout.item_provider_list, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            TopUpProductsVO.TopUpProviderVo providerVo = providers.get(position);
            holder.nameText.setText(providerVo.getProviderName());

            // Providers are compared by code, so only the row matching the current choice shows
            // the check.
            if (mCurProvider != null && TextUtils.equals(providerVo.getProviderCode(), mCurProvider.getProviderCode())) {
                holder.checkIcon.setBackgroundResource(R.drawable.vector_check);
            } else {
                holder.checkIcon.setBackgroundResource(0);
            }
            view.setOnClickListener(v -> selectProvider(providerVo, view));
            return view;
        }

        private void selectProvider(TopUpProductsVO.TopUpProviderVo providerVo, View view) {
            mCurProvider = providerVo;
            // Redraws all rows so the check moves from the previous choice to the new one.
            notifyDataSetChanged();
        }
    }

    private void next() {
        // A choice is required; without one, only a toast is shown.
        if (mCurProvider == null) {
            ToastUtils.showResId(R.string.please_choose_provider);
            return;
        }
        // The same module object is updated and passed on, keeping the fields set in step 1.
        mTopUpBundleModule.setSelectProviderVo(mCurProvider);
        Fragment fr = new TopUpStep3Fragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", mTopUpBundleModule);
        fr.setArguments(bundle);
        ((TopUpActivity)mContext).switchFragment(fr, true, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.providers_listview_footer:
                next(); // 下一步
                break;
            default:
                break;
        }
    }

    private void back() {
        // getFragmentManager can return null when the fragment is not attached, and in that case
        // nothing happens.
        FragmentManager fm = getFragmentManager();
        if (fm == null) return;
        fm.popBackStack();
    }
}
