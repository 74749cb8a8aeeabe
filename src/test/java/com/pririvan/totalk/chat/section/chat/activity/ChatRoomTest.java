/*
 * Robolectric tests for ChatRoomActivity, the screen where friends are picked for a chat-room
 * call. The shared helper opens the activity, waits until its list holds enough friends, clicks
 * the first rows and presses the visible Done text. Each test then checks one outcome: the group
 * and call that follow, the backend requests that did not happen, the failure toast and dialog
 * state, or the observers left on LiveDataBus. The app-wide InCallVM is the state the add-to-call
 * test shares with the activity.
 */
package com.pririvan.totalk.chat.section.chat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.vo.ChatRoomGroupExtVO;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.chat.section.chat.ChatPresenter;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.dial.ChatRoomInCallActivity;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.vo.InCallVO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The chat-room call setup: picked friends get a private group named after the backend's room
 * number; more than five picks are refused before any room is asked for; adding to a running call
 * whose groups cannot be fetched closes the loading; a closed picker stops listening for the
 * invitees' acknowledgements.
 */
public class ChatRoomTest extends ChatTestBase {

    /**
     * Requires the friend list to hold at least `picks` rows. The wait below fails the test if it
     * never does.
     */
    private ChatRoomActivity openAndPick(int picks) {
        ChatRoomActivity activity = Robolectric.buildActivity(ChatRoomActivity.class,
                new Intent(app, ChatRoomActivity.class)).setup().get();
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class).get(0);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= picks);
        for (int i = 0; i < picks; i++) {
            // The list is measured and laid out again before each click, so that a view holder
            // exists for position i even after an earlier click rebound rows. The 1080 by 5000
            // bounds are tall enough to hold the rows the tests pick.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 5000);
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        // Done is found by its string among all visible TextViews, and every visible match is
        // clicked.
        String done = activity.getString(R.string.done);
        for (TextView view : find(activity.getWindow().getDecorView(), TextView.class)) {
            if (done.contentEquals(view.getText()) && view.getVisibility() == View.VISIBLE) {
                view.performClick();
            }
        }
        return activity;
    }

    @Test
    public void pickedFriendsGetARoomGroupNamedAfterTheRoomNumberAndTheCallStarts() throws Exception {
        // Signs in with the two friends the picker will list.
        signInToChat("room_a", "room_b");
        ChatRoomActivity activity = openAndPick(2);
        // The room group is created asynchronously after Done, so the test waits until the client
        // knows some group.
        waitFor(() -> !EMClient.getInstance().groupManager().getAllGroups().isEmpty());

        EMGroup group = EMClient.getInstance().groupManager().getAllGroups().get(0);
        String room = EaseUserUtils.getGroupChatRoomNumber(group);
        // The room number read back from the group must match the backend's number pattern, and
        // the group's JSON description must carry the same number as its callNumber.
        assertTrue(room, room.matches("\\+10651065\\d+"));
        assertEquals(room, JSON.parseObject(group.getDescription(), ChatRoomGroupExtVO.class).getCallNumber());
        assertTrue(group.getMembers().containsAll(Arrays.asList("room_a", "room_b")));
        // The call screen must have been started once the group exists.
        assertEquals(ChatRoomInCallActivity.class.getName(),
                Screens.started(activity, ChatRoomInCallActivity.class).getComponent().getClassName());
    }

    @Test
    public void moreThanFivePicksAreRefusedBeforeAnyRoomIsAskedFor() throws Exception {
        List<String> six = Arrays.asList("six_a", "six_b", "six_c", "six_d", "six_e", "six_f");
        signInToChat(six.toArray(new String[0]));
        // Remembers how many requests the backend has served so far, so the check below looks only
        // at requests made by this picker.
        int served = backend.store().served().size();
        openAndPick(6);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.max_5_user), ShadowToast.getTextOfLatestToast());
        // Six picks exceed the limit of five. The refusal toast appears, and no room-id request
        // appears among the requests served after the pick.
        assertFalse(backend.store().served().subList(served, backend.store().served().size()).contains("/room/fetchRoomId"));
    }

    @Test
    public void addingToARunningCallWhenItsGroupsCannotBeFetchedClosesTheLoading() throws Exception {
        signInToChat("add_a");
        // The InCallVM comes from the app's shared provider, so the values set here are the ones
        // the picker reads. Together they mark a running call and the add-member mode.
        InCallVM inCall = App.instance().getAppViewModelProvider().get(InCallVM.class);
        inCall.getCallInfo().setValue(new InCallVO(null, null, "+10651065100", false, false, false, false, "", true,
                System.currentTimeMillis(), 0, null));
        inCall.getSIsAddChatRoomUser().setValue(true);
        // the chat service refuses the fetch once the client is logged out
        EMClient.getInstance().logout(false);
        openAndPick(1);
        waitFor(() -> app.getString(R.string.request_failed).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure toast, the latest dialog, the loading one, must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aClosedPickerNoLongerListensForTheInviteesAcks() throws Exception {
        signInToChat("ack_a");
        // Drives the picker through its whole lifecycle down to destroy. After that, nothing may
        // still observe the ack channel.
        Robolectric.buildActivity(ChatRoomActivity.class, new Intent(app, ChatRoomActivity.class))
                .setup().pause().stop().destroy();
        assertFalse(LiveDataBus.getInstance().with(ChatPresenter.ACTION_CHAT_ROOM_ACK).hasObservers());
    }
}
