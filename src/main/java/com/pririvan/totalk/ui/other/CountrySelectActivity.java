/*
 * Shows a list of countries with their dial codes, grouped under letter headers, and returns the
 * chosen one to the caller. The list comes from AppUtils.loadCountryCodes, unless the intent
 * action equals TopUpStep1Fragment.TAG, in which case the serializable extra "data" replaces it.
 * buildSectionIndex maps each letter to the row where its group starts. The adapter uses that map
 * to show a header only on a group's first row, and onAlphaChanged uses it to jump there from the
 * letter bar. Tapping a row returns the name, code and region with RESULT_OK.
 */
package com.pririvan.totalk.ui.other;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.PinyinUtils;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.wallet.TopUpStep1Fragment;
import com.pririvan.totalk.view.AlphaView;
import com.pririvan.totalk.vo.CountryCodesVO;

import java.util.HashMap;
import java.util.List;

public class CountrySelectActivity extends BaseActivity implements AlphaView.OnAlphaChangedListener {
    public final static String EXTRA_COUNTRY_CODE = "extra_country_code";
    public final static String EXTRA_COUNTRY_REGION = "extra_country_region";
    public final static String EXTRA_COUNTRY_NAME = "extra_country_name";
    private List<CountryCodesVO> countries;
    private ListView countryListView;
    /**
     * Maps a section letter to the first row of its group; this works only if the list is ordered
     * by that letter. For letters A, B, A, the map ends as A→2 and B→1, because a later group
     * overwrites an earlier one.
     */
    private HashMap<String, Integer> sectionIndexMap;
    /**
     * Fixed once in onCreate; decides whether pinyin or English drives both grouping and the
     * displayed name.
     */
    private boolean isChinese;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_select);
        isChinese = AppUtils.isChinese();
        AlphaView alphaView = findViewById(R.id.alphaView);
        alphaView.setOnAlphaChangedListener(this);
        countryListView = findViewById(R.id.list_country);
        // The adapter reads the countries field each time it draws, so replacing the list below,
        // before setAdapter, takes effect.
        CountryAdapter adapter = new CountryAdapter(this);
        // 获取完整的国籍列表
        this.countries = AppUtils.loadCountryCodes();

        // 如果是选择国籍则使用传过来的列表
        if (TextUtils.equals(getIntent().getAction(), TopUpStep1Fragment.TAG)) {
            // If the extra is absent this yields null; buildSectionIndex then returns early and
            // getCount reports 0.
            countries = (List<CountryCodesVO>) getIntent().getSerializableExtra("data");
        }
        buildSectionIndex(countries);
        countryListView.setAdapter(adapter);
    }

    private void buildSectionIndex(List<CountryCodesVO> list) {
        if (list == null) {
            return;
        }
        if (sectionIndexMap == null) {
            sectionIndexMap = new HashMap<>();
        }
        sectionIndexMap.clear();
        // Because last starts as a single space, the first row opens a group unless its letter is
        // itself a space.
        String last = " ";
        for (int i = 0; i < list.size(); i++) {
            // 当前绑定的值
            String item;
            if (isChinese) {
                // 中文
                item = PinyinUtils.getFirstLetter(list.get(i).getPinyin());
            } else {
                item = PinyinUtils.getFirstLetter(list.get(i).getEn());
            }
            // For letters A, A, B the map becomes A→0 and B→2.
            if (!last.equals(item)) {
                // 出现了新分组，重新定义分组标题
                last = item;
                // 存储当分组时的Position
                sectionIndexMap.put(item, i);
            }
        }
    }

    private class CountryAdapter extends BaseAdapter {
        private Context ctx;

        CountryAdapter(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public int getCount() {
            return countries == null ? 0 : countries.size();
        }

        @Override
        public Object getItem(int position) {
            return countries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Recycled rows reuse the view lookups stored in their tag instead of searching the
            // layout again.
            if (convertView == null) {
                convertView = View.inflate(ctx, R.layout.item_list_country_select, null);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            final CountryCodesVO vo = countries.get(position);
            String countryName;
            String pinyin;
            if (isChinese) {
                countryName = vo.getZh();
                pinyin = vo.getPinyin();
            } else {
                // In English mode the same string serves as both the displayed name and the
                // grouping key.
                pinyin = vo.getEn();
                countryName = pinyin;
            }

            String section = PinyinUtils.getFirstLetter(pinyin);
            // The header must also be hidden explicitly on other rows, because a recycled view may
            // still show a header from an earlier row.
            if (sectionIndexMap != null && sectionIndexMap.size() > 0) {
                if (position == sectionIndexMap.get(section)) {
                    vh.headerText.setVisibility(View.VISIBLE);
                    vh.headerText.setText(section);
                } else {
                    vh.headerText.setVisibility(View.GONE);
                }
            }
            vh.nameText.setText(countryName);
            String code = "+" + vo.getCode();
            vh.codeText.setText(code);
            // The listener is set again on every bind, so a recycled row selects its current
            // country.
            convertView.setOnClickListener(v -> onCountrySelected(vo));
            return convertView;
        }
    }

    private static class ViewHolder {
        TextView headerText;
        TextView nameText;
        TextView codeText;

        ViewHolder(View view) {
            this.headerText = view.findViewById(R.id.text_header);
            this.nameText = view.findViewById(R.id.text_country_name);
            this.codeText = view.findViewById(R.id.text_country_code);
        }
    }

    @Override
    public void onAlphaChanged(String s) {
        try {
            // Letters from the index bar are ignored when blank or when no country starts with
            // them.
            if (sectionIndexMap != null && s != null && s.trim().length() > 0 && sectionIndexMap.containsKey(s)) {
                int position = sectionIndexMap.get(s);
                countryListView.setSelection(position);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public void onCountrySelected(CountryCodesVO vo) {
        // The returned name follows the same language choice as the list display.
        String countryName = isChinese ? vo.getZh() : vo.getEn();
        String countryCode = vo.getCode();
        Intent data = new Intent();
        data.putExtra(EXTRA_COUNTRY_NAME, countryName);
        data.putExtra(EXTRA_COUNTRY_CODE, countryCode);
        data.putExtra(EXTRA_COUNTRY_REGION, vo.getRegion());
        setResult(RESULT_OK, data);
        finish();
    }
}
