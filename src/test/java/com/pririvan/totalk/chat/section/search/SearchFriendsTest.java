/*
 * Each test creates a peer account, signs in to chat and calls search(), which opens
 * SearchFriendsActivity, types the keyword and fires the keyboard's search action. The tests then
 * poll the rv_list adapter until results from the backend are bound, and either tap a row or read
 * the latest toast.
 */
package com.pririvan.totalk.chat.section.search;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;
import com.pririvan.totalk.testing.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Friends search: a chat id (with or without "@") or a number finds the other account through
 * the backend and its chat profile; a tap opens the chat with it. Unknown numbers say so.
 */
public class SearchFriendsTest extends ChatTestBase {

    /**
     * The isGroup extra set to false selects friend search. onEditorAction with IME_ACTION_SEARCH
     * starts the query as a keyboard submit would, and the activity comes back before any result
     * arrives, so callers must wait.
     */
    private SearchFriendsActivity search(String keyword) {
        Intent intent = new Intent(app, SearchFriendsActivity.class);
        intent.putExtra("isGroup", false);
        SearchFriendsActivity activity = Robolectric.buildActivity(SearchFriendsActivity.class, intent).setup().get();
        EditText query = activity.findViewById(R.id.query);
        query.setText(keyword);
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return activity;
    }

    private static RecyclerView list(SearchFriendsActivity activity) {
        return activity.findViewById(R.id.rv_list);
    }

    @Test
    public void aChatIdFindsTheAccountAndATapOpensTheChat() throws Exception {
        String alice = otherAccount("alice77", "5550101", "Alice");
        signInToChat();
        SearchFriendsActivity activity = search("@alice77");
        RecyclerView list = list(activity);
        // Checks both the row count and the rendered text, so the row must show the display name
        // and not only exist.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && texts(list).contains("Alice"));

        // The row can be found by position here because the preceding wait already saw its
        // rendered text.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = Screens.started(activity, ChatActivity.class);
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        // The conversation id is the account id that otherAccount returned, not the typed keyword
        // with its "@".
        assertEquals(alice, next.getStringExtra(ChatActivity.EXTRA_CONVERSATION_ID));
    }

    @Test
    public void aNumberFindsItsAccountAndAnUnknownNumberIsNamedAsMissing() throws Exception {
        otherAccount("bob88", "5550202", "Bob");
        signInToChat();
        // The stored number 5550202 is searched with a "+1" prefix.
        RecyclerView list = list(search("+15550202"));
        waitFor(() -> list.getAdapter().getItemCount() == 1 && texts(list).contains("Bob"));

        // Each search builds a fresh activity; an unknown number gives a toast built from the
        // user_not_exist string with the typed number filled in.
        search("+15550999");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.user_not_exist, "+15550999"), ShadowToast.getTextOfLatestToast());
    }
}
