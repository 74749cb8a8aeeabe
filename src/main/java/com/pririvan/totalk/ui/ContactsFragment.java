/*
 * Lists contacts in an alphabetic list with a letter sidebar and search: loader 1 creates a
 * ContactLoader from the current query, and updateCursor swaps its cursor into the adapter while
 * taking the loader's map of first-letter positions. That map drives both the section headers
 * drawn in bindView and the jumps made when a letter in AlphaView is touched. Typing in the
 * MaterialSearchView owned by the parent MainFragment sets query and restarts the loader, and
 * bindView then shows numbers with the matched part highlighted. A ContentObserver on
 * DbSchema.contactUpdatedUri, registered with the view and removed with it, restarts the loader
 * when contacts change.
 */
package com.pririvan.totalk.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.CursorAdapter;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.database.ContactLoader;
import com.pririvan.totalk.database.DbSchema;
import com.pririvan.totalk.util.HandleBackFragment;
import com.pririvan.totalk.util.HighlightUtils;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.PinyinUtils;
import com.pririvan.totalk.view.AlphaView;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.HashMap;

/**
 * Fragment to display contacts of ToTalk.
 */
public class ContactsFragment extends HandleBackFragment implements LoaderManager.LoaderCallbacks,
        AdapterView.OnItemClickListener, AlphaView.OnAlphaChangedListener, MaterialSearchView.OnQueryTextListener {
    private ListView listView;
    private AlphaView alphaView;
    private ContactsAdapter adapter;
    /**
     * Current search text, or null when not searching; onQueryTextChange turns an empty string
     * into null so the TextUtils.isEmpty checks in bindView agree with what the loader was given.
     */
    private String query;
    private MaterialSearchView searchView;
    /**
     * Maps an initial letter to the row position of its first contact, as returned by
     * ContactLoader.getInitialIndex for the latest load; it is replaced as a whole on every
     * finished load.
     */
    private HashMap<String, Integer> sectionPositions = new HashMap<>();
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        alphaView = rootView.findViewById(R.id.alphaView);
        alphaView.setOnAlphaChangedListener(this);
        adapter = new ContactsAdapter(context);
        listView = rootView.findViewById(R.id.list_contacts);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listView.setNestedScrollingEnabled(true);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        emptyView = rootView.findViewById(R.id.text_empty);
        // Cleared on each view creation so a recreated view starts unfiltered, before
        // onCreateLoader reads it.
        query = null;
        // Register content observer which will trigger by contact change.
        context.getContentResolver().registerContentObserver(DbSchema.contactUpdatedUri, true, contactObserver);
        // Init loader to query the contacts.
        getLoaderManager().initLoader(1, null, this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set once the activity exists so onCreateOptionsMenu is called and can reach the parent's
        // search view.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        // Removed before super so the observer cannot restart the loader on a torn-down view; it
        // pairs with the registration in onCreateView.
        context.getContentResolver().unregisterContentObserver(contactObserver);
        super.onDestroyView();
    }

    /**
     * Observer to get notified when contacts updated.
     */
    private ContentObserver contactObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Failures, such as getLoaderManager throwing once the fragment is no longer attached,
            // are logged instead of crashing.
            try {
                Logger.debug("mContactObserver, onChange, selfChange:" + selfChange);
                getLoaderManager().restartLoader(1, null, ContactsFragment.this);
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }
    };

    /**
     * Clears query and shows the letter bar, then closes the search view if open; it does not
     * restart the loader itself.
     */
    void resetQuery() {
        // Clear the query if it is not empty.
        if (!TextUtils.isEmpty(query)) {
            query = null;
            alphaView.setVisibility(View.VISIBLE);
        }

        closeSearch();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Add search action
        inflater.inflate(R.menu.menu_search, menu);
        // Only when nested in a MainFragment is search wired: the menu item is attached to the
        // parent's shared MaterialSearchView and this fragment becomes its text listener.
        // Elsewhere searchView stays null and the search checks below do nothing.
        Fragment parent = getParentFragment();
        if (parent instanceof MainFragment) {
            MainFragment mainFragment = (MainFragment) parent;
            MenuItem searchItem = menu.findItem(R.id.action_search);
            searchView = mainFragment.getSearchView();
            searchView.setMenuItem(searchItem);
            searchView.setOnQueryTextListener(this);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Logger.debug("onQueryTextSubmit, query:" + query);
        // Returning true consumes the submit; filtering already happens as the text changes.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Logger.debug("onQueryTextChange, newText:" + newText);
        if (TextUtils.isEmpty(newText)) {
            // Show slider when search nothing
            alphaView.setVisibility(View.VISIBLE);
        } else {
            alphaView.setVisibility(View.GONE);
        }

        // Each change restarts loader 1, whose onCreateLoader builds a new ContactLoader with this
        // query; for "" the query becomes null and the full list returns together with the letter
        // bar.
        this.query = TextUtils.isEmpty(newText) ? null : newText;
        getLoaderManager().restartLoader(1, null, this);

        // Returns false so the search view still applies its own handling of the change.
        return false;
    }

    @Override
    public boolean isAvailable() {
        if (searchView != null && searchView.isSearchOpen()) {
            searchView.closeSearch();
            return true;
        }
        return super.isAvailable();
    }

    private void closeSearch() {
        if (searchView != null && searchView.isSearchOpen()) {
            searchView.closeSearch();
        }
    }

    /**
     * Listener for AlphaView, jump to the section of the letter if it is found.
     *
     * @param s Letter.
     */
    @Override
    public void onAlphaChanged(String s) {
        try {
            int position;
            // Letters with no contacts are absent from the map, so touching them does nothing, and
            // a null or blank letter is ignored as well.
            if (s != null && s.trim().length() > 0 && sectionPositions.containsKey(s)) {
                position = sectionPositions.get(s);
                listView.setSelection(position);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Click listener for contacts, opens the contact's detail.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // getItem moves the adapter's cursor to this row, so the columns read next belong to the
        // clicked contact.
        Cursor cursor = (Cursor) adapter.getItem(position);
        String name = cursor.getString(cursor.getColumnIndex("display_name"));
        String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
        ContactDetailActivity.start(context, name, lookupKey);
        closeSearch();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query is captured when the loader is created, which is why every query change goes
        // through restartLoader rather than initLoader.
        return new ContactLoader(context, query);
    }

    @Override
    public void onLoadFinished(Loader loader, Object d) {
        updateCursor(loader, (Cursor) d);
    }

    public void updateCursor(Loader<Cursor> loader, Cursor data) {
        // Get the section positions of current data.
        sectionPositions = ((ContactLoader) loader).getInitialIndex();
        if (adapter == null)
            return;

        // swapCursor returns the old cursor without closing it, leaving that to the loader that
        // owns it; a null cursor empties the list.
        adapter.swapCursor(data);
        if (data == null || data.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    /**
     * Contacts adapter used to bind data.
     */
    private class ContactsAdapter extends CursorAdapter {
        private LayoutInflater inflater;

        ContactsAdapter(Context context) {
            // Starts with no cursor and with auto-requery on; rows appear only after updateCursor
            // swaps one in.
            super(context, null, true);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(R.layout.item_list_contacts, parent, false);
            // The holder caches the row's text views so bindView, run on each reuse, avoids
            // repeated lookups.
            view.setTag(new ContactHolder(view));
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ContactHolder holder = (ContactHolder) view.getTag();
            final String name = cursor.getString(cursor.getColumnIndex("display_name"));
            // Without a query, rows show names only, plus a header on the first row of each
            // letter; with a query, headers are hidden, numbers shown and the matched part
            // highlighted.
            if (TextUtils.isEmpty(query)) {
                // Highlight nothing while normal, no search.
                holder.numberText.setVisibility(View.GONE);
                String initial = cursor.getString(cursor.getColumnIndex("initial"));
                holder.nameText.setText(name);
                if (sectionPositions != null && sectionPositions.size() > 0) {
                    // A row shows its letter header only when its position equals the first
                    // position stored for its initial. For example with {"A"=0, "B"=3}, rows 0 and
                    // 3 get headers A and B while rows 1 and 2 get none.
                    int sectionPosition = sectionPositions.get(initial);
                    if (cursor.getPosition() == sectionPosition) {
                        holder.headerText.setVisibility(View.VISIBLE);
                        holder.headerText.setText(initial);
                    } else {
                        holder.headerText.setVisibility(View.GONE);
                    }
                }
            } else {
                // Need to highlight while search.
                holder.numberText.setVisibility(View.VISIBLE);
                holder.headerText.setVisibility(View.GONE);

                final String number = cursor.getString(cursor.getColumnIndex("number"));
                String jp = cursor.getString(cursor.getColumnIndex("jp"));
                String qp = cursor.getString(cursor.getColumnIndex("qp"));
                Spanned contactName = null;
                Spanned contactNum = null;
                // Matches are tried in order: the jp column, the number, the display name, then
                // the qp column, and the first that matches decides what is highlighted. For jp
                // and name, when isMatch succeeds but the query is not a plain substring, the name
                // is shown without highlight.
                if (HighlightUtils.isMatch(jp, query)) {
                    int index = jp.indexOf(query);
                    if (index < 0) {
                        contactName = new SpannableString(name);
                    } else {
                        contactName = HighlightUtils.highlight(name, query, index);
                    }
                    // Html.fromHtml makes the number a Spanned so every branch sets the same type
                    // on numberText.
                    contactNum = Html.fromHtml(number);
                } else if (HighlightUtils.isMatch(number, query)) {
                    int index = number.indexOf(query);
                    contactNum = HighlightUtils.highlight(number, query, index);
                    contactName = new SpannableString(name);
                } else if (HighlightUtils.isMatch(name, query)) {
                    int index = name.indexOf(query);
                    if (index < 0) {
                        contactName = new SpannableString(name);
                    } else {
                        contactName = HighlightUtils.highlight(name, query, index);
                    }
                    contactNum = Html.fromHtml(number);
                } else if (HighlightUtils.isMatch(qp, query)) {
                    // For example, if the first character's pinyin lacks the query but the first
                    // two characters' pinyin holds it, i is 2; j=1 is tried first, and if the
                    // second character alone holds the query only it is highlighted, otherwise j=0
                    // highlights both.
                    int length = name.length();

                    // Find the shortest prefix whose pinyin contains the query, then the shortest suffix of it.
                    for (int i = 1; i <= length; i++) {
                        String temp = name.substring(0, i);
                        String pinyin = PinyinUtils.toPinyin(temp);
                        if (pinyin.contains(query)) {
                            for (int j = i - 1; j >= 0; j--) {
                                temp = name.substring(j, i);
                                pinyin = PinyinUtils.toPinyin(temp);
                                if (pinyin.contains(query)) {
                                    contactName = HighlightUtils.highlight(name, j, i);
                                    break;
                                }
                            }
                            // Stops at the first prefix that matches, so a later occurrence in the
                            // name is never highlighted.
                            break;
                        }
                    }
                    contactNum = Html.fromHtml(number);
                } else {
                    contactName = new SpannableString(name);
                    contactNum = Html.fromHtml(number);
                }

                holder.nameText.setText(contactName);
                holder.numberText.setText(contactNum);
            }
        }
    }

    /**
     * The contacts view holder class to cache and reuse the view like ListView optimization.
     */
    private static class ContactHolder {
        TextView headerText;
        TextView nameText;
        TextView numberText;

        ContactHolder(View v) {
            headerText = v.findViewById(R.id.text_header);
            nameText = v.findViewById(R.id.text_name);
            numberText = v.findViewById(R.id.text_number);
        }
    }
}
