/*
 * Shows the main screen's list of chat conversations and ties it to the IM login state held in the
 * app-wide LoginVM. The base list load is held back until that state reaches 1 (success). On
 * success the fragment adds local-only rows (an assistant greeting, an offer-wall row and pushed
 * web rows), forwards any shared image or text, and then reloads on many LiveDataBus events. Taps
 * on a row are routed by conversation id and type to ad screens, offer walls, system messages,
 * voice rooms or normal chat. The custom title view, with double-tap scrolling, is added to the
 * host MainActivity. A progress dialog and the parseResource helper serve the view-model
 * observers.
 */
package com.pririvan.totalk.ui.main;

import AdListenerHolder.AdCallback;
import callback.ResourceCallback;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.alibaba.fastjson.JSON;
import com.pririvan.tkmob.adsource.pollfish.PollfishOfferWall;
import com.pririvan.tkmob.adsource.tapjoy.TapjoyOfferWall;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.AdMessageHandler;
import com.pririvan.totalk.ad.InterstitialAd;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.chat.LoginVM;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.UserDao;
import com.pririvan.totalk.chat.common.db.entity.UserEntity;
import com.pririvan.totalk.chat.common.enums.ResourceStatus;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.chat.common.net.Resource;
import com.pririvan.totalk.chat.common.utils.AppUserManager;
import com.pririvan.totalk.util.ToastHelper;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;
import com.pririvan.totalk.chat.section.chat.activity.ChatRoomActivity;
import com.pririvan.totalk.chat.section.chat.activity.ForwardMessageActivity;
import com.pririvan.totalk.chat.section.chat.viewmodel.MessageViewModel;
import com.pririvan.totalk.chat.section.chat.views.UpNickNameDialogFragment;
import com.pririvan.totalk.chat.section.chat.views.UpOpenAIKeyDialogFragment;
import com.pririvan.totalk.chat.section.conversation.viewmodel.ConversationListViewModel;
import com.pririvan.totalk.chat.section.message.SystemMsgsActivity;
import com.pririvan.totalk.chat.section.search.SearchFriendsActivity;
import com.pririvan.totalk.chat.section.search.SearchSMSContactActivity;
import com.pririvan.totalk.ui.ad.NativeAdActivity;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.dial.ChatRoomInCallActivity;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.ui.message.SystemMsgActivity;
import com.pririvan.totalk.ui.other.AgentWebActivity;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.BackHandlerHelper;
import com.pririvan.totalk.util.BackPressListener;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.view.LoadingDialog;
import com.pririvan.totalk.vo.InCallVO;
import com.pririvan.totalk.vo.MessageInfoVO;
import com.pririvan.totalk.vo.WebChatRowVO;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMCursorResult;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.manager.EaseSystemMsgManager;
import com.hyphenate.easeui.model.EaseEvent;
import com.hyphenate.easeui.modules.conversation.EaseConversationListFragment;
import com.hyphenate.easeui.modules.conversation.model.EaseConversationInfo;
import com.hyphenate.easeui.provider.EaseUserProfileProvider;
import com.hyphenate.easeui.ui.AdDialog;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.safedk.android.utils.Logger;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The host context is cast to MainActivity for the title bar and to BaseActivity for the
 * offer-wall progress, so the fragment must sit in an activity that passes both casts.
 */
public class ConversationListFragment extends EaseConversationListFragment implements BackPressListener {

    /**
     * Taken from the app-wide view-model provider, so the login state, share payloads and pushed
     * web rows are shared with other screens rather than scoped to this fragment.
     */
    private LoginVM mLoginVM;

    private ProgressBar mProgressBar;
    private TextView mTitle;
    private LoadingDialog mProgress;

    private View mTitleCenterView;
    /**
     * Becomes true only when the login observer sees state 1. While it is false, loadList and
     * refreshList drop every event and the add-chat title button stays disabled.
     */
    private boolean sIsLogin = false;
    private View mTitleImg;

    /**
     * Times of the previous and latest tap on the title view, compared to spot a double tap inside
     * 500 ms.
     */
    private long mLastTime = 0L;
    private long mCurTime = 0L;

