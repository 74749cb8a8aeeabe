/*
 * Runs chat-room calls between app accounts that each have a chat user, switching the one EMClient
 * between them to see each side. The pick helper drives the ChatRoomActivity picker by ticking
 * rows and pressing done. The shared InCallVM then holds the call info, whose number identifies
 * the room's group; room finds that group among the logged-in user's groups. Invitations are
 * checked by logging in as an invitee and reading the view model. Phone fallbacks are checked in
 * the backend's callAuth table, and refusals through the latest toast.
 */
package com.pririvan.totalk.chat.section.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.beltanex.sdk.FYRtcEngine;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.chat.common.repositories.IMRepository;
import com.pririvan.totalk.chat.section.chat.activity.ChatRoomActivity;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.dial.ChatRoomInCallActivity;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.vo.InCallVO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The chat-room call's commands through the chat service: each invitee, when it logs in, is rung
 * by the invitation and acknowledges it; an invitee who does not acknowledge within two seconds
 * is called by phone instead; members added during the call join the room's group and are
 * invited too.
 */
public class ChatRoomCommandsTest extends ChatTestBase {

    /** The call screens' engine starts only with the permissions a phone call needs. */
    @Before
    public void grantCallPermissions() {
        shadowOf(app).grantPermissions(FYRtcEngine.PERMISSIONS);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private static InCallVM inCall() {
        // The app-wide provider means the picker, the call screens and the handling after each
        // login all share this one view model.
        return App.instance().getAppViewModelProvider().get(InCallVM.class);
    }

    /** Opens the chat-room picker as the app does, ticks the rows at the positions and presses done. */
    private ChatRoomActivity pick(int... positions) {
        // A fresh picker screen is built on every call, whether it starts a call or adds members
        // to a running one.
        ChatRoomActivity activity = Robolectric.buildActivity(ChatRoomActivity.class,
                new Intent(app, ChatRoomActivity.class)).setup().get();
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class).get(0);
        // Friends load after the screen opens, so the list must hold the highest requested
        // position before any row is clicked.
        int last = Arrays.stream(positions).max().getAsInt();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > last);
        for (int position : positions) {
            list.measure(0, 0);
            // A 5000-pixel-tall layout binds every row, so a view holder exists for each requested
            // position.
            list.layout(0, 0, 1080, 5000);
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
        }
        String done = activity.getString(R.string.done);
        for (TextView view : find(activity.getWindow().getDecorView(), TextView.class)) {
            // Clicks each shown view whose text equals the done string, which skips hidden copies
            // of the button.
            if (done.contentEquals(view.getText()) && view.isShown()) {
                view.performClick();
            }
        }
        return activity;
    }

    /** The room's group, as the logged-in user knows it. */
    private static EMGroup room(String number) {
        for (EMGroup group : EMClient.getInstance().groupManager().getAllGroups()) {
            // Groups are matched by the room number that EaseUserUtils reads from them, and null
            // is returned until the user knows the group.
            if (number.equals(EaseUserUtils.getGroupChatRoomNumber(group))) {
                return group;
            }
        }
        return null;
    }

    /** The numbers the backend was asked to authorise a call to. */
    private List<String> phoneCalls() {
        List<String> callees = new ArrayList<>();
        for (Object each : backend.store().table("callAuth").values()) {
            JSONObject vo = (JSONObject) each;
            // The callee is stored under dialPeerInfo or, when that key is absent, under
            // dialPstnInfo; e.g. number 2025550122 with district code 1 appears as "12025550122".
            callees.add(vo.getJSONObject(vo.containsKey("dialPeerInfo") ? "dialPeerInfo" : "dialPstnInfo").getString("callee"));
        }
        return callees;
    }

    private void toasted(int text) {
        // Only the latest toast is read, so the wait ends as soon as that toast shows the given
        // string resource.
        waitFor(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void switchTo(String user) {
        EMClient.getInstance().logout(false);
        // The login passes a null callback and the looper is idled once, so the view model can be
        // read straight after this returns.
        EMClient.getInstance().login(user, "IM_PASSWORD_PLACEHOLDER", null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anInviteeIsRungAndAcknowledgesAndOneWhoDoesNotIsCalledByPhone() throws Exception {
        String ann = otherAccount("ann1", "2025550111", "Ann");
        String bob = otherAccount("bob1", "2025550122", "Bob");
        String me = signInToChat(ann, bob);
        // With only two friends, ticking the first two rows picks both of them.
        pick(0, 1);
        // The call is ready once its number matches a group the caller can see.
        waitFor(() -> inCall().getCallInfo().getValue() != null
                && room(inCall().getCallInfo().getValue().getNumber()) != null);
        String number = inCall().getCallInfo().getValue().getNumber();
        Screens.started(app, ChatRoomInCallActivity.class); // the caller's own call screen; the ringing one is taken below

        // From here on, the view model shows what ann received when she logged in.
        switchTo(ann);
        InCallVO rung = inCall().getCallInfo().getValue();
        assertTrue(rung.isIncomingCall());
        assertEquals(number, rung.getNumber());
        ChatRoomInCallActivity ringing = Robolectric.buildActivity(ChatRoomInCallActivity.class,
                Screens.started(app, ChatRoomInCallActivity.class)).setup().get();
        assertEquals(View.VISIBLE, ringing.findViewById(R.id.panel_call_incoming).getVisibility());
        List<String> shown = texts(ringing.getWindow().getDecorView());
        // The ringing screen names the caller by the chat user name that signInToChat returned.
        assertTrue(shown.toString(), shown.contains(ringing.getString(R.string.from_conference, me)));
        assertTrue(room(number).getMembers().contains(ann));

        // Back as the caller: ann acknowledged when she logged in, but bob never logged in, so his
        // acknowledgement is the one still missing.
        EMClient.getInstance().logout(false);
        new IMRepository().loginToIm(me);
        waitFor(() -> EMClient.getInstance().isConnected());
        // Three seconds of looper time cover the two-second wait for acknowledgements.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The HTTP client must also be idle, so no authorisation request is still in flight when
        // the next check reads the table.
        waitFor(() -> phoneCalls().contains("12025550122") && ApiHelper.getHttpClient().dispatcher().runningCallsCount() == 0);
        // Ann acknowledged, so no phone call to her number was authorised.
        assertFalse(phoneCalls().toString(), phoneCalls().contains("12025550111"));
    }

    @Test
    public void membersPickedDuringTheCallJoinTheRoomAndAreInvited() throws Exception {
        String cat = otherAccount("cat1", "2025550133", "Cat");
        String dan = otherAccount("dan1", "2025550144", "Dan");
        signInToChat(cat, dan);
        pick(0);
        waitFor(() -> inCall().getCallInfo().getValue() != null
                && room(inCall().getCallInfo().getValue().getNumber()) != null);
        String number = inCall().getCallInfo().getValue().getNumber();
        // Either friend may be in the first row, so the room's members show which one was invited
        // first.
        String first = room(number).getMembers().contains(cat) ? cat : dan;
        String added = first.equals(cat) ? dan : cat;

        ChatRoomInCallActivity call = Robolectric.buildActivity(ChatRoomInCallActivity.class,
                Screens.started(app, ChatRoomInCallActivity.class)).setup().get();
        // The looper idle lets the add-user button's start of the picker run before pick builds
        // the picker screen itself.
        call.findViewById(R.id.add_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick(1);
        // The added member shows up in the room's group once the addition reaches the chat
        // service.
        waitFor(() -> room(number).getMembers().contains(added));
        // The view model lists the first member, then the added one, in the order they were
        // picked.
        assertEquals(Arrays.asList(first, added), inCall().getSelectChatRoomUsers().getValue());

        // Logging in as the added member shows the invitation it received for the same room
        // number.
        switchTo(added);
        assertTrue(inCall().getCallInfo().getValue().isIncomingCall());
        assertEquals(number, inCall().getCallInfo().getValue().getNumber());
    }

    @Test
    public void duringACallANewRoomIsRefusedAndTheLimitOfFiveCountsTheMembersAlreadyIn() throws Exception {
        // Six friends: three start the call, one is picked for a second room, and three are tried
        // as additions.
        String[] friends = new String[6];
        for (int i = 0; i < friends.length; i++) {
            friends[i] = otherAccount("six" + i, "202555021" + i, "Six" + i);
        }
        signInToChat(friends);
        pick(0, 1, 2);
        waitFor(() -> inCall().getCallInfo().getValue() != null
                && room(inCall().getCallInfo().getValue().getNumber()) != null);
        String number = inCall().getCallInfo().getValue().getNumber();
        List<String> members = room(number).getMembers();

        // Picking while a call runs opens no new room; the refusal shows only as a toast.
        pick(3);
        toasted(R.string.incall_not_start_call);

        Robolectric.buildActivity(ChatRoomInCallActivity.class, Screens.started(app, ChatRoomInCallActivity.class))
                .setup().get().findViewById(R.id.add_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Three members already in plus three more makes six, past the limit of five, so the whole
        // addition is refused.
        pick(3, 4, 5);
        toasted(R.string.max_5_user);
        // The group's members are the same as before the refused addition.
        assertEquals(members, room(number).getMembers());
        // The view model still lists only the three members picked at the start.
        assertEquals(3, inCall().getSelectChatRoomUsers().getValue().size());
    }
}
