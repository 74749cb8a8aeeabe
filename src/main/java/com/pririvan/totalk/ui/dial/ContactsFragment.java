/*
 * Shows the contacts list in a ListView fed by a ContactLoader cursor, with an alphabet side bar
 * that jumps to rows and a search view that filters the list and highlights matches. Loader id 1
 * is restarted whenever the query text changes or the content observer on
 * DatabaseSchema.contactUpdatedUri fires. onLoadFinished then takes the loader's
 * initial-to-position map into mAlphaIndex, swaps the cursor in, and chooses between the list, the
 * empty text and a no-permission layout. The adapter reads mQueryText and mAlphaIndex at bind
 * time, so both must agree with the cursor in use. The search view is attached only through
 * setSearchView, which needs the host context to be a MainActivity.
 */
package com.pririvan.totalk.ui.dial;

import android.Manifest;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.business.MessageTaskExecutor;
import com.pririvan.totalk.database.ContactLoader;
import com.pririvan.totalk.database.DatabaseManager;
import com.pririvan.totalk.database.DatabaseSchema;
import com.pririvan.totalk.ui.base.BackHandledFragment;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.HighlightUtils;
import com.pririvan.totalk.util.PinyinUtils;
import com.pririvan.totalk.view.AlphaView;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.HashMap;
import java.util.List;

