/*
 * Lets the user pick a country and returns its name and code to the caller as an activity result.
 * isChinese is fixed once in onCreate and chooses both the CountryLoader variant and the columns
 * read: Chinese names grouped by pinyin initial, or English names grouped by their own initial.
 * Each finished load stores the loader's map from initial letter to first row position in
 * letterPositions before swapping the cursor into the adapter. bindView uses that map to show a
 * header only on a letter's first row, and the AlphaView side index uses it to jump there.
 */
package com.pririvan.totalk.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.appcompat.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.database.CountryLoader;
import com.pririvan.totalk.util.CommonUtils;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.PinyinUtils;
import com.pririvan.totalk.view.AlphaView;

import java.util.HashMap;

public class CountrySelectActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AlphaView.OnAlphaChangedListener {

    /**
     * Keys of the result Intent extras, which the caller reads after RESULT_OK.
     */
    public static final String EXTRA_COUNTRY_NAME = "extra_country_name";
    public static final String EXTRA_COUNTRY_CODE = "extra_country_code";

    private ListView countryList;
    private CountryCursorAdapter countryAdapter;

    private boolean isChinese;
    /**
     * Maps each initial letter to the cursor position of its first row, and stays null until the
     * first load finishes.
     */
    private HashMap<String, Integer> letterPositions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_country_select);
        // Must be set before initLoader, because onCreateLoader and every bind read it.
        isChinese = CommonUtils.isChineseLocale();
        AlphaView alphaView = findViewById(R.id.alphaView);
        alphaView.setOnAlphaChangedListener(this);
        countryList = findViewById(R.id.list_country);
        countryAdapter = new CountryCursorAdapter(this);
        countryList.setAdapter(countryAdapter);
        countryList.setOnItemClickListener(this);

        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CountryLoader(this, isChinese);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onCursorLoaded(loader, data);
    }

    /**
     * Holds the three row views, looked up once in newView and reused on every bind through the
     * view's tag.
     */
    private static class ViewHolder {
        TextView headerText;
        TextView countryNameText;
        TextView countryCodeText;

        ViewHolder (View view) {
            headerText = view.findViewById(R.id.text_header);
            countryNameText = view.findViewById(R.id.text_country_name);
            countryCodeText = view.findViewById(R.id.text_country_code);
        }
    }

    private class CountryCursorAdapter extends CursorAdapter {

        private LayoutInflater inflater;

         CountryCursorAdapter(Context context) {
            // The adapter starts with no cursor. Rows appear when onCursorLoaded swaps one in.
            super(context, null, true);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(R.layout.item_list_country_select, parent, false);
            ViewHolder holder = new ViewHolder(view);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            String countryName;
            String alpha;
            if (isChinese) {
                countryName = cursor.getString(cursor.getColumnIndex("name_zh"));
                alpha = cursor.getString(cursor.getColumnIndex("pinyin"));
            } else {
                countryName = cursor.getString(cursor.getColumnIndex("name_en"));
                alpha = countryName;
            }

            // The grouping letter comes from the pinyin column in Chinese and from the English
            // name otherwise.
            String initial = PinyinUtils.getInitial(alpha);

            String countryCode = cursor.getString(cursor.getColumnIndex("code"));

            // 仅在该首字母的第一项上显示分组标题
            if (letterPositions != null && letterPositions.size() > 0) {
                int position = letterPositions.get(initial);
                if (cursor.getPosition() == position) {
                    holder.headerText.setVisibility(View.VISIBLE);
                    holder.headerText.setText(initial);
                } else {
                    holder.headerText.setVisibility(View.GONE);
                }
            }
            holder.countryNameText.setText(countryName);
            holder.countryCodeText.setText(countryCode);
        }
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {

        // The map is taken before swapCursor, so the rebinding the swap triggers sees the map from
        // the same load.
        letterPositions = ((CountryLoader) loader).getIndexMap();

        if (countryAdapter != null) {
            countryAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (countryAdapter != null) {
            countryAdapter.swapCursor(null);
        }
    }

    @Override
    public void onAlphaChanged(String alpha) {
        // Letters absent from the map and blank input are ignored. For "C" mapped to 12, the list
        // scrolls to row 12, and any exception is only logged.
        try {
            if (letterPositions != null && alpha != null &&
                    alpha.trim().length() > 0 && letterPositions.containsKey(alpha)) {
                int position = letterPositions.get(alpha);
                countryList.setSelection(position);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns the adapter's cursor moved to the tapped row, so the columns are read
        // from that row.
        Cursor cursor = (Cursor) countryAdapter.getItem(position);
        String countryName;
        if (isChinese) {
            countryName  = cursor.getString(cursor.getColumnIndex("name_zh"));
        } else {
            countryName = cursor.getString(cursor.getColumnIndex("name_en"));
        }
        String countryCode = cursor.getString(cursor.getColumnIndex("code"));
        Intent data = new Intent();
        data.putExtra(EXTRA_COUNTRY_NAME, countryName);
        data.putExtra(EXTRA_COUNTRY_CODE, countryCode);
        setResult(RESULT_OK, data);
        finish();
    }
}
