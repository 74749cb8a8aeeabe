/*
 * Lets the user pick up to five contacts and either starts a new chat-room call with them or adds
 * them to the outgoing chat-room call already in progress. The Done handler in initListener picks
 * the path from the shared InCallVM state. A new call fetches a room id over HTTP, checks local
 * groups for a clash, opens the in-call screen, sends each member an incoming-call command and
 * creates a group for the room. Each command arms a two-second MessageHandler timeout, which an
 * ack on the LiveDataBus cancels. If no ack arrives, a call-authorization request is posted for
 * that member.
 */
package com.pririvan.totalk.chat.section.chat.activity;

import callback.ResourceCallback;

import listeners.CallbackNotifier;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.alibaba.fastjson.JSON;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.chat.section.base.BaseInitActivity;
import com.pririvan.totalk.chat.section.chat.ChatPageLauncher;
import com.pririvan.totalk.chat.section.group.viewmodels.ChatRoomViewModel;
import com.pririvan.totalk.chat.section.search.SearchFriendsActivity;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.dial.ChatRoomInCallActivity;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.InCallVO;
import com.pririvan.totalk.vo.RoomVO;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMGroupManager;
import com.hyphenate.chat.EMGroupOptions;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.adapter.EaseBaseRecyclerViewAdapter;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.model.EaseEvent;
import com.hyphenate.easeui.ui.Base64;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.vo.ChatRoomGroupExtVO;
import com.hyphenate.easeui.widget.CircleTextImageView;
import com.hyphenate.easeui.widget.EaseRecyclerView;
import com.hyphenate.easeui.widget.EaseTitleBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public class ChatRoomActivity extends BaseInitActivity implements View.OnClickListener {
    protected EaseTitleBar titleBar;
    protected EaseRecyclerView rvList;
    protected ChatRoomAdapter adapter;
    /**
     * Usernames of the picked members, in pick order; an entry's index is the id put on its
     * incoming-call command and used as the timeout message code.
     */
    private List<String> selectedMembers;
    private TextView mSearchTv;
    private LinearLayout mSelectLayout;
    private ChatRoomViewModel viewModel;
    private MessageHandler mHandler;
    private Observer<EaseEvent> ackObserver;
    /**
     * Cap on members, checked against the picked list for a new call and against the merged list
     * when adding to a running call.
     */
    private int selectMax = 5;
    /**
     * Action set on the search intent; onActivityResult reads the picked number back from the
     * result's "data" extra.
     */
    public static String CHAT_ROOM_SELECT = "chat_room_select";

    /**
     * App-wide view model shared with the in-call screen; it carries the current call info, the
     * add-members flag and the users already in the call.
     */
    InCallVM mInCallVM = App.instance().getAppViewModelProvider()
            .get(InCallVM.class);

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        titleBar = findViewById(R.id.title_bar);
        rvList = findViewById(R.id.rv_list);
        mSearchTv = findViewById(R.id.query);
        mSelectLayout = findViewById(R.id.select_user_layout);

        // The Done button stays hidden until setSelectView finds at least one picked member.
        titleBar.setRightTitle(getString(R.string.done));
        titleBar.setRightLayoutVisibility(View.GONE);

        mSearchTv.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        super.initData();
        mHandler = new MessageHandler(this);
        selectedMembers = new ArrayList<>();
        viewModel = new ViewModelProvider(this).get(ChatRoomViewModel.class);
        rvList.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new ChatRoomAdapter();
        rvList.setAdapter(adapter);

        // Loading is dismissed whether the load succeeds or fails; on success the adapter takes
        // the new list.
        viewModel.chatRoomObservable().observe(this, response -> parseResource(response, new ResourceCallback<List<EaseUser>>(true) {
            @Override
            public void onSuccess(List<EaseUser> data) {
                dismissLoading();
                adapter.setData(data);
            }

            @Override
            public void onError(int code, String message) {
                dismissLoading();
            }
        }));

        // Starts the load whose result the observer above receives.
        viewModel.loadData();
    }

    @Override
    protected void initListener() {
        super.initListener();

        titleBar.setOnBackPressListener(view -> {
            onBackPressed();
        });

        // Done takes one of two paths: add members to a live outgoing chat-room call, or validate
        // the picks and request a new room.
        titleBar.setRightLayoutClickListener(view -> {
                    InCallVO inCallVO = mInCallVM.getCallInfo().getValue();
                    // Null checks run before unboxing the flag; the add path needs the flag true,
                    // a chat-room call, and a call this device placed rather than received.
                    if (mInCallVM.getSIsAddChatRoomUser().getValue() != null && mInCallVM.getSelectChatRoomUsers().getValue() != null && mInCallVM.getSIsAddChatRoomUser().getValue() && inCallVO != null && inCallVO.isChatRoom() && !inCallVO.isIncomingCall()) {
                        // Members already in the call are merged with the new picks, skipping
                        // duplicates, so the cap applies to the whole call.
                        List<String> selectIds = new ArrayList<>();
                        AppLogger.debug("selectIds: " + selectIds.size());
                        selectIds.addAll(mInCallVM.getSelectChatRoomUsers().getValue());
                        for (String member : selectedMembers) {
                            if (!selectIds.contains(member)) {
                                selectIds.add(member);
                            }
                        }
                        AppLogger.debug("selectIds: " + selectIds.size());
                        // With three users in the call and three picks, one of them already
                        // present, the merged size is 5 and passes; three distinct picks give 6
                        // and are refused.
                        if (selectIds.size() > selectMax) {
                            ToastUtils.showResId(R.string.max_5_user);
                            return;
                        }
                        showLoading();
                        // The joined groups are fetched from the server, not the local cache, to
                        // find the group behind this call.
                        EMClient.getInstance().groupManager().asyncGetJoinedGroupsFromServer(new EMValueCallBack<List<EMGroup>>() {
                            @Override
                            public void onSuccess(List<EMGroup> emGroups) {
                                dismissLoading();
                                boolean isCheckNumber = false;
                                if (emGroups != null && emGroups.size() > 0) {
                                    for (EMGroup group : emGroups) {
                                        String number = EaseUserUtils.getGroupChatRoomNumber(group);
                                        AppLogger.debug("asyncGetJoinedGroupsFromServer: " + number);
                                        // A group matches when its chat-room number equals the
                                        // number of the current call.
                                        if (TextUtils.equals(number, inCallVO.getNumber())) {
                                            isCheckNumber = true;
                                            // Only the new picks are added to the group; the
                                            // welcome command goes out after the server confirms
                                            // the add.
                                            EMClient.getInstance().groupManager().asyncAddUsersToGroup(group.getGroupId(), selectedMembers.toArray(new String[selectedMembers.size()]), new EMCallBack() {
                                                @Override
                                                public void onError(int i, String s) {
                                                    AppLogger.debug("asyncAddUsersToGroup onError: " + s);
                                                }

                                                @Override
                                                public void onSuccess() {
                                                    AppLogger.debug("asyncAddUsersToGroup onSuccess");
                                                    sendWelcomeCmd(group.getGroupId());
                                                }

                                                @Override
                                                public void onProgress(int i, String s) {
                                                    CallbackNotifier.notifyCallback(this, i, s);
                                                }
                                            });
                                            // These steps run without waiting for the add result:
                                            // invites go out, the add flag is cleared, the merged
                                            // list becomes the call's user list, and the in-call
                                            // screen reopens.
                                            sendCmd(inCallVO.getNumber());
                                            mInCallVM.getSIsAddChatRoomUser().postValue(false);
                                            mInCallVM.getSelectChatRoomUsers().postValue(selectIds);
                                            ChatRoomInCallActivity.startInCallActivity(App.instance());
                                            break;
                                        }
                                    }
                                }
                                // Reached when the server returned no groups or none matched the
                                // call number.
                                if (!isCheckNumber) {
                                    ToastUtils.showResId(R.string.request_failed);
                                }
                            }

                            @Override
                            public void onError(int i, String s) {
                                dismissLoading();
                                ToastUtils.showResId(R.string.request_failed);
                            }
                        });
                    } else {
                        // Checks run in order: nothing picked, over the cap, then a call already
                        // running; only when all pass is a room requested.
                        if (selectedMembers.size() == 0) {
                            ToastUtils.showResId(R.string.please_select);
                            return;
                        }
                        if (selectedMembers.size() > selectMax) {
                            ToastUtils.showResId(R.string.max_5_user);
                            return;
                        }
                        // Any call info, even one that is not a chat room, blocks starting a new
                        // call.
                        if (inCallVO != null) {
                            ToastUtils.showResId(R.string.incall_not_start_call);
                            return;
                        }
                        getRoom();
                    }

                }
        );
        // Registered with observeForever, so it is not bound to the lifecycle and onDestroy must
        // remove it.
        LiveDataBus.getInstance().with("message_ack_chat_room", EaseEvent.class)
                .observeForever(ackObserver = new Observer<EaseEvent>() {
                    @Override
                    public void onChanged(EaseEvent easeEvent) {
                        AppLogger.debug("ChatRoomActivity, receive ack and move: " + easeEvent.message);
                        if (TextUtils.isEmpty(easeEvent.message)) {
                            return;
                        }
                        // The ack carries the index sent as MSG_ID; removing that pending message
                        // stops the no-ack fallback for that member.
                        int msgId = Integer.parseInt(easeEvent.message);
                        if (mHandler != null && mHandler.hasMessages(msgId)) {
                            mHandler.removeMessages(msgId);
                        }
                    }
                });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.demo_activity_chat_room;
    }


    /**
     * Lists the loaded contacts with checkboxes whose state mirrors selectedMembers.
     */
    public class ChatRoomAdapter extends EaseBaseRecyclerViewAdapter<EaseUser> {
        @Override
        public int getItemCount() {
            return mData != null && !mData.isEmpty() ? mData.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // A null item maps to view type 0; otherwise the user's own type field is used.
            return getItem(position) == null ? 0 : getItem(position).type;
        }

        @Override
        public ViewHolder getViewHolder(ViewGroup parent, int viewType) {
            return new ChatRoomViewHolder(LayoutInflater.from(mContext).inflate(R.layout.chat_room_item, parent, false));
        }

        @Override
        public int getEmptyLayoutId() {
            return R.layout.demo_layout_no_data_show_nothing;
        }

        private class ChatRoomViewHolder extends ViewHolder<EaseUser> {
            private CircleTextImageView avatarView;
            private TextView nameView;
            private CheckBox checkBox;

            public ChatRoomViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void initView(View itemView) {
                avatarView = (CircleTextImageView) findViewById(R.id.avatar);
                nameView = findViewById(R.id.name);
                checkBox = findViewById(R.id.checkbox);
            }


            @Override
            public void setData(EaseUser item, int position) {
                checkBox.setVisibility(View.VISIBLE);
                String number = item.getUsername();
                // The row shows the nickname stored in the local database for the username, not a
                // name taken from the user object.
                String name = DatabaseManager.getInstance(mContext).getUserNickname(number);

                nameView.setText(name);
                avatarView.setLetter(name);
                EaseUserUtils.showUserAvatar(mContext, name, avatarView);
                // Checked state is recomputed on every bind, so redrawing a row is enough to sync
                // it with the list.
                checkBox.setChecked(selectedMembers.contains(number));
                itemView.setOnClickListener(view -> {
                    onItemToggle(number, position, view);
                });
                checkBox.setOnClickListener(view -> {
                    onCheckToggle(number, position, view);
                });
            }

            /**
             * Row and checkbox clicks share this toggle logic: add if absent, remove if present.
             */
            private void onItemToggle(String number, int position, View view) {
                if (!selectedMembers.contains(number)) {
                    selectedMembers.add(number);
                } else {
                    selectedMembers.remove(number);
                }
                // Rebinding this row refreshes its checkbox, then the chip row above the list is
                // rebuilt.
                notifyItemChanged(position);
                setSelectView();
            }

            private void onCheckToggle(String number, int position, View view) {
                if (!selectedMembers.contains(number)) {
                    selectedMembers.add(number);
                } else {
                    selectedMembers.remove(number);
                }
                notifyItemChanged(position);
                setSelectView();
            }
        }
    }

    // Runs when a member sent an incoming-call command has not acknowledged it in time
    private static class MessageHandler extends Handler {
        /**
         * A weak reference keeps delayed messages from holding a destroyed activity; a cleared
         * reference makes the message a no-op.
         */
        private WeakReference<ChatRoomActivity> activityRef;

        MessageHandler(ChatRoomActivity activity) {
            activityRef = new WeakReference<ChatRoomActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null) {
                return;
            }
            ChatRoomActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // the message id is the member's index in the selection
            if (activity.selectedMembers.size() <= msg.what) {
                return;
            }
            // Reached only when no ack removed this message within the two-second delay set in
            // sendCmd.
            AppLogger.debug("ChatRoomActivity, handleMessage no ack: " + msg.what);
            // request call authorization for the member's phone number
            TreeMap<String, Object> params = new TreeMap<String, Object>();
            params.put("accountId", AppConfig.getInstance().getAccountId());
            params.put("isRecord", "N");
            // The phone number comes from the user record of the member at that index in the
            // current selection.
            params.put("mobileNo", ChatManager.getInstance().getUser(activity.selectedMembers.get(msg.what)).getPhone());
            params.put("isAnonymous", "N");
            AppLogger.debug("do call auth map: " + params);
            PostRequest request = ApiHelper.newRequestBuilder()
                    .setUrl(ApiUrls.getCallAuthUrl())
                    .setSecurityParams(params);
            // The reply is read and not handled here (OkHttp takes no null callback).
            request.enqueue(new ResultCallback());
        }
    }

    /**
     * The request code is not checked; any result carrying a "data" string is treated as a picked
     * number.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && null != data.getStringExtra("data")) {
            String number = data.getStringExtra("data");
            // A number already picked is ignored, so duplicates never enter the list.
            if (selectedMembers.contains(number)) {
                return;
            }
            selectedMembers.add(number);
            setSelectView();
        }
    }

    @Override
    public void onClick(View view) {
        // The search field opens the friend search for a result, and a chip's close icon removes
        // that member.
        if (view.getId() == R.id.query) {
            Intent intent = new Intent(this, SearchFriendsActivity.class);
            intent.setAction(CHAT_ROOM_SELECT);
            startActivityForResult(intent, 111);
        } else if (view.getId() == R.id.close_img) {
            // Each chip's close view holds its member's number as its tag, set in setSelectView.
            String number = (String) view.getTag();
            selectedMembers.remove(number);
            setSelectView();
            // The whole list is redrawn so the removed member's checkbox clears wherever its row
            // is.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends one incoming-call command per picked member, carrying the room number, the send time
     * and the caller's nickname and phone.
     */
    private void sendCmd(String number) {
        try {
            for (int i = 0; i < selectedMembers.size(); i++) {
                JSONObject user = new JSONObject();
                user.put(EaseIM.MSG_USER_NICK_NAME, DatabaseManager.getInstance(mContext).getCurrentUserNickname());
                user.put(EaseIM.MSG_USER_NUMBER, DatabaseManager.getInstance(mContext).getCurrentUserPhone());

                EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
                EMCmdMessageBody body = new EMCmdMessageBody("chatRoom_incomingCall");
                cmdMsg.setBody(body);
                cmdMsg.setTo(selectedMembers.get(i));

                // The loop index is the message id the member's ack is expected to echo, e.g. the
                // third member gets id 2.
                cmdMsg.setAttribute(EaseIM.MSG_ID, i);
                cmdMsg.setAttribute(EaseIM.MSG_ROOM_NUMBER, number);
                cmdMsg.setAttribute(EaseIM.MSG_ROOM_TIME, System.currentTimeMillis());
                cmdMsg.setAttribute(EaseIM.MSG_USER_TAG, user);
                cmdMsg.setAttribute("chatRoom_incomingCall", true);
                EMClient.getInstance().chatManager().sendMessage(cmdMsg);
                AppLogger.debug("sendCmd id: " + selectedMembers.get(i));

                // wait for an ack from this member; MessageHandler handles a missing one
                if (mHandler != null) {
                    // A timeout already pending for this index is left as is, so repeated sends
                    // don't stack fallbacks.
                    if (!mHandler.hasMessages(i)) {
                        mHandler.sendEmptyMessageDelayed(i, 2000);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop, so members after the failing one get no command or
            // timeout.
            AppLogger.debug("sendCmd e: " + e);
        }
    }

    /**
     * Announces to the whole group, as a group-chat command, that members joined, with the group
     * id and send time.
     */
    private void sendWelcomeCmd(String groupId) {
        EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
        cmdMsg.setChatType(EMMessage.ChatType.GroupChat);
        EMCmdMessageBody body = new EMCmdMessageBody("emChatRoomWelcome");
        cmdMsg.setBody(body);
        cmdMsg.setTo(groupId);
        cmdMsg.setAttribute("emChatRoomWelcome", true);
        cmdMsg.setAttribute(EaseIM.MSG_ROOM_TIME, System.currentTimeMillis());
        cmdMsg.setAttribute(EaseIM.GROUP_ID, groupId);
        EMClient.getInstance().chatManager().sendMessage(cmdMsg);
    }

    /**
     * Rebuilds the chip row from scratch from selectedMembers and shows Done only when at least
     * one member is picked.
     */
    private void setSelectView() {
        // Clearing first keeps chips from piling up, since every change calls this method.
        mSelectLayout.removeAllViews();
        if (selectedMembers == null || selectedMembers.size() == 0) {
            titleBar.setRightLayoutVisibility(View.GONE);
        } else {
            titleBar.setRightLayoutVisibility(View.VISIBLE);
            for (String number : selectedMembers) {
                EaseUser user = ChatManager.getInstance().getUser(number);
                View selectView = View.inflate(this, R.layout.select_chat_room_users_item, null);
                CircleTextImageView avatar = selectView.findViewById(R.id.text_avatar);
                View close = selectView.findViewById(R.id.close_img);
                close.setTag(number);
                close.setOnClickListener(this);
                EaseUserUtils.showUserAvatar(this, user.getNickname(), avatar);
                AppLogger.debug("selectedMembers---> " + user.getUsername());
                mSelectLayout.addView(selectView);
            }
        }
    }

    private void getLocalGroup(String room, long time) {
        // Only groups already cached on the device are checked here, unlike the server fetch on
        // the add path.
        List<EMGroup> groups = EMClient.getInstance().groupManager().getAllGroups();
        dismissLoading();
        boolean isCheckGroup = false;
        for (EMGroup group : groups) {
            if (TextUtils.equals(room, EaseUserUtils.getGroupChatRoomNumber(group))) {
                isCheckGroup = true;
                break;
            }
        }
        // An existing group with the same room number blocks the call; otherwise the call starts.
        if (isCheckGroup) {
            ToastUtils.showResId(R.string.not_create_same_chat_room);
        } else {
            startCall(room, time);
        }
    }

    /**
     * Invites are sent before the group is created, so members learn of the call without waiting
     * for the group.
     */
    private void callUser(String room, long time) {
        try {
            sendCmd(room);

            EMGroupOptions options = new EMGroupOptions();
            // Six is one more than selectMax.
            options.maxUsers = 6;
            options.style = EMGroupManager.EMGroupStyle.EMGroupStylePrivateOnlyOwnerInvite;
            ChatRoomGroupExtVO ext = new ChatRoomGroupExtVO();
            // The group's extension JSON carries the absolute expiry in milliseconds and the room
            // number, which group lookups compare against.
            ext.setExpireTime(time);
            ext.setCallNumber(room);

            // The group name is the room number's bytes in Base64; on success the welcome command
            // goes out and the group chat opens.
            ChatManager.getInstance().getGroupManager().asyncCreateGroup(Base64.encode(room.getBytes()), JSON.toJSONString(ext), selectedMembers.toArray(new String[selectedMembers.size()])
                    , "", options, new EMValueCallBack<EMGroup>() {
                        @Override
                        public void onSuccess(EMGroup emGroup) {
                            sendWelcomeCmd(emGroup.getGroupId());
                            ChatPageLauncher.launch(mContext, emGroup.getGroupId(), System.currentTimeMillis());
                        }

                        @Override
                        public void onError(int i, String s) {

                        }
                    });
        } catch (Exception e) {
            AppLogger.debug("callUser e: " + e);
        }
    }

    /**
     * Hands the picks to the shared view model, opens the in-call screen, then sends invites and
     * creates the group.
     */
    private void startCall(String room, long time) {
        AppLogger.debug("ChatRoomActivity, startCall: " + room);
        // The screen switch is posted to the UI thread; the invites and group creation below run
        // on the calling thread.
        TkMobUtils.runOnUiThread(() -> {
            App.instance().getAppViewModelProvider().get(InCallVM.class).getSelectChatRoomUsers().postValue(selectedMembers);
            ChatRoomInCallActivity.startInCallActivity(this, EMClient.getInstance().getCurrentUser(),
                    room, DatabaseManager.getInstance(App.instance()).getCurrentUserNickname(), 2, false);
        });
        // The server's expiry is in seconds and capped at two hours, e.g. 10800 becomes 7200, so
        // the group expires 7,200,000 ms from now.
        long expireTime = time <= 2 * 3600 ? time : 2 * 3600;
        callUser(room, System.currentTimeMillis() + expireTime * 1000);
    }

    /**
     * Requests a room id for this account; a failure shows the server's message and success
     * continues in getLocalGroup.
     */
    void getRoom() {
        showLoading();
        final TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getFetchRoomIdUrl())
                .setSecurityParams(params);
        request.enqueue(new ObjectHttpCallback<RoomVO>(RoomVO.class) {

            @Override
            public void onFailure2(ApiResultException exception) {
                dismissLoading();
                ToastUtils.showShort(exception.getMessage());
            }

            @Override
            public void onBodyParsed(RoomVO result) {
                // The room number is a fixed prefix followed by the server's room id.
                String room = "+10651065" + result.getRoomId();
                AppLogger.debug("ChatRoomActivity, getRoom: " + room);
                getLocalGroup(room, result.getExpireSeconds());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the forever observer registered in initListener.
        LiveDataBus.getInstance().with("message_ack_chat_room", EaseEvent.class)
                .removeObserver(ackObserver);
    }
}