public class ContactsFragment extends BackHandledFragment
        implements MaterialSearchView.OnQueryTextListener, AlphaView.OnAlphaChangedListener, LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Maps an initial to a list position. bindView shows that initial's header only on the row at
     * that position, and onAlphaChanged scrolls there; it is replaced by the loader's map on each
     * finished load that has a cursor.
     */
    private HashMap<String, Integer> mAlphaIndex = new HashMap<>();
    private ListView mListView;
    private ContactsAdapter mAdapter;
    /**
     * Null when there is no search. Empty input is stored as null, so the TextUtils.isEmpty checks
     * and the next loader both see no query.
     */
    private String mQueryText;
    private TextView mEmptyView;
    private View mNoPermissinLayout;
    /**
     * Stays null until setSearchView runs, which is why every use checks for null first.
     */
    private MaterialSearchView mSearchView;
    private AlphaView mAlphaView;

    /**
     * Drops the query and brings the side bar back, then closes the search view. It restarts no
     * loader itself.
     */
    public void clearQueryText() {
        if (!TextUtils.isEmpty(mQueryText)) {
            mQueryText = null;
            mAlphaView.setVisibility(View.VISIBLE);
        }
        closeSearchView();
    }

    public void closeSearchView() {
        if (mSearchView != null && mSearchView.isSearchOpen()) {
            mSearchView.closeSearch();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAlphaChanged(String alpha) {
        try{
            // Null or blank letters are ignored, and a letter absent from the map leaves the list
            // where it is. Any exception while jumping is logged, not thrown.
            if (alpha != null && alpha.trim().length() > 0) {
                if (mAlphaIndex.containsKey(alpha)) {
                    int pos = mAlphaIndex.get(alpha);
                    mListView.setSelection(pos);
                }
            }
        }catch (Exception e){
            AppLogger.error(e.getMessage());
        }
    }

    @Override
    public boolean onBackPressed() {
        // An open search absorbs the back press by closing. Otherwise the base fragment decides.
        if (mSearchView != null && mSearchView.isSearchOpen()) {
            mSearchView.closeSearch();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Asks for READ_CONTACTS unless it is already granted. On denial the DatabaseManager
            // tables are cleared; on grant a contact update is started and loader 1 is
            // initialized, and initLoader reuses that loader if it already exists.
            case R.id.no_permisson_btn:
                if (XXPermissions.isGranted(mContext, Manifest.permission.READ_CONTACTS)) {
                    return;
                }
                XXPermissions.with(mContext)
                        .permission(Manifest.permission.READ_CONTACTS)
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                                OnPermissionCallback.super.onDenied(permissions, doNotAskAgain);
                                DatabaseManager.clearTables(App.instance());
                            }

                            @Override
                            public void onGranted(List<String> permissions, boolean allGranted) {
                                MessageTaskExecutor.startContactUpdate(App.instance());
                                LoaderManager.getInstance(ContactsFragment.this).initLoader(1, null, ContactsFragment.this);
                            }
                        });
                break;
            default:
                break;

        }
    }

    @Override
    public @NonNull
    Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each loader captures the query text current at its creation, which is why query changes
        // go through restartLoader and not initLoader.
        return new ContactLoader(mContext, mQueryText);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        mAlphaView = (AlphaView) view.findViewById(R.id.alphaView);
        mAlphaView.setOnAlphaChangedListener(this);
        mAdapter = new ContactsAdapter(mContext);

        mListView = (ListView) view.findViewById(R.id.list_contacts);
        mNoPermissinLayout = view.findViewById(R.id.no_permisson_layout);
        view.findViewById(R.id.no_permisson_btn).setOnClickListener(this);
        mListView.setNestedScrollingEnabled(true);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mEmptyView = (TextView) view.findViewById(R.id.text_empty);
        // Reset so that a recreated view starts unfiltered, with headers and the side bar.
        mQueryText = null;
        AppLogger.debug("ContactsFragment onCreateView");
        // Registered here and unregistered in onDestroyView, so the observer lives as long as the
        // view. Because notifyForDescendants is true, changes under child URIs also trigger a
        // reload.
        mContext.getContentResolver().registerContentObserver(DatabaseSchema.contactUpdatedUri, true, mContactObserver);
        LoaderManager.getInstance(this).initLoader(1, null, this);
        return view;
    }

    @Override
    public void onDestroyView() {

        mContext.getContentResolver().unregisterContentObserver(mContactObserver);
        AppLogger.debug("ContactsFragment onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // CursorAdapter.getItem returns the adapter's cursor moved to the clicked position, so the
        // columns read below belong to that row.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        String name = cursor.getString(cursor.getColumnIndex("display_name"));
        String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));

        ContactDetailActivity.start(mContext, name, lookupKey);
        closeSearchView();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (mAdapter != null) {
            // Detaches the cursor the loader is releasing, so no row binds against it afterwards.
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        AppLogger.debug("onQueryTextChange, newText:" + newText);
        // The side bar is hidden while text is entered, because headers and jumps only make sense
        // for the unfiltered list.
        if (TextUtils.isEmpty(newText)) {
            mAlphaView.setVisibility(View.VISIBLE);
        } else {
            mAlphaView.setVisibility(View.GONE);
        }
        mQueryText = (TextUtils.isEmpty(newText)) ? null : newText;
        LoaderManager.getInstance(this).restartLoader(1, null, this);
        // Returning false leaves the search view's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        AppLogger.debug("onQueryTextSubmit, query:" + query);
        // Returning true marks the submit as handled. Results already follow each text change, so
        // submitting does nothing more.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.debug("ContactsFragment onResume");
    }

    public void setSearchView() {
        // The cast requires the fragment to be hosted by MainActivity. Query callbacks arrive only
        // after this has run.
        mSearchView = ((MainActivity) mContext).getSearchView();
        mSearchView.showSearch();
        mSearchView.setOnQueryTextListener(this);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // The alpha view and permission layout are reset on every load. The alpha view comes back
        // only after a cursor is swapped in while no query is set.
        mAlphaView.setVisibility(View.GONE);
        mNoPermissinLayout.setVisibility(View.GONE);
        // Without READ_CONTACTS only the no-permission layout shows, and no cursor is swapped in,
        // so the adapter keeps the cursor it had.
        if (!XXPermissions.isGranted(App.instance(), Manifest.permission.READ_CONTACTS)) {
            mNoPermissinLayout.setVisibility(View.VISIBLE);
            return;
        }
        if (data == null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setText(R.string.contact_empty);
            return;
        }
        // The cast holds for every loader made by onCreateLoader here. The map is set before
        // swapCursor so that rows bound during the swap use the matching positions.
        mAlphaIndex = ((ContactLoader) loader).getAlphaIndex();
        if (mAdapter != null) {
            mAdapter.swapCursor(data);
            // The side bar is shown only when the list is unfiltered.
            mAlphaView.setVisibility(TextUtils.isEmpty(mQueryText) ? View.VISIBLE : View.GONE);
            if (data.getCount() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setText(R.string.contact_empty);
            } else {
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caches the three text views of one row so bindView does no layout lookups. newView stores it
     * as the row's tag.
     */
    private static class ContactViewHolder {
        TextView headerView;
        TextView nameView;
        TextView numberView;

        public ContactViewHolder(View view) {
            headerView = (TextView) view.findViewById(R.id.text_header);
            nameView = (TextView) view.findViewById(R.id.text_name);
            numberView = (TextView) view.findViewById(R.id.text_number);
        }
    }

    /**
     * new Handler() binds to the looper of the thread that constructs the fragment, and onChange
     * runs there. Each change restarts loader 1 with the current query.
     */
    private ContentObserver mContactObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                AppLogger.debug("mContactObserver, onChange, selfChange:" + selfChange);
                LoaderManager.getInstance(ContactsFragment.this).restartLoader(1, null, ContactsFragment.this);
            } catch (Exception e) {
                AppLogger.error(e.getMessage());
            }
        }
    };

    public class ContactsAdapter extends CursorAdapter {
        private LayoutInflater inflater;

        ContactsAdapter(Context context) {
            // Starts with no cursor; the third argument asks CursorAdapter for auto-requery. Rows
            // appear once onLoadFinished swaps a cursor in.
            super(context, null, true);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ContactViewHolder holder = (ContactViewHolder) view.getTag();
            String name = cursor.getString(cursor.getColumnIndex("display_name"));
            // With no query, rows show only the name, plus a header on the first-indexed row of
            // each initial. With a query, rows show name and number, with the matched part
            // highlighted.
            if (TextUtils.isEmpty(mQueryText)) {
                holder.numberView.setVisibility(View.GONE);
                String initial = cursor.getString(cursor.getColumnIndex("initial"));
                holder.nameView.setText(name);
                // An empty map skips the header step, so header visibility stays as it was on the
                // recycled view. Otherwise every row's initial is expected to be a key of the map.
                if(mAlphaIndex != null && mAlphaIndex.size() > 0) {
                    int position = mAlphaIndex.get(initial);
                    if (cursor.getPosition() == position) {
                        holder.headerView.setVisibility(View.VISIBLE);
                        holder.headerView.setText(initial);
                    } else {
                        holder.headerView.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.numberView.setVisibility(View.VISIBLE);
                holder.headerView.setVisibility(View.GONE);
                String number = cursor.getString(cursor.getColumnIndex("number"));
                String jp = cursor.getString(cursor.getColumnIndex("jp"));
                String qp = cursor.getString(cursor.getColumnIndex("qp"));
                Spanned textName = null, textNumber;
                // The tests run in a fixed order: first letters (jp), then number, name and full
                // pinyin (qp). The first one that matches decides what is highlighted.
                if (HighlightUtils.matchesQuery(jp, mQueryText)) {// 首字母
                    // The index is found in jp but applied to name. These line up only when jp
                    // holds one letter per character of name. A negative index means matchesQuery
                    // accepted text that is not a plain substring, and the name is then shown
                    // unhighlighted.
                    int startIndex = jp.indexOf(mQueryText);
                    textName = startIndex < 0 ? new SpannableString(name) : HighlightUtils.highlightAt(name, mQueryText, startIndex);
                    textNumber = Html.fromHtml(number);
                } else if (HighlightUtils.matchesQuery(number, mQueryText)) {// 号码
                    // Here the highlight lands on the number, and the name stays plain.
                    int startIndex = number.indexOf(mQueryText);
                    textNumber = startIndex < 0 ? Html.fromHtml(number) : HighlightUtils.highlightAt(number, mQueryText, startIndex);
                    textName = new SpannableString(name);
                } else if (HighlightUtils.matchesQuery(name, mQueryText)) {// 名字
                    int startIndex = name.indexOf(mQueryText);
                    textName = startIndex < 0 ? new SpannableString(name) : HighlightUtils.highlightAt(name, mQueryText, startIndex);
                    textNumber = Html.fromHtml(number);
                } else if (HighlightUtils.matchesQuery(qp, mQueryText)) {// 全拼
                    // Finds the shortest prefix of name whose PinyinUtils.getQuanPin text contains
                    // the query. It then moves the start back from i - 1 to find the nearest j
                    // where name[j, i) alone still contains it, and highlights that range. For
                    // example, with a three-character name where the match first appears within
                    // the first two characters, i is 2 and j = 1 is tried before j = 0. If no
                    // prefix matches, the name is shown unhighlighted.
                    int length = name.length();
                    for (int i = 1; i <= length; ++i) {
                        if (PinyinUtils.getQuanPin(name.substring(0, i)).contains(mQueryText)) {
                            for (int j = i - 1; j >= 0; --j) {
                                if (PinyinUtils.getQuanPin(name.substring(j, i)).contains(mQueryText)) {
                                    textName = HighlightUtils.highlightRange(name, j, i);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    if (textName == null) {
                        textName = new SpannableString(name);
                    }
                    textNumber = Html.fromHtml(number);
                } else {
                    // Rows that the loader returned but that match none of the four tests are
                    // shown without highlight.
                    textName = new SpannableString(name);
                    textNumber = Html.fromHtml(number);
                }

                holder.nameView.setText(textName);
                holder.numberView.setText(textNumber);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated rows get their holder once here, and CursorAdapter reuses them for later
            // bindView calls.
            final View view = inflater.inflate(R.layout.item_list_contacts, parent, false);
            view.setTag(new ContactViewHolder(view));
            return view;
        }
    }
}
