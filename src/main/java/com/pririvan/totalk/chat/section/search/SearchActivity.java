/*
 * Runs a search screen that subclasses finish by supplying the adapter, the search itself and the
 * row-tap action. initView binds the views and installs the adapter from getAdapter, and
 * initListener then wires the controls to those views, so initView must run first. A search starts
 * only on the keyboard's search action or an Enter key-down: the keyboard is hidden and the
 * trimmed query goes to searchMessages. A tap on a result row reaches onChildItemClick with that
 * row's current adapter position.
 */
package com.pririvan.totalk.chat.section.search;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.easeui.adapter.EaseBaseRecyclerViewAdapter;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.section.base.BaseInitActivity;

/**
 * A chat search screen: a query box searched on the keyboard's search key, the results list, and
 * an area of recent picks with its clear button and an ad slot. Subclasses give the adapter, the
 * search and what a tapped row does.
 */
public abstract class SearchActivity extends BaseInitActivity {
    protected EaseTitleBar titleBar;
    protected EditText query;
    protected ImageButton searchClear;
    protected TextView tvCancel;
    protected RecyclerView rvList;
    protected EaseBaseRecyclerViewAdapter adapter;
    /**
     * The recent, clear, history and ad views are only looked up here; showing, hiding or filling
     * them is left to subclasses.
     */
    protected View mRecentLayout;
    protected TextView mRecentTitle;
    protected View mClearLayout;
    protected LinearLayout mHistoryLayout;
    protected View ad;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    protected void initView(android.os.Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        titleBar = findViewById(R.id.title_bar);
        query = findViewById(R.id.query);
        searchClear = findViewById(R.id.search_clear);
        tvCancel = findViewById(R.id.tv_cancel);
        rvList = findViewById(R.id.rv_list);
        mRecentLayout = findViewById(R.id.recent_layout);
        mRecentTitle = findViewById(R.id.recent_title);
        mClearLayout = findViewById(R.id.clear_layout);
        mHistoryLayout = findViewById(R.id.history_layout);
        ad = findViewById(R.id.ad_layout);

        rvList.setLayoutManager(new LinearLayoutManager(this));
        // getAdapter is called after every view is bound, so an implementation may use them; the
        // returned adapter is kept because the row tap handler reads its items.
        adapter = getAdapter();
        rvList.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        super.initListener();
        titleBar.setOnBackPressListener(view -> onBackPressed());
        tvCancel.setOnClickListener(v -> finish());
        // Clearing the text fires afterTextChanged with an empty value, which hides this button
        // again.
        searchClear.setOnClickListener(v -> query.getText().clear());
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE keeps the button's space, so the query box does not
                // shift as text comes and goes.
                searchClear.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
            }
        });
        query.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            // An Enter key-up or any other editor action falls through and returns false, so one
            // hardware Enter press searches once, on its key-down.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                hideKeyboard();
                // Surrounding spaces are dropped, so "  hello " is searched as "hello"; an empty
                // box still calls searchMessages, with "".
                searchMessages(query.getText().toString().trim());
                return true;
            }
            return false;
        });
        // Rows whose holder sets no click listener of its own report taps to onChildItemClick.
        rvList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // A row whose holder set its own listener keeps it; a row given this listener is
                // skipped when it is attached again, so none is set twice.
                if (!view.hasOnClickListeners()) {
                    view.setOnClickListener(v -> {
                        // The position is read at tap time, so a recycled view reports the row it
                        // shows now; NO_POSITION during a pending removal or change skips the tap.
                        int position = rvList.getChildAdapterPosition(v);
                        if (position != RecyclerView.NO_POSITION && adapter.getItem(position) != null) {
                            onChildItemClick(v, position);
                        }
                    });
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Uses the query box's window token; if the input service is unavailable the keyboard
            // is simply left as it is.
            manager.hideSoftInputFromWindow(query.getWindowToken(), 0);
        }
    }

    protected abstract EaseBaseRecyclerViewAdapter getAdapter();

    public abstract void searchMessages(String keyword);

    protected abstract void onChildItemClick(View view, int position);
}