    /**
     * 人为开启的定时任务
     */
    @SuppressWarnings("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper. What 2 scrolls the list to its first row. What 1 is only sent,
        // delayed, by a single tap so that a quick second tap can cancel it; this method takes no
        // action for it.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2) {
                if (conversationListLayout != null) {
                    conversationListLayout.scrollToFirst();
                }
            }
        }
    };

    @Override
    public void initListener() {
        super.initListener();

    }

    /**
     * Left empty so the base class does not load the list when the view starts. The load runs
     * through fetchData once login succeeds or after a system message is opened.
     */
    @Override
    public void initData() {

    }

    /**
     * Calls the base initData directly, going around the empty override above.
     */
    private void fetchData() {
        super.initData();
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        // The library's default no-data layout is shown when the list has no rows.
        conversationListLayout.getListAdapter().setEmptyLayoutId(R.layout.ease_layout_default_no_data);

        initViewModel();
    }

    private void initViewModel() {
        // Scoped to this fragment, unlike LoginVM, which comes from the application.
        ConversationListViewModel viewModel = new ViewModelProvider(this).get(ConversationListViewModel.class);

        mLoginVM = App.instance().getAppViewModelProvider().get(LoginVM.class);
        // Runs for each login-state value, including the value already held when the view becomes
        // active. Each branch sets the title and progress, and the last step syncs the add-chat
        // button with sIsLogin.
        mLoginVM.getEmLoginSate().observe(getViewLifecycleOwner(), integer -> {
            AppLog.debug("ConversationListFragment, EmLoginSate: " + integer);

            // 0: 登录中, 1: 登录成功, 2: 登录失败
            switch (integer) {
                case 1:
                    // 监听环信登录状态
                    sIsLogin = true;

                    // Adds the local-only rows and starts the pushed-web observer before the first
                    // real list load.
                    insertOtherMsg();

                    fetchData();

                    mTitle.setText(R.string.chat);

                    // 及时处理第三种库传输的url
                    if (!TextUtils.isEmpty(mLoginVM.getThirdWebUrl().getValue())) {
                        Intent agentWebIntent = new Intent(mContext, AgentWebActivity.class);
                        agentWebIntent.putExtra("url", mLoginVM.getThirdWebUrl().getValue());
                        startFragmentActivity(this, agentWebIntent);
                        mLoginVM.getThirdWebUrl().setValue("");
                    }

                    // The image path and the shared text are each forwarded once and then reset to
                    // "". That reset delivers an empty value back to the same observer, and the
                    // isEmpty check drops it.
                    mLoginVM.getMShareImagePath().observe(getViewLifecycleOwner(), path -> {
                        AppLog.debug("ConversationListFragment, ShareImagePath path: " + path);
                        if (TextUtils.isEmpty(path)) {
                            return;
                        }
                        ForwardMessageActivity.actionStartShareImage(mContext, path);
                        mLoginVM.getMShareImagePath().setValue("");
                    });

                    mLoginVM.getMShareText().observe(getViewLifecycleOwner(), path -> {
                        AppLog.debug("ConversationListFragment, getMShareText path: " + path);
                        if (TextUtils.isEmpty(path)) {
                            return;
                        }

                        ForwardMessageActivity.actionStartShareText(mContext, path);

                        mLoginVM.getMShareText().setValue("");
                    });

                    break;
                case 0:
                    sIsLogin = false;

                    // The spinner is shown while the login is in progress.
                    if (mProgressBar.getVisibility() == View.GONE) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                    mTitle.setText(R.string.loading);
                    break;
                case 2:
                    sIsLogin = false;
                    mProgressBar.setVisibility(View.GONE);
                    mTitle.setText(R.string.discounted);
                    break;
            }

            if (mTitleImg != null) {
                mTitleImg.setEnabled(sIsLogin);
            }
        });

        // Lower-cased with Locale.ROOT so the IM user name does not change with the device
        // language.
        String username = AppConfig.getInstance().getAccountId().toLowerCase(Locale.ROOT);
        // If the last attempt has already failed when this view is built, login is retried at
        // once. A null value (no attempt yet) and the other states skip this.
        if (mLoginVM.getEmLoginSate().getValue() != null && mLoginVM.getEmLoginSate().getValue() == 2) {
            AppLog.debug("IM--> ConversationListFragment, loginEm");
            mLoginVM.loginEm(username);
        }

        viewModel.getDeleteObservable().observe(getViewLifecycleOwner(), response -> {
        });

        // On success, delete and read results both post message_change and reload the list.
        // Failures go through parseResource, which shows a toast with the error message.
        viewModel.getDeleteObservable().observe(getViewLifecycleOwner(), response -> {
            parseResource(response, new ResourceCallback<Boolean>() {
                @Override
                public void onSuccess(@Nullable Boolean data) {
                    LiveDataBus.getInstance().with("message_change").postValue(new EaseEvent("message_change", EaseEvent.TYPE.MESSAGE));
                    AppLog.debug("ConversationListFragment, getDeleteObservable");
                    conversationListLayout.loadDefaultData();
                }
            });
        });

        viewModel.getReadObservable().observe(getViewLifecycleOwner(), response -> {
            parseResource(response, new ResourceCallback<Boolean>() {
                @Override
                public void onSuccess(@Nullable Boolean data) {
                    LiveDataBus.getInstance().with("message_change").postValue(new EaseEvent("message_change", EaseEvent.TYPE.MESSAGE));
                    conversationListLayout.loadDefaultData();
                }
            });
        });

        //监听会话列表数据变化
        viewModel.getConversationInfoObservable().observe(getViewLifecycleOwner(), response -> {
            // The true argument goes to the callback's constructor. On success the returned list
            // replaces all rows in the layout.
            parseResource(response, new ResourceCallback<List<EaseConversationInfo>>(true) {
                @Override
                public void onSuccess(@Nullable List<EaseConversationInfo> data) {
                    conversationListLayout.setData(data);
                }
            });
        });

        //监听消息数据变化
        LiveDataBus messageChange = new ViewModelProvider(this).get(MessageViewModel.class).getMessageChange();
        messageChange.with("notify_change", EaseEvent.class).observe(getViewLifecycleOwner(), this::loadList);
        messageChange.with("message_change", EaseEvent.class).observe(getViewLifecycleOwner(), this::loadList);
        messageChange.with("group_change", EaseEvent.class).observe(getViewLifecycleOwner(), this::loadList);
        messageChange.with("chat_room_change", EaseEvent.class).observe(getViewLifecycleOwner(), this::loadList);
        messageChange.with("conversation_delete", EaseEvent.class).observe(getViewLifecycleOwner(), this::loadList);
        messageChange.with("conversation_read", EaseEvent.class).observe(getViewLifecycleOwner(), this::loadList);
        messageChange.with("contact_change", EaseEvent.class).observe(getViewLifecycleOwner(), this::loadList);
        messageChange.with("contact_add", EaseEvent.class).observe(getViewLifecycleOwner(), this::loadList);
        messageChange.with("contact_update", EaseEvent.class).observe(getViewLifecycleOwner(), this::loadList);

        messageChange.with("message_call_save", Boolean.class).observe(getViewLifecycleOwner(), this::refreshList);

        //监听消息未发送
        messageChange.with("message_not_send", Boolean.class).observe(getViewLifecycleOwner(), this::refreshList);
    }

    /**
     * Called from the login-success branch, so it can run again on each later success. The two
     * inserts check for an existing "openai" conversation and an existing "offerwall" message, and
     * the pushed-web observer is added on every call.
     */
    private void insertOtherMsg() {
        // insert openai msg
        mTitleCenterView.postDelayed(() -> {
            // Runs 2000 ms after login. The greeting is created only while no "openai"
            // conversation exists, so repeated logins don't add more greetings, and only while an
            // account is stored (a forced log-out may have cleared it in the meantime).
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation("openai");
            if (conversation == null && AppConfig.getInstance().isAccountAvailable()) {
                String content = "How can I assist you?";
                // Built as a received text message that already counts as successful, so it shows
                // as an incoming line from "openai". saveMessage writes it to the local store and
                // nothing is sent.
                EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
                msg.setStatus(EMMessage.Status.SUCCESS);
                msg.setAttribute("message_is_open_ai", true);
                msg.setChatType(EMMessage.ChatType.Chat);
                msg.setTo(AppConfig.getInstance().getAccountId().toLowerCase(Locale.ROOT));
                msg.setFrom("openai");
                msg.addBody(new EMTextMessageBody(content));

                EMClient.getInstance().chatManager().saveMessage(msg);
                // A TYPE.MESSAGE event on message_change passes loadList's check and reloads the
                // list.
                EaseEvent event = EaseEvent.create("message_auto_accept", EaseEvent.TYPE.MESSAGE);
                LiveDataBus.getInstance().with("message_change").postValue(event);
            }
        }, 2000);

        // 50% insert App title and content
        // 50% tapjoy or pollfish
        if (AppUtils.randomInt(0, 100) <= 50) {
            // The fixed id "offerwall" is used both as the message id and as the sender, so
            // getMessage finds an earlier copy and no second row is saved.
            EMMessage message = EMClient.getInstance().chatManager().getMessage("offerwall");
            AppLog.debug("insertOtherMsg: " + message);

            if (message == null) {
                EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
                msg.setMsgId("offerwall");
                msg.setStatus(EMMessage.Status.SUCCESS);
                msg.setAttribute("message_show_title_and_body", true);
                msg.setTo(AppConfig.getInstance().getAccountId().toLowerCase(Locale.ROOT));
                msg.setFrom("offerwall");

                // A second, independent draw picks the wall: a value of at most 50 gives the first
                // wall, anything else the second. The choice is stored in message_is_tapjoy, which
                // onItemClick later reads from the conversation's last message.
                int randomInt = AppUtils.randomInt(0, 100);
                MessageInfoVO messageVO = new MessageInfoVO();
                if (randomInt <= 50) {
                    messageVO.setBody(getString(R.string.tapjoy_msg));
                    messageVO.setTitle("Tapjoy");
                    msg.setAttribute("message_is_tapjoy", true);
                } else {
                    messageVO.setBody(getString(R.string.pollfish_msg));
                    messageVO.setTitle("Pollfish");
                    msg.setAttribute("message_is_tapjoy", false);
                }

                // The body holds the title and text as JSON rather than plain text, and
                // message_show_title_and_body marks that form.
                String content = JSON.toJSONString(messageVO);
                msg.addBody(new EMTextMessageBody(content));

                EMClient.getInstance().chatManager().saveMessage(msg);
                // TYPE.AD is one of the kinds loadList accepts, so this event also reloads the
                // list.
                EaseEvent event = EaseEvent.create("message_auto_accept", EaseEvent.TYPE.AD);

                LiveDataBus.getInstance().with("message_change").postValue(event);
            }
        }

        // 远端push打开的网页列表
        mLoginVM.getMPushWebVO().observe(getViewLifecycleOwner(), webChatRowVO -> {
            // Each pushed row becomes a local incoming message from its sender. The sender's
            // nickname and avatar are written to the user table first.
            AppLog.debug("web push webChatRowVO: " + webChatRowVO);

            // Null arrives before any push and again after the value is cleared at the end of this
            // block.
            if (webChatRowVO == null) {
                return;
            }

            // An unknown sender is inserted. A known one has its nickname and avatar updated in
            // place, so a repeated push refreshes the profile instead of adding a row.
            UserDao dao = DatabaseManager.getInstance(App.instance()).getUserDao();

            // 入库
            if (dao.getUser(webChatRowVO.getFrom()) == null) {
                UserEntity item = new UserEntity();
                item.setUsername(webChatRowVO.getFrom());
                item.setNickname(webChatRowVO.getNick_name());
                item.setAvatar(webChatRowVO.getAvatar_url());
                dao.insertUser(item);
            } else {
                dao.updateNickname(webChatRowVO.getNick_name(), webChatRowVO.getFrom());
                dao.updateAvatar(webChatRowVO.getAvatar_url(), webChatRowVO.getFrom());
            }

            // Refreshes the conversations after the profile change, before the message below is
            // saved.
            ChatManager.getInstance().refreshConversations();

            EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);

            // 存入显示的消息内容，有url则存入整个VO，否则只存desc msg
            if (TextUtils.isEmpty(webChatRowVO.getActivity_url())) {
                msg.addBody(new EMTextMessageBody(webChatRowVO.getDesc()));
            } else {
                msg.addBody(new EMTextMessageBody(JSON.toJSONString(webChatRowVO)));
                msg.setAttribute("message_is_web", true);
            }

            msg.setStatus(EMMessage.Status.SUCCESS);
            msg.setDirection(EMMessage.Direct.RECEIVE);
            msg.setChatType(EMMessage.ChatType.Chat);
            // Addressed to the current IM user, with the pushed sender as the origin, so the
            // message lands in that sender's conversation.
            msg.setTo(EMClient.getInstance().getCurrentUser());
            msg.setFrom(webChatRowVO.getFrom());
            EMClient.getInstance().chatManager().saveMessage(msg);
            EaseEvent event = EaseEvent.create("message_receive", EaseEvent.TYPE.MESSAGE);
            LiveDataBus.getInstance().with("message_change").postValue(event);

            // 显示一次即可
            mLoginVM.getMPushWebVO().setValue(null);
        });
    }

    /**
     * Runs after each list load. It corrects a stale login state from the live connection, sets
     * the spinner and, on failure, starts a retry. Example: connected while the state is 2, the
     * state is set to 1, the observer runs the success branch, the checks below then see 1, the
     * spinner hides and no retry is sent.
     */
    @Override
    public void loadDataFinish(List<EaseConversationInfo> data) {
        super.loadDataFinish(data);

        // 已连接则标记为登录成功
        if (EMClient.getInstance().isConnected() &&  mLoginVM.getEmLoginSate().getValue() != null && mLoginVM.getEmLoginSate().getValue() != 1) {
            // setValue must be called on the main thread. It passes the new state to the
            // initViewModel observer before the lines below read it.
            mLoginVM.getEmLoginSate().setValue(1);
        }

        if (mLoginVM.getEmLoginSate().getValue() != null && mLoginVM.getEmLoginSate().getValue() == 0) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);

            // On failure, the first login does a full login. Later attempts only send a "logIn"
            // command message to "tksystemnull". Neither runs once a forced log-out has cleared
            // the account while this screen is still open.
            if (mLoginVM.getEmLoginSate().getValue() != null && mLoginVM.getEmLoginSate().getValue() == 2
                    && AppConfig.getInstance().isAccountAvailable()) {
                // A null first-login flag counts as false, so the command path below is taken.
                boolean isFistLogin = false;
                if (mLoginVM.getSIsFirstLogin().getValue() != null) {
                    isFistLogin = mLoginVM.getSIsFirstLogin().getValue();
                }
                AppLog.debug("isFistLogin: " + isFistLogin);
                if (isFistLogin) {
                    String username = AppConfig.getInstance().getAccountId().toLowerCase(Locale.ROOT);
                    mLoginVM.loginEm(username);
                } else {
                    // login to im
                    EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.CMD);
                    // The command carries only the action "logIn". It is sent through the chat
                    // manager rather than only saved, and it is addressed to "tksystemnull" from
                    // the lower-cased account id.
                    EMCmdMessageBody body = new EMCmdMessageBody("logIn");
                    msg.setBody(body);
                    msg.setTo("tksystemnull");
                    msg.setFrom(AppConfig.getInstance().getAccountId().toLowerCase(Locale.ROOT));
                    EMClient.getInstance().chatManager().sendMessage(msg);
                    AppLog.debug("loginToIM start send login CmdMessage ");
                }

            }
        }
    }

    /**
     * Reloads only after login, and only for message, notify, group, chat-room, contact and ad
     * events. Any other kind arriving on these keys is ignored.
     */
    private void loadList(EaseEvent change) {
        AppLog.debug("ConversationListFragment, loadList change: " + change.event);
        if (!sIsLogin) {
            return;
        }
        if (change.isMessageChange() || change.isNotifyChange()
                || change.isGroupLeave() || change.isChatRoomLeave()
                || change.isContactChange() || change.type == EaseEvent.TYPE.CHAT_ROOM
                || change.isGroupChange() || change.type == EaseEvent.TYPE.AD) {
            conversationListLayout.loadDefaultData();
        }
    }

    /**
     * A null or false value does nothing, and so does any value before login.
     */
    private void refreshList(Boolean change) {
        if (change == null) {
            return;
        }
        if (!sIsLogin) {
            return;
        }

        if (change) {
            conversationListLayout.loadDefaultData();
        }
    }


    @Override
    public void notifyItemChange(int position) {
        super.notifyItemChange(position);

        // After the base update, a message_change event is posted so listeners of that key learn
        // that a row changed.
        LiveDataBus.getInstance().with("message_change").postValue(new EaseEvent("message_change", EaseEvent.TYPE.MESSAGE));
    }

    @Override
    public void notifyAllChange() {
        super.notifyAllChange();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The custom title (spinner and text) is inflated here. The mProgressBar and mTitle fields
        // that the login observer uses are set from it.
        mTitleCenterView = View.inflate(mContext, R.layout.main_title_im_layout, null);
        //show progressing
        mProgressBar = mTitleCenterView.findViewById(R.id.progressbar_home);
        mTitle = mTitleCenterView.findViewById(R.id.title);
        addTitleCenterView();

        mTitleCenterView.setOnClickListener(v -> {
            // Example: a first tap at 1000 ms leaves a gap of 1000 from 0, so what 1 is queued. A
            // second tap at 1300 ms gives a gap of 300, so both times reset to 0, what 1 is
            // removed, what 2 scrolls to the top and the bottom bar is shown. Because of the
            // reset, a third tap starts a new pair.
            mLastTime = mCurTime;
            mCurTime = System.currentTimeMillis();
            if (mCurTime - mLastTime < 500) {
                mLastTime = mCurTime = 0;
                handler.removeMessages(1);
                handler.sendEmptyMessage(2);
                ((MainActivity) mContext).showBottom();
            } else {
                // What 1 is sent after 510 ms, just past the 500 ms window. handleMessage ignores
                // it, and a second tap inside the window removes it.
                handler.sendEmptyMessageDelayed(1, 510);
            }

        });
    }

    /**
     * Public so the host can call it again. It does nothing until both the context and the
     * inflated title view exist.
     */
    public void addTitleCenterView() {
        if (mContext != null && mTitleCenterView != null) {
            ((MainActivity) mContext).addTitleCenterLayout(mTitleCenterView);
            // The returned view is the add-chat button, enabled only after login. A tap asks for a
            // nickname first if none is set, and otherwise opens the default menu.
            mTitleImg = ((MainActivity) mContext).setTitleEndImg(R.drawable.vector_add_chat);
            if (mTitleImg != null) {
                mTitleImg.setEnabled(sIsLogin);

                mTitleImg.setOnClickListener(v -> {
                    if (TextUtils.isEmpty(AppUserManager.getInstance().getNickname())) {
                        UpNickNameDialogFragment.show(getChildFragmentManager());
                    } else {
                        showDefaultMenu(v);
                    }
                });
            }
            ((MainActivity) mContext).setTitleEndImg2(-1);
        }
    }

    @Override
    public boolean onBackPressed() {
        return BackHandlerHelper.handleBackPressed(this);
    }


    /**
     * Deletion goes through an ad dialog, and the conversation is removed only when the dialog
     * calls loadFinish. The nickname lookup only feeds the debug log; the raw username is the one
     * deleted.
     */
    private void showDeleteDialog(String username) {
        EaseUserProfileProvider profileProvider = EaseIM.getInstance().getUserProvider();
        String showUsername = username;
        EaseUser item;
        if (profileProvider != null && (item = profileProvider.getUser(username)) != null) {
            showUsername = item.getNickname();
            AppLog.debug("showDeleteDialog ,Nickname: " + showUsername);
        }

        AdDialog.show(getChildFragmentManager(), new AdDialog.AdDialogListener() {
            @Override
            public void defaultOnClick() {
                // The default button opens the TapjoyOfferWall with the account id. The progress
                // dialog closes on either finish or error.
                showProgress();
                AppUtils.logAccountEvent("start_tapjoy");
                TapjoyOfferWall.getInstance().connect(mContext, AppConfig.getInstance().getAccountId(), new AdCallback() {
                    @Override
                    public void onFinish() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(String message) {
                        dismissProgress();
                        AppLog.error("tapjoy connect error: " + message);
                    }
                });
            }

            @Override
            public void showAd(boolean success) {
                // 每次新广告给用户展示后，清除原广告数据
                if (success) {
                    // After a native ad has been shown, the cached ads are cleared and loaded
                    // again.
                    LocalNativeAdManager.clearAndReload();
                }
            }

            @Override
            public void loadFinish() {
                conversationListLayout.deleteConversation(username);
                // conversation_delete is one of the keys that feeds loadList.
                LiveDataBus.getInstance().with("conversation_delete").postValue(new EaseEvent("conversation_delete", EaseEvent.TYPE.MESSAGE));
            }
        });

    }

    /**
     * The four create actions come first because they do not depend on a row, so they are handled
     * for any position. Row actions need an item at that position whose info is an EMConversation.
     * A missing item returns true, and an unknown id falls through to the base handler.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item, int position, String username) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_con_single_chat) {
            SearchFriendsActivity.actionStart(mContext, false);
            return true;
        } else if (itemId == R.id.action_con_group_chat) {
            Intent intent = new Intent(mContext, ChatRoomActivity.class);
            startFragmentActivity(this, intent);
            return true;
        } else if (itemId == R.id.action_con_chat_room) {
            //create chat room
            return true;
        } else if (itemId == R.id.action_con_sms) {
            Intent smsIntent = new Intent(mContext, SearchSMSContactActivity.class);
            startFragmentActivity(this, smsIntent);
            return true;
        }
        EaseConversationInfo conversation = conversationListLayout.getItem(position);
        if (conversation == null) {
            return true;
        }
        if (conversation.getInfo() instanceof EMConversation) {
            if (itemId == R.id.action_con_make_top) {
                conversationListLayout.makeConversationTop(position, conversation);
                return true;
            } else if (itemId == R.id.action_con_cancel_top) {
                conversationListLayout.cancelConversationTop(position, conversation);
                return true;
            } else if (itemId == R.id.action_con_delete) {
                showDeleteDialog(username);
                return true;
            } else if (itemId == R.id.action_chat_room_destroy) {
                EMGroup chatRoom = EMClient.getInstance().groupManager().getGroup(((EMConversation) conversation.getInfo()).conversationId());
                // Only a group whose number starts with this fixed prefix is destroyed. Any other
                // group gets no action, but the menu still reports true.
                if (chatRoom != null && EaseUserUtils.getGroupChatRoomNumber(chatRoom).startsWith("+10651065")) {
                    String groupId = chatRoom.getGroupId();
                    String chatRoomNumber = EaseUserUtils.getGroupChatRoomNumber(chatRoom);
                    showProgress();
                    EMClient.getInstance().groupManager().asyncDestroyGroup(groupId, new EMCallBack() {
                        @Override
                        public void onSuccess() {
                            dismissProgress();
                            // If the active call has this room's number, the call state is reset
                            // through runOnUiThread.
                            InCallVM inCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);
                            InCallVO inCallVO = inCallVM.getCallInfo().getValue();
                            if (inCallVO != null && TextUtils.equals(inCallVO.getNumber(), chatRoomNumber)) {
                                runOnUiThread(() -> {
                                    CallManager.getInstance().resetCallState();
                                });
                            }
                            // notify voice room group dismissed.
                            EaseEvent event = EaseEvent.create("group_leave", EaseEvent.TYPE.GROUP, groupId);
                            // Posted on group_change, a key that loadList observes, so the list is
                            // rebuilt without the room.
                            LiveDataBus.getInstance().with("group_change").postValue(event);
                        }

                        @Override
                        public void onError(int code, String error) {
                            // A failed destroy shows a generic toast and closes the progress
                            // dialog.
                            ToastUtils.showResId(R.string.request_failed);
                            dismissProgress();
                        }
                    });
                }
                return true;
            }
        }

        return super.onMenuItemClick(item, position, username);
    }



    @Override
    public void onItemClick(View view, int position) {
        // A nickname must be set before any row opens. Rows are matched in this order:
        // interstitial, native, system conversation, offer wall, system sender, group, then plain
        // chat. The first match wins.
        super.onItemClick(view, position);

        if (TextUtils.isEmpty(AppUserManager.getInstance().getNickname())) {
            UpNickNameDialogFragment.show(getChildFragmentManager());
        } else {
            EaseConversationInfo conversationInfo = conversationListLayout.getItem(position);
            Object info = conversationInfo.getInfo();
            if (info == null) {
                return;
            }
            if (info instanceof EMConversation) {
                EMConversation conversation = ((EMConversation) info);
                // 点击插屏或原生，消除消息
                if (TextUtils.equals(conversation.conversationId(), "interstitial")) {
                    // Ad rows are removed as soon as they are tapped, before the ad itself shows.
                    AdMessageHandler.deleteAdConversationForAddress("totalk.address.ad_interstitial");
                    InterstitialAd.tryShowInterstitial(mContext);
                } else if (TextUtils.equals(conversation.conversationId(), "native")) {
                    AdMessageHandler.deleteAdConversationForAddress("totalk.address.ad_native");

                    // 展示native
                    if (LocalNativeAdManager.hasAd()) {
                        // With no cached ad nothing opens, but the row has already been removed.
                        Intent intent = new Intent(mContext, NativeAdActivity.class);
                        startFragmentActivity(this, intent);
                    }

                } else if (EaseSystemMsgManager.getInstance().isSystemConversation(conversation)) {
                    SystemMsgsActivity.actionStart(mContext);
                } else if (TextUtils.equals(conversation.conversationId(), "offerwall")) {
                    //listen pollfish and tapjoy result.

                    EMMessage lastMessage = conversation.getLastMessage();
                    // Without a last message the wall cannot be chosen, so it returns before any
                    // progress is shown.
                    if (lastMessage == null) {
                        return;
                    }
                    // Progress is dismissed in onFinish or onError, through the BaseActivity cast here.
                    BaseActivity baseActivity = (BaseActivity) mContext;
                    baseActivity.showProgress();

                    // tapjoy or pollfish
                    if (lastMessage.getBooleanAttribute("message_is_tapjoy", false)) {
                        // The attribute set by insertOtherMsg picks the wall. A missing attribute
                        // reads as false, so the PollfishOfferWall opens.
                        AppUtils.logAccountEvent("start_tapjoy");
                        TapjoyOfferWall.getInstance().connect(mContext, AppConfig.getInstance().getAccountId(), new AdCallback() {
                            @Override
                            public void onError(String message) {
                                baseActivity.dismissProgress();
                                ToastUtils.showShort(message);
                            }

                            @Override
                            public void onFinish() {
                                baseActivity.dismissProgress();
                            }

                        });
                    } else {
                        AppUtils.logAccountEvent("start_pollfish");
                        PollfishOfferWall.getInstance().show(mContext, AppConfig.getInstance().getAccountId(), new AdCallback() {
                            @Override
                            public void onError(String message) {
                                baseActivity.dismissProgress();
                                ToastUtils.showShort(message);
                            }

                            @Override
                            public void onFinish() {
                                baseActivity.dismissProgress();
                            }
                        });
                    }

                    // The offer-wall conversation is deleted right after the wall starts, without
                    // waiting for its callbacks.
                    AdMessageHandler.deleteConversationAndNotify("offerwall");
                } else if (EaseSystemMsgManager.getInstance().isSystem(conversation)) {
                    //tksystem
                    try {
                        // Expects the last message to be text holding JSON with the string keys
                        // "title" and "ext", where ext is a decimal integer. Example:
                        // {"title":"a","ext":"7"} opens the screen with address "a" and id 7. A
                        // null message, a non-text body, a missing key or a non-numeric ext throws
                        // and is only printed, and the messages stay marked as read.
                        conversation.markAllMessagesAsRead();
                        EMMessage lastMessage = conversation.getLastMessage();
                        String content = ((EMTextMessageBody) lastMessage.getBody()).getMessage();
                        JSONObject jsonObject = new JSONObject(content);
                        String title = jsonObject.getString("title");
                        String ext = jsonObject.getString("ext");
                        Intent systemMsgIntent = new Intent(mContext, SystemMsgActivity.class);
                        systemMsgIntent.putExtra("address", title);
                        systemMsgIntent.putExtra("id", Integer.parseInt(ext));
                        startFragmentActivity(this, systemMsgIntent);
                        // Reloads the list so the read state shows.
                        fetchData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
                    //group chat or chat room
                    EMGroup group = EMClient.getInstance().groupManager().getGroup(conversation.conversationId());
                    // A group counts as a voice room only when its number has the fixed prefix.
                    // Otherwise it opens as a normal group chat below.
                    String groupNumber = EaseUserUtils.getGroupChatRoomNumber(group);
                    if (group != null && !TextUtils.isEmpty(groupNumber) && groupNumber.startsWith("+10651065")) {
                        // 点击语音聊天室
                        App app = App.instance();
                        InCallVM inCallVM = app.getAppViewModelProvider().get(InCallVM.class);
                        // The tapped group is posted to the shared InCallVM for the in-call
                        // screen.
                        inCallVM.getChatRoomGroup().postValue(group);

                        InCallVO inCallVO = inCallVM.getCallInfo().getValue();

                        // While a call exists, only the same chat room opens the in-call screen
                        // again. Any other room shows a toast instead.
                        if (inCallVO != null) {
                            if (inCallVO.isChatRoom() && TextUtils.equals(groupNumber, inCallVO.getNumber())) {
                                ChatRoomInCallActivity.startInCallActivity(mContext);
                            } else {
                                ToastUtils.showResId(R.string.incall_not_start_call);
                            }
                        } else {
                            // For the owner's own room, which is not yet open, the in-call screen
                            // starts with the owner's nickname, 2 and false. Another user's room
                            // uses the owner's nickname, 2 and true.
                            if (TextUtils.equals(group.getOwner(), EMClient.getInstance().getCurrentUser())) {
                                // 点击自己的语音房，未开房
                                ChatRoomInCallActivity.startInCallActivity(mContext, group.getOwner(), groupNumber, DatabaseManager.getInstance(App.instance()).getCurrentUserNickname(), 2, false);

                                // fetch chat room participants
                                EMClient.getInstance().groupManager().asyncFetchGroupMembers(group.getGroupId(), null, 10, new EMValueCallBack<EMCursorResult<String>>() {

                                // Fetches the first page (null cursor) of up to 10 members, posts
                                // them to InCallVM, and then sends each member a ping command
                                // stamped with the current time.
                                @Override
                                public void onSuccess(EMCursorResult<String> value) {
                                    if (value == null) {
                                        return;
                                    }

                                    List<String> data = value.getData();
                                    if (data == null) {
                                        return;
                                    }

                                    inCallVM.getSelectChatRoomUsers().postValue(data);

                                    // send ping message
                                    for (String user : data) {
                                        AppLog.debug("=======>>>?? " + user);
                                        EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.CMD);
                                        EMCmdMessageBody body = new EMCmdMessageBody("emChatRoomUserConnectPing");
                                        msg.setBody(body);
                                        msg.setTo(user);
                                        msg.setAttribute(EaseIM.MSG_ROOM_TIME, System.currentTimeMillis());
                                        msg.setAttribute("emChatRoomUserConnectPing", true);
                                        EMClient.getInstance().chatManager().sendMessage(msg);
                                    }
                                }

                                @Override
                                public void onError(int error, String errorMsg) {

                                }
                            });
                            } else {
                                // 点击他人的语音房，未开房
                                String username = ChatManager.getInstance().getUser(group.getOwner()).getNickname();
                                // Started with the application context rather than the host
                                // activity.
                                ChatRoomInCallActivity.startInCallActivity(App.instance(), group.getOwner(), groupNumber, username, 2, true);
                            }
                        }
                    } else {
                        // A group without the prefix opens as an ordinary chat, with the type
                        // taken from the conversation.
                        ChatActivity.actionStart(mContext, conversation.conversationId(), EaseCommonUtils.getChatType(conversation));
                    }
                } else {
                    // 5: openai会话
                    if (EaseCommonUtils.getChatType(conversation) == 5 && TextUtils.isEmpty(AppConfig.getInstance().getOpenAiKey())) {
                        // A type-5 chat with no stored key shows the key dialog with type
                        // "api_key_type" and opens nothing.
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "api_key_type");
                        UpOpenAIKeyDialogFragment.show(getChildFragmentManager(), bundle);
                        return;
                    }
                    ChatActivity.actionStart(mContext, conversation.conversationId(), EaseCommonUtils.getChatType(conversation));
                }
            }
        }
    }

    /**
     * Static, so it works with whichever fragment is passed in. It writes a fixed log line and
     * then starts the intent, unless the intent is null.
     */
    public static void startFragmentActivity(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if(intent == null){
            return;
        }
        fragment.startActivity(intent);
    }

    public void showProgress() {
        // While a dialog is already showing, the call does nothing, so overlapping requests share
        // one dialog. Otherwise a new cancellable dialog replaces the field.
        if (mProgress != null && mProgress.isShowing()) {
            return;
        }

        mProgress = new LoadingDialog(mContext);
        mProgress.setCancelable(true);
        mProgress.setMessage(getString(R.string.requesting));
        // show is wrapped because it can throw when the window is no longer valid. The failure is
        // only logged.
        try {
            mProgress.show();
        } catch (Exception e) {
            AppLog.error("baseFragment showDialog dialog: " + e.getMessage());
        }
    }

    public void dismissProgress() {
        // Only a dialog that is showing is dismissed, so a second call does nothing.
        if (mProgress != null && mProgress.isShowing()) {
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                AppLog.error("baseFragment dismiss dialog: " + e.getMessage());
            }
        }
    }

    public void showToast(String msg) {
        ToastHelper.show(msg);
    }

    /**
     * Maps a Resource to callback calls. SUCCESS calls onStart and then onSuccess(data). ERROR
     * calls onStart, shows a toast unless callback.silent is set, and then calls onError(code,
     * message). LOADING calls onLoading(data). A null response or any other status does nothing.
     */
    public <T> void parseResource(Resource<T> response, @NonNull ResourceCallback<T> callback) {
        if (response == null) {
            return;
        }

        if (response.status == ResourceStatus.SUCCESS) {
            callback.onStart();
            callback.onSuccess(response.data);
        } else if (response.status == ResourceStatus.ERROR) {
            callback.onStart();
            if (!callback.silent) {
                showToast(response.getMessage());
            }
            callback.onError(response.code, response.getMessage());
        } else if (response.status == ResourceStatus.LOADING) {
            callback.onLoading(response.data);
        }
    }
}
