/*
 * Runs the chat screen on top of the library chat fragment and adds two sending paths of its own
 * beside ordinary IM messages. In the model chat type, typed text is bundled with recent
 * token-counted history and posted through VideoVM, and the reply is saved as a received message.
 * In the SMS chat type, text is sent only after a server call-auth step and a short PSTN dial:
 * InCallVM reports the call state, and the CONNECT state triggers the actual SMS post. A static
 * SoftReference to the current fragment and a static main-looper Handler let a 10-second timeout
 * reach the live fragment. Beside these, the class manages the ad layout, the message long-press
 * menu, drafts, screenshot notices and wallet transfers.
 */
package com.pririvan.totalk.chat.section.chat.fragment;

import AdListenerHolder.AdCallback;
import callback.ResourceCallback;
import callback.ValueCallback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.beltanex.sdk.FYOptionData;
import com.github.gzuliyujiang.wheelpicker.OptionPicker;
import com.pririvan.tkmob.adsource.tapjoy.TapjoyOfferWall;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.chat.EditMsgDialogFragment;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.UserDao;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.chat.common.model.EmojiGroupProvider;
import com.pririvan.totalk.chat.section.ScreenShotListenManager;
import com.pririvan.totalk.chat.section.base.BaseActivity;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;
import com.pririvan.totalk.chat.section.chat.activity.ForwardMessageActivity;
import com.pririvan.totalk.chat.section.chat.activity.PickAtUserActivity;
import com.pririvan.totalk.chat.section.chat.activity.SelectUserCardActivity;
import com.pririvan.totalk.chat.section.chat.activity.TextActivity;
import com.pririvan.totalk.chat.section.contact.activity.ContactDetailActivity;
import com.pririvan.totalk.chat.section.contact.viewmodels.ContactBlackViewModel;
import com.pririvan.totalk.chat.section.dialog.FullEditDialogFragment;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.ui.main.VideoVM;
import com.pririvan.totalk.ui.wallet.Transfer2Activity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.CallState;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.file.FileUtil;
import com.pririvan.totalk.view.LoadingDialog;
import com.pririvan.totalk.vo.CallAuthVO;
import com.pririvan.totalk.vo.DialInfoBean;
import com.pririvan.totalk.vo.OpenAiMessage;
import com.pririvan.totalk.vo.PreCallAuthVO;
import com.pririvan.totalk.vo.SendSmsVO;
import com.pririvan.totalk.vo.SmsCallVO;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMUserInfo;
import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.adapter.EaseMessageAdapter;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.model.EaseEvent;
import com.hyphenate.easeui.modules.chat.EaseChatFragment;
import com.hyphenate.easeui.modules.chat.EaseInputMenuStyle;
import com.hyphenate.easeui.modules.chat.interfaces.IChatExtendMenu;
import com.hyphenate.easeui.modules.chat.interfaces.IChatPrimaryMenu;
import com.hyphenate.easeui.modules.chat.interfaces.OnRecallMessageResultListener;
import com.hyphenate.easeui.modules.menu.EasePopupWindowHelper;
import com.hyphenate.easeui.modules.menu.MenuItemBean;
import com.hyphenate.easeui.ui.AdDialog;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseSmileUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.vo.MyPhoneNumberVO;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowHttpVoicePlayer;
import com.hyphenate.util.EMFileHelper;
import com.hyphenate.util.EMLog;
import com.yanzhenjie.album.api.widget.Widget;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the base chat callbacks, it takes recall results, edit and reply results from
 * EditMsgDialogFragment, and the save click of the full-edit dialog, so all of these call back
 * into this instance.
 */
public class ChatFragment extends EaseChatFragment implements OnRecallMessageResultListener,
        EditMsgDialogFragment.EditMsgListener, FullEditDialogFragment.OnSaveClickListener {
    private static final String TAG = ChatFragment.class.getSimpleName();
    /**
     * initView replaces this with the newest instance, so a pending timeout always acts on the
     * fragment that opened last; the soft reference lets the static handler find it without
     * keeping it alive.
     */
    public static SoftReference<ChatFragment> mChatFragment;
    /**
     * Holds the progress dialog made by showProgressBar for recall and transfer lookups;
     * recallSuccess, recallFail and the transfer callbacks dismiss whatever this field holds last.
     */
    private Dialog dialog;
    /**
     * Obtained in initView and used only by the copy item of the message menu.
     */
    protected ClipboardManager clipboard;
    /**
     * Passed to PickAtUserActivity when "@" is typed and matched again in onActivityResult to
     * insert the picked username.
     */
    private static final int REQUEST_CODE_SELECT_AT_USER = 15;
    /**
     * True from the start of callAuth until a failure path, the timeout, the missing-message case
     * on connect, or the end of the sendSms request clears it; exposed through isSending().
     */
    private boolean isSending = false;
    /**
     * The what code the timeout message carries; the handler and both cancel sites in initView
     * test this same value.
     */
    public static int CALL_AUTH_MSG_WHAT = 1;
    /**
     * Built on the main looper, so handleMessage and the sendMessageDelayed timeout run on the UI
     * thread; being held softly, every user checks get() for null before using it.
     */
    public static SoftReference<Handler> mHandler = new SoftReference<>(
            new Handler(Looper.getMainLooper()) {
                @SuppressLint("WrongConstant")
                @Override
                public void handleMessage(@NonNull Message msg) {
                    // Logged for any message this handler receives, before the what code is
                    // checked.
                    AppLog.debug( "Send SMS call pstn timeout, end call");
                    // No fragment registered yet, or already collected, means the timeout is
                    // dropped and the call is not ended here.
                    ChatFragment fragment = mChatFragment == null ? null : mChatFragment.get();
                    if (fragment == null) {
                        return;
                    }
                    if (msg.what == CALL_AUTH_MSG_WHAT) {
                        // the SMS call was not connected in time, so end it and mark the message as failed
                        CallManager.getInstance().createRtcEngine(fragment.mContext).endCall();

                        // callAuth put the id of the pending SMS message into this bundle when it
                        // scheduled the timeout.
                        Bundle data = msg.getData();
                        String msgId = data.getString("msgId");
                        AppLog.debug( "Send SMS call pstn timeout, msdId: " + msgId);
                        // The message is read back from the chat store, so if it was deleted
                        // meanwhile nothing is marked failed.
                        EMMessage message = EMClient.getInstance().chatManager().getMessage(msgId);
                        if (message != null) {
                            message.setStatus(EMMessage.Status.FAIL);
                            EMClient.getInstance().chatManager().updateMessage(message);
                            if (fragment.chatLayout != null) {
                                // Clearing the flag lets the next SMS go out; it stays set when
                                // the view is gone because chatLayout is then null.
                                fragment.isSending = false;
                                fragment.chatLayout.onPresenterMessageError(message,
                                        -1, "Send Failed");
                            }

                        }
                    }
                }
            }
    );

    /**
     * App-scoped view model, fetched at construction; openAi fetches it again if it is null.
     */
    VideoVM videoVM = App.instance().getAppViewModelProvider().get(VideoVM.class);
    /**
     * App-scoped call state shared with the calling code, so call-state changes posted elsewhere
     * reach the observers set up in initView.
     */
    private InCallVM inCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);
    private EaseMessageAdapter mEaseMessageAdapter;
    /**
     * Set once the list has shown real history; onDestroyView reads it to decide whether an
     * emptied conversation gets the cleared marker message.
     */
    public boolean sIsOldData = false;
    /**
     * Shows the ad layout only while the conversation holds no real messages.
     */
    private final RecyclerView.AdapterDataObserver mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {

        // Three cases by list size: with 0 items the ad shows only if ads are enabled; with 1 item
        // it shows only if that item is the cleared marker from insertClearMsg; with 2 or more it
        // hides. Example: after clearing, the list holds only the marker, so the ad shows and
        // sIsOldData is left unchanged.
        @Override
        public void onChanged() {
            super.onChanged();
            // The observer can fire before the base view has its adapter or ad layout; without
            // both nothing is toggled.
            if (mEaseMessageAdapter == null || mAdLayout == null) {
                return;
            }
            int itemCount = mEaseMessageAdapter.getData().size();
            Log.d("tt", "data onChanged count: " + itemCount);
            if (itemCount == 0) {
                if (ChatManager.getInstance().getChatModel().isAdEnabled()) {
                    mAdLayout.setVisibility(View.VISIBLE);
                } else {
                    mAdLayout.setVisibility(View.GONE);
                }

            } else if (itemCount == 1) {
                if (ChatManager.getInstance().getChatModel().isAdEnabled()) {
                    // This attribute is the one insertClearMsg puts on its marker, so a lone
                    // marker counts as an empty conversation.
                    boolean isCleanData =
                            mEaseMessageAdapter.getData()
                                    .get(0)
                                    .getBooleanAttribute("em_clean_all_type", false);
                    if (isCleanData) {
                        mAdLayout.setVisibility(View.VISIBLE);
                    } else {
                        mAdLayout.setVisibility(View.GONE);
                        // A single real message counts as history, which later lets onDestroyView
                        // insert the marker if it is removed.
                        sIsOldData = true;
                    }

                } else {
                    mAdLayout.setVisibility(View.GONE);
                    sIsOldData = true;
                }

            } else {
                mAdLayout.setVisibility(View.GONE);
                sIsOldData = true;
            }

        }

        // Only delegates; range changes never alter the ad visibility, which is decided in
        // onChanged alone.
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
        }
    };

    /**
     * Time of the last "@" picker launch, used for the one-second debounce in onTextChanged.
     */
    private long time;
    /**
     * The user's own number that SMS messages are sent from; null until setOptionPickerData picks
     * one, and while null onSendTextMessage and onResendClick mark SMS rows failed instead of
     * sending.
     */
    private MyPhoneNumberVO mCurrentMyPhoneVo;
    /**
     * Built by setOptionPickerData from the non-local numbers and shown by the SMS icon's click
     * listener.
     */
    private OptionPicker mOptionPicker;

    /**
     * Optional receiver of typing and chat-error events; when null those events are dropped.
     */
    private FragmentInfoListener infoListener;

    /**
     * Guards startScreenShotListen and stopScreenShotListen so the listener is registered and
     * stopped at most once per view.
     */
    private boolean isHasScreenShotListener;

    private ScreenShotListenManager screenShotListenManager;

    /**
     * Created in initData, scoped to this fragment; its removeObservable result closes the flow
     * started in onBankTvClicked.
     */
    private ContactBlackViewModel blackViewModel;

    /**
     * One loading dialog at a time: showProgress returns early while it is showing and
     * dismissProgress only acts on a showing dialog.
     */
    private LoadingDialog mProgress;
    /**
     * Static, keyed by conversationId, so a reopened SMS chat reuses the earlier pre-call auth
     * instead of requesting again; onTextChanged also reads its fee rate for the cost preview.
     */
    private static Map<String, PreCallAuthVO> mPreCallMap = new HashMap<>();

    /**
     * Sets up menus, restores the draft and binds LiveDataBus channels; each channel observer uses
     * the view lifecycle owner, so it stops when the view is destroyed and is bound again on the
     * next initData.
     */
    @Override
    public void initData() {
        super.initData();
        // Scoped to this fragment rather than the activity, so a new fragment gets a new blacklist
        // view model.
        blackViewModel = new ViewModelProvider(ChatFragment.this).get(ContactBlackViewModel.class);
        resetChatExtendMenu();
        addItemMenuAction();
        //本地草稿
        chatLayout.getChatInputMenu().getPrimaryMenu().getEditText().
                setText(EaseSmileUtils.getSmiledText(mContext, getUnSendMsg()));
        //消息实时输入状态
        chatLayout.turnOnTypingMonitor(ChatManager.getInstance().getChatModel().isTypingMonitorEnabled());
        // mctk conversations only show the message history
        if (conversationId != null && conversationId.startsWith("mctk")) {
            chatLayout.getChatInputMenu().setVisibility(View.GONE);
        }

        //actions
        LiveDataBus.getInstance().<Boolean>getChannel("message_call_save", Boolean.class).observe(getViewLifecycleOwner(), isSave -> {
            // Null values, such as a reset of the channel, are ignored by every observer here.
            if(isSave == null) {
                return;
            }

            if(isSave) {
                // Only a true value moves the list to the latest message; false is received but
                // does nothing.
                chatLayout.getChatMessageListLayout().refreshToLatest();
            }

        });
        // Only events flagged as message changes reload the list; other event types on this
        // channel pass through.
        LiveDataBus.getInstance().<EaseEvent>getChannel("conversation_delete", EaseEvent.class).observe(getViewLifecycleOwner(), event -> {
            if(event == null) {
                return;
            }

            if (event.isMessageChange()) {
                chatLayout.getChatMessageListLayout().refreshMessages();
            }
        });
        // insertClearMsg in this class also posts to this channel after saving its marker.
        LiveDataBus.getInstance().<EaseEvent>getChannel("message_change", EaseEvent.class).observe(getViewLifecycleOwner(), event -> {
            if(event == null) {
                return;
            }

            if (event.isMessageChange()) {
                AppLog.debug("chatfragment, MESSAGE_CHANGE_CHANGE");
                chatLayout.getChatMessageListLayout().refreshToLatest();
            }

        });

        // A read-state change reloads the list in place, which redraws the read markers.
        LiveDataBus.getInstance().<EaseEvent>getChannel("conversation_read", EaseEvent.class).observe(getViewLifecycleOwner(), event -> {
            if(event == null) {
                return;
            }

            if (event.isMessageChange()) {
                AppLog.debug("chatfragment, CONVERSATION_READ");
                chatLayout.getChatMessageListLayout().refreshMessages();
            }
        });

        //联系人变化
        LiveDataBus.getInstance().<EaseEvent>getChannel("contact_add", EaseEvent.class).observe(getViewLifecycleOwner(), event -> {
            // Any non-null contact add or update reloads the list, so names and avatars in message
            // rows are redrawn.
            if(event == null) {
                return;
            }
            chatLayout.getChatMessageListLayout().refreshMessages();
        });
        LiveDataBus.getInstance().<EaseEvent>getChannel("contact_update", EaseEvent.class).observe(getViewLifecycleOwner(), event -> {
            if(event == null) {
                return;
            }
            chatLayout.getChatMessageListLayout().refreshMessages();
        });

        //联系人黑名单变化
        LiveDataBus.getInstance().<EaseEvent>getChannel("contact_change", EaseEvent.class).observe(getViewLifecycleOwner(), event -> {
            if(event == null) {
                return;
            }
            // Only contact-type events recompute the blacklist bar through setBlackTv.
            if (event.isContactChange()) {
               setBlackTv();
            }
        });

        // Result of removeUserFromBlackList; the cast requires the host activity to be a
        // BaseActivity, whose parseResource routes the response to these callbacks.
        blackViewModel.removeObservable().observe(this, response -> {
            ((BaseActivity) mContext).parseResource(response, new ResourceCallback<Boolean>() {
                @Override
                public void onFinish() {
                    // Closes the progress shown by onBankTvClicked whatever the outcome.
                    dismissProgress();
                }

                @Override
                public void onError(int error, String errorMsg) {
                    ToastUtils.showShort("Failed");
                }

                @Override
                public void onSuccess(Boolean data) {
                    // Posting contact_change re-enters the observer above, which calls setBlackTv
                    // and hides the bar.
                    LiveDataBus.getInstance()
                            .getMutableChannel("contact_change")
                            .postValue(EaseEvent.create("contact_change", EaseEvent.TYPE.CONTACT));

                }
            });

        });
    }

    /**
     * Builds the model request off the main thread: from messages of the last five minutes that
     * carry a token count, taken newest first until the running total reaches 800, it forms a
     * role-tagged list, appends the new text and an optional system prompt, then on the main
     * thread saves a local outgoing message holding the JSON and passes it to openAi.
     */
    private void loadLocalMsg(final String content) {
        // The progress stays up until openAi's callback or onError below dismisses it.
        showProgress();

        // A mutable counter the emitter lambda can update; it ends up holding the tokens
        // contributed by history only.
        AtomicInteger atomicInteger = new AtomicInteger(); // 缓存的tokens
        Observable.<EMMessage>create(emitter -> {
            // load local history msg
            List<OpenAiMessage> localMsg = new ArrayList<>();
            // look up messages of the last five minutes that carry cached tokens
            long timestamp = System.currentTimeMillis();
            // 5 * 60 * 1000 = 300000 ms, so the window is the five minutes before now.
            long fiveMinutesAgo = timestamp - (5 * 60 * 1000);
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId);
            if (conversation != null) {
                // At most 100 messages are searched, so older ones in a busy window are never
                // looked at.
                List<EMMessage> searchMsg = conversation.searchMsgFromDB(fiveMinutesAgo, timestamp, 100);
                if (searchMsg != null && searchMsg.size() > 0) {
                    // The loop runs from the last index down to 0, so the first messages added are
                    // the last in the result list.
                    for (int i = (searchMsg.size() - 1); i >= 0; i--) {
                        EMMessage msg = searchMsg.get(i);
                        EMTextMessageBody msgBody = (EMTextMessageBody) msg.getBody();
                        AppLog.debug("msg txtBody: " + msgBody);
                        // Messages without a stored token count (0 by default) are skipped; openAi
                        // stores counts on both the sent question and the reply.
                        int tokens = msg.getIntAttribute("message_tokens", 0);
                        AppLog.debug("msg tokens: " + tokens);
                        if (tokens != 0) {
                            OpenAiMessage oMsg = new OpenAiMessage();
                            oMsg.setContent(msgBody.getMessage());
                            // Own messages become the "user" role and everything else "assistant",
                            // which is how the model sees the history.
                            if (msg.direct() == EMMessage.Direct.SEND) {
                                oMsg.setRole("user");
                            } else {
                                oMsg.setRole("assistant");
                            }
                            // walking from the newest message back, so prepend to keep the time order
                            localMsg.add(0, oMsg);
                            atomicInteger.addAndGet(tokens);
                            AppLog.debug("msg json: " + JSON.toJSONString(localMsg));
                            AppLog.debug("msg json all tokens: " + atomicInteger);
                            // Example: counts 300, 400, 200 give totals 300, 700, 900; at 900 the
                            // third message is removed, the total drops back to 700 and the loop
                            // stops. A message bringing the total to exactly 800 is also removed.
                            if (atomicInteger.get() >= 800) {
                                localMsg.remove(oMsg);
                                atomicInteger.addAndGet(-tokens);
                                break;
                            }

                        }
                    }

                }

            }

            AppLog.debug("msg json requestPartTokens: " + atomicInteger);
            // The new text goes last, after the history, so the request reads in time order.
            OpenAiMessage user = new OpenAiMessage();
            user.setContent(content);
            user.setRole("user");
            localMsg.add(user);

            // add a system prompt
            if (!TextUtils.isEmpty(AppConfig.getInstance().getCommandLine())) {
                OpenAiMessage system = new OpenAiMessage();
                system.setContent(AppConfig.getInstance().getCommandLine());
                system.setRole("system");
                localMsg.add(0, system);
            }

            // A random id because this message is never sent through the IM server; it lives only
            // in the local store.
            String msgId = UUID.randomUUID().toString();
            // Created as a receive message and then given SEND direction, so it is shown and
            // stored as outgoing without any network send.
            EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
            message.addBody(new EMTextMessageBody(content));
            message.setMsgId(msgId);
            // INPROGRESS until openAi sets SUCCESS or FAIL on this same object.
            message.setStatus(EMMessage.Status.INPROGRESS);
            message.setDirection(EMMessage.Direct.SEND);
            message.setChatType(EMMessage.ChatType.Chat);
            message.setUnread(false);
            message.setFrom(EMClient.getInstance().getCurrentUser());
            message.setTo(conversationId);
            message.setAttribute("message_is_open_ai", true);
            // The full request is kept on the message so a resend through onResendClick can call
            // openAi with the same list.
            message.setAttribute("message_ext_data", JSON.toJSONString(localMsg));
            // openAi subtracts this from the prompt tokens so the history is not counted twice on
            // the new question.
            message.setAttribute("message_request_part_token", atomicInteger.get()); // 缓存过来的所有的tokens
            emitter.onNext(message);
            emitter.onComplete();

        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<EMMessage>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                    @Override
                    public void onNext(EMMessage emMessage) {
                        // 发送 分条数据显示
                        EMClient.getInstance().chatManager().saveMessage(emMessage);
                        // The view may be gone by the time the io work finishes; the message is
                        // still saved and sent to the model.
                        if (chatLayout != null) {
                            chatLayout.sendMessageFinish(emMessage);
                        }
                        // 发送给大模型
                        openAi(emMessage);
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        if (chatLayout != null) {
                            chatLayout.getChatInputMenu().getPrimaryMenu().getEditText().setText(content);
                        }
                        ToastUtils.showShort("Send Failed");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Sends the stored request; on a reply it stores this question's own token count and SUCCESS
     * on the sent message, then saves the answer as a new received message, otherwise it marks the
     * sent message FAIL.
     */
    private void openAi(final EMMessage emMessage) {

        // The field may be null here, so it is fetched again from the app provider before use.
        if (videoVM == null) {
            videoVM = App.instance().getAppViewModelProvider().get(VideoVM.class);
        }
        String openAiJson = emMessage.getStringAttribute("message_ext_data", "");
        AppLog.debug( "openAi json : " + openAiJson);
        // Defaults to 0 when the attribute is missing, so all prompt tokens are then counted for
        // this question.
        int partToken = emMessage.getIntAttribute("message_request_part_token", 0);
        videoVM.httpOpenAiIm(JSON.parseArray(openAiJson, OpenAiMessage.class), openAiMessageResponse -> {
            // Dismissed before the result is checked, so the progress closes on failure too.
            dismissProgress();
            // A null response or an empty choices list counts as failure; only the first choice is
            // used otherwise.
            if (openAiMessageResponse == null || openAiMessageResponse.getChoices() == null
                    || openAiMessageResponse.getChoices().size() <= 0) {
                // status fail
                emMessage.setStatus(EMMessage.Status.FAIL);
                EMClient.getInstance().chatManager().updateMessage(emMessage);
                if (chatLayout != null) {
                    chatLayout.onPresenterMessageError(emMessage,
                            -1, "Send Failed");
                }

                return;
            }

            // 返回数据的转换
            String str = openAiMessageResponse.getChoices().get(0).getMessage().getContent();
            // Surrounding whitespace is removed before the text is stored as the reply body.
            str = str.trim();
            AppLog.debug("httpOpenAiIm str : " + str);
            int prompt_tokens = openAiMessageResponse.getUsage().getPrompt_tokens();
            // Example: prompt tokens 950 with 700 taken from history gives 250, the tokens of the
            // new text plus any system prompt.
            int thisAllRequestPartTokens = prompt_tokens - partToken;
            // 保存prompt-tokens
            AppLog.debug("httpOpenAiIm this request Prompt tokens: " + thisAllRequestPartTokens);
            // This is the message_tokens value that loadLocalMsg adds up when it builds the next
            // request.
            emMessage.setAttribute("message_tokens", thisAllRequestPartTokens);
            emMessage.setStatus(EMMessage.Status.SUCCESS);
            EMClient.getInstance().chatManager().updateMessage(emMessage);
            // The answer is built locally with a fresh UUID, RECEIVE direction and SUCCESS, so it
            // appears as an incoming row without any server message.
            EMMessage emMessage1 = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
            emMessage1.addBody(new EMTextMessageBody(str));
            emMessage1.setMsgId(UUID.randomUUID().toString());
            emMessage1.setStatus(EMMessage.Status.SUCCESS);
            emMessage1.setDirection(EMMessage.Direct.RECEIVE);
            emMessage1.setChatType(EMMessage.ChatType.Chat);
            emMessage1.setUnread(false);
            emMessage1.setTo(EMClient.getInstance().getCurrentUser());
            // The sender is the fixed name "openai" and the completion tokens are stored, so this
            // reply can join later history.
            emMessage1.setFrom("openai");
            emMessage1.setAttribute("message_is_open_ai", true);
            emMessage1.setAttribute("message_tokens", openAiMessageResponse.getUsage().getCompletion_tokens());
            EMClient.getInstance().chatManager().saveMessage(emMessage1);
            if (chatLayout != null) {
                chatLayout.sendMessageFinish(emMessage1);
            }

        });
    }

    /**
     * Drafts are kept per conversationId in the chat model; initData shows it as smiley text in
     * the input.
     */
    private String getUnSendMsg() {
        return ChatManager.getInstance().getChatModel().getDraft(conversationId);
    }

    /**
     * Called from onStop only, with whatever the input holds at that time, including an empty
     * text.
     */
    private void saveUnSendMsg(String content) {
        ChatManager.getInstance().getChatModel().saveDraft(conversationId, content);
    }

    /**
     * Registers this fragment for recall results so recallSuccess and recallFail can close the
     * recall dialog.
     */
    @Override
    public void initListener() {
        super.initListener();
        chatLayout.setOnRecallMessageResultListener(this);
    }

    /**
     * Publishes this instance for the static handler, wires the call-state observers, sets up the
     * model or SMS input, and hooks the ad observer. For SMS it issues two requests: the user's
     * numbers, and a pre-call auth unless mPreCallMap already holds one for this conversation.
     */
    @Override
    public void initView() {
        super.initView();
        mChatFragment = new SoftReference<>(this);
        clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);

        screenShotListenManager = ScreenShotListenManager.getInstance(mContext);

        // Any non-null call info is passed on as true to onPressToSpeakBtnTouch, and null as
        // false.
        inCallVM.getCallInfo().observe(this, callInfoVO -> onPressToSpeakBtnTouch(null != callInfoVO));
        // Drives the SMS send: OUTGOING only logs, state 8 clears the posted value and cancels the
        // timeout, and CONNECT cancels the timeout, marks the message and posts the SMS.
        inCallVM.getSmsCallInfo().observe(this, smsCallVO -> {

            if (smsCallVO == null || smsCallVO.getCallState() == null) {
                return;
            }

            if (smsCallVO.getCallState() == CallState.OUTGOING) {
                AppLog.debug("send sms, CALL_OUTGOING");

            } else if (smsCallVO.getCallState() == 8) { // 呼叫完成
                AppLog.debug("send sms, CALL_END");

                // Posting null resets the shared value; that later null delivery is dropped by the
                // check at the top.
                inCallVM.getSmsCallInfo().postValue(null);
                if (mHandler != null && mHandler.get() != null
                        && mHandler.get().hasMessages(CALL_AUTH_MSG_WHAT)) {
                    // Without this removal the pending timeout could still end the call and mark
                    // the message failed.
                    mHandler.get().removeMessages(CALL_AUTH_MSG_WHAT);

                }

            } else if (smsCallVO.getCallState() == CallState.CONNECT) { // 呼叫接通
                AppLog.debug("send sms, CALL_CONNECT");
                // the call is connected, cancel the timeout
                if (mHandler != null && mHandler.get() != null
                        && mHandler.get().hasMessages(CALL_AUTH_MSG_WHAT)) {
                    mHandler.get().removeMessages(CALL_AUTH_MSG_WHAT);

                }

                // The id travelled in the SmsCallVO posted by callAuth; a deleted message only
                // resets isSending.
                EMMessage emMessage = EMClient.getInstance().chatManager().getMessage(smsCallVO.getMsgId());
                if (emMessage == null) {
                    isSending = false;
                    return;
                }
                // With both this flag and a call id stored, a later resend skips call auth and
                // goes straight to sendSms.
                emMessage.setAttribute("em_sms_is_koufei", "Y");
                EMClient.getInstance().chatManager().updateMessage(emMessage);
                sendSms(emMessage);

            }

        });

        // Returns early for model, SMS and mctk conversations, so only ordinary chats report
        // screenshots.
        startScreenShotListen();


        // Model chats get a text-only input, and loadLocalMsg handles their send.
        if (chatType == EaseCommonUtils.CHAT_TYPE_OPEN_AI) {
            chatLayout.getChatInputMenu().getPrimaryMenu()
                    .setMenuShowType(EaseInputMenuStyle.ONLY_TEXT);

        }

        if (chatType == EaseCommonUtils.CHAT_TYPE_SMS) {
            // 只显示文字
            IChatPrimaryMenu primaryMenu = chatLayout.getChatInputMenu().getPrimaryMenu();
            primaryMenu.setMenuShowType(EaseInputMenuStyle.ONLY_TEXT);
            // The progress stays until fetchMyPhoneNumbers ends, whether it succeeds or fails.
            showProgress();
            ApiHelper.fetchMyPhoneNumbers(new ResultCallback() {
                @Override
                public void onFailure2(ApiResultException apiException) {
                    super.onFailure2(apiException);
                    dismissProgress();
                    primaryMenu.setSmsIconRes(-1);
                    primaryMenu.setSmsOnClickListener(null);

                }

                @Override
                public void onSuccess(String body) {
                    super.onSuccess(body);
                    // The numbers are read from AppConfig inside setOptionPickerData rather than
                    // taken from the response body.
                    setOptionPickerData(primaryMenu);
                    dismissProgress();

                }

            });


            // use the cached pre-call auth result if there is one
            if (mPreCallMap.get(conversationId) == null) {
                // TreeMap hands over the parameters sorted by key.
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("accountId", AppConfig.getInstance().getAccountId());
                // Prefixes a fixed string to the number with "+" removed; for example "+123"
                // becomes "+109901123".
                params.put("mobileNo", "+109901" + conversationId.replace("+", ""));

                PostRequest postRequest = ApiHelper.newRequestBuilder()
                        .setUrl(ApiUrls.getPreCallAuthUrl())
                        .setSecurityParams(params);
                postRequest.enqueue(new ObjectHttpCallback<PreCallAuthVO>(PreCallAuthVO.class) {
                    @Override
                    public void onFailure2(ApiResultException apiException) {
                        // Only this error code shows the not-supported notice and disables send;
                        // any other failure leaves the input as it was.
                        if (TextUtils.equals("92004", apiException.getErrorCode())) {
                            if (chatLayout != null && chatLayout.getChatInputMenu() != null) {
                                chatLayout.getChatInputMenu().getPrimaryMenu().getNotSupportTv()
                                        .setVisibility(View.VISIBLE);
                                chatLayout.getChatInputMenu().getPrimaryMenu().getSendBtn()
                                        .setEnabled(false);
                            }

                        }

                    }

                    @SuppressLint("WrongConstant")
                    @Override
                    public void onBodyParsed(PreCallAuthVO callAuthVO) {

                        // Only successful results are cached, so a failed auth is requested again
                        // the next time the chat opens.
                        mPreCallMap.put(conversationId, callAuthVO);

                        setConversationExtFrom(callAuthVO);
                    }

                });
            } else {
                // The cached result is used without a request, still once per initView.
                setConversationExtFrom(mPreCallMap.get(conversationId));
            }

        }

        // The observer drives the ad layout and is removed again in onDestroyView.
        mEaseMessageAdapter = chatLayout.getChatMessageListLayout().getMessageAdapter();
        if (mEaseMessageAdapter != null) {
            mEaseMessageAdapter.registerAdapterDataObserver(mAdapterDataObserver);
        }

        // Sets the bar from the stored contact state when the view is first built.
        setBlackTv();
    }

    /**
     * A contact value of 1 shows the bar; this is the same value onBankTvClicked requires before
     * calling removeUserFromBlackList.
     */
    private void setBlackTv() {
        if(chatLayout == null) {
            return;
        }
        EaseUser easeUser = ChatManager.getInstance().getUser(conversationId);
        if(easeUser != null) {
            chatLayout.setBlackTv(easeUser.getContact() == 1);
        }
    }

    /**
     * Starts the removal only for a contact with value 1; progress closes in the removeObservable
     * onFinish set in initData.
     */
    @Override
    public void onBankTvClicked() {
        EaseUser easeUser = ChatManager.getInstance().getUser(conversationId);
        if (easeUser != null && easeUser.getContact() == 1) {
            showProgress();
            blackViewModel.removeUserFromBlackList(conversationId);
        }
    }

    /**
     * Public read of isSending, for code outside this fragment to check whether an SMS is still in
     * flight.
     */
    public boolean isSending() {
        return isSending;
    }

    /**
     * First step of sending an SMS: derives the segment count, posts an OUTGOING SmsCallVO,
     * requests call auth, then on success dials a PSTN call and starts the 10-second timeout. The
     * SMS itself goes out later from the CONNECT branch in initView.
     */
    private void callAuth(EMMessage message) {
        isSending = true;
        //拼号
        String text = ((EMTextMessageBody) message.getBody()).getMessage();
        // Example: a 140-character ASCII text gives "02"; the two-digit count becomes part of the
        // dialled number.
        String smsCountStr = getSmsCount(text);

        // Fixed prefix, then the two-digit count, then the target with "+" removed; for example
        // "02" and "+4477" give "+1099024477".
        String atMobileNo = "+1099" + smsCountStr + message.getTo().replace("+", "");

        SmsCallVO smsCallVO =
                new SmsCallVO(atMobileNo, CallState.OUTGOING, message.getMsgId());
        // Carries the message id so the CONNECT branch can find and mark the message.
        inCallVM.getSmsCallInfo().postValue(smsCallVO);

        TreeMap<String, Object> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("isRecord", "N");
        params.put("mobileNo", atMobileNo);
        params.put("isAnonymous", "N");

        AppLog.debug("map: " + params);

        PostRequest postRequest = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getCallAuthUrl())
                .setSecurityParams(params);
        postRequest.enqueue(new ObjectHttpCallback<CallAuthVO>(CallAuthVO.class) {
            @Override
            public void onFailure2(ApiResultException apiException) {
                // An auth error clears isSending and shows the exception message on the failed
                // row.
                isSending = false;
                EMMessage message2 = EMClient.getInstance().chatManager().getMessage(message.getMsgId());
                if (message2 != null) {
                    message2.setStatus(EMMessage.Status.FAIL);
                    EMClient.getInstance().chatManager().updateMessage(message2);

                    if (chatLayout != null) {
                        chatLayout.onPresenterMessageError(message, -1,
                                apiException.getMessage());
                    }

                }

            }

            @SuppressLint("WrongConstant")
            @Override
            public void onBodyParsed(CallAuthVO callAuthVO) {
                AppLog.debug("call auth mHandler.get(): " + mHandler.get());
                // The call is dialled only with dial info and a live handler; otherwise the else
                // branch fails the message, since no timeout could be started.
                if (callAuthVO != null && callAuthVO.getDialPstnInfo() != null
                        && mHandler.get() != null) {

                    // 发送呼叫请求
                    String accountId = AppConfig.getInstance().getAccountId();

                    DialInfoBean dialPstnInfo = callAuthVO.getDialPstnInfo();
                    // Uses mCurrentMyPhoneVo without a null check; onResendClick returns before
                    // callAuth when it is null.
                    dialPstnInfo.setDisplay("+090TK" + mCurrentMyPhoneVo.getNumber()
                            .replace("+", ""));

                    FYOptionData opts = new FYOptionData();
                    // Minutes are turned into seconds; for example a limit of 2 gives 120.
                    opts.maxDuration = dialPstnInfo.getMaxCallMinute() * 60;
                    opts.isRecord = dialPstnInfo.isRecord();
                    opts.data = dialPstnInfo.getData();
                    // The codec name is compared without regard to case, so "OPUS" also selects
                    // opus.
                    boolean isOpus =
                            "opus".equalsIgnoreCase(dialPstnInfo.getCodec());
                    CallManager.getInstance().createRtcEngine(mContext)
                            .dialPstn(dialPstnInfo.getCallee(), accountId,
                                    dialPstnInfo.getDisplay(),
                                    "SMS",opts, isOpus);
                    // start timer
                    Message callAuthMsg = Message.obtain();
                    // Sent 10 * 1000 = 10000 ms later; if CONNECT or state 8 does not remove it
                    // first, the handler ends the call and marks the message failed.
                    callAuthMsg.what = CALL_AUTH_MSG_WHAT;
                    Bundle bundle = new Bundle();
                    bundle.putString("msgId", message.getMsgId());
                    callAuthMsg.setData(bundle);
                    mHandler.get().sendMessageDelayed(callAuthMsg,
                            1000 * 10);

                    // 保存 AppCallId
                    AppLog.debug( "call auth AppCallId: " +
                            dialPstnInfo.getAppCallId());
                    // The call id stored here is what sendSms sends as appcallid and what
                    // onResendClick checks before skipping auth.
                    EMMessage message1 =
                            EMClient.getInstance().chatManager().getMessage(message.getMsgId());
                    message1.setAttribute("em_sms_call_id",
                            dialPstnInfo.getAppCallId());
                    EMClient.getInstance().chatManager().updateMessage(message1);


                } else {
                    isSending = false;
                    EMMessage message2 = EMClient.getInstance().chatManager().getMessage(message.getMsgId());
                    if (message2 != null) {
                        message2.setStatus(EMMessage.Status.FAIL);
                        EMClient.getInstance().chatManager().updateMessage(message2);
                        if (chatLayout != null) {
                            chatLayout.onPresenterMessageError(message, -1, "Send Failed");
                        }

                    }

                }

            }

        });

    }

    /**
     * Posts the SMS to app_to_sms.php on the number domain. With a sid in the reply, the pending
     * row is replaced by a copy whose id is the sid; without one, the pending row is simply marked
     * SUCCESS.
     */
    private void sendSms(EMMessage message) {
        String text = ((EMTextMessageBody) message.getBody()).getMessage();
        // The sending number stored on the message by onSendTextMessage; empty if it was never
        // set.
        String fromNumber = message.getStringAttribute(EaseIM.MSG_TO_OR_FROM_NUMBER, "");
        TreeMap<String, Object> params = new TreeMap<>();
        params.put("From", fromNumber);
        params.put("To", message.getTo());
        params.put("Body", text);
        params.put("Type", "SMS");
        params.put("appcallid", message.getStringAttribute("em_sms_call_id", ""));

        // A fresh nonce and the current time in whole seconds go with each request.
        params.put("nonce", UUID.randomUUID().toString());
        params.put("time", System.currentTimeMillis() / 1000 + "");

        // The sign is md5Lower of the account id followed directly by the sending number.
        String sign = AppConfig.getInstance().getAccountId() + fromNumber;

        params.put("sign",
                AppUtils.md5Lower(sign));
        AppLog.debug("map------->>> " + params);

        // Uses setParams, unlike the auth requests, which use setSecurityParams.
        PostRequest postRequest = ApiHelper.newRequestBuilder()
                .setUrl(AppConfig.getInstance().getNumberDomain() + "/app_to_sms.php")
                .setParams(params);
        postRequest.enqueue(new ObjectHttpCallback<SendSmsVO>(SendSmsVO.class) {
            @Override
            public void onFailure2(ApiResultException apiException) {
                EMMessage message2 = EMClient.getInstance().chatManager().getMessage(message.getMsgId());
                if (message2 != null) {
                    message2.setStatus(EMMessage.Status.FAIL);
                    EMClient.getInstance().chatManager().updateMessage(message2);
                    if (chatLayout != null) {
                        chatLayout.onPresenterMessageError(message, -1, "Send Failed");
                    }

                }

            }

            @Override
            public void onRequestEnd() {
                isSending = false;
            }

            @SuppressLint("WrongConstant")
            @Override
            public void onBodyParsed(SendSmsVO sendSmsVO) {
                EMMessage message2 = EMClient.getInstance().chatManager().getMessage(message.getMsgId());
                // If the message was deleted meanwhile, the reply is ignored.
                if (message2 == null) {
                    return;
                }

                // With no sid the original row keeps its own id and just becomes SUCCESS.
                if (sendSmsVO == null || TextUtils.isEmpty(sendSmsVO.getSid())) {
                    message2.setStatus(EMMessage.Status.SUCCESS);
                    EMClient.getInstance().chatManager().saveMessage(message2);
                    if (chatLayout != null) {
                        chatLayout.sendMessageFinish(message2);
                    }

                } else {
                    // The replacement copies body, time, target and number attribute, and sets the
                    // SMS flag so the menu rules still apply.
                    EMMessage emMessage =
                            EMMessage.createReceiveMessage(EMMessage.Type.TXT);
                    emMessage.addBody(message2.getBody());
                    emMessage.setMsgId(sendSmsVO.getSid());
                    emMessage.setStatus(EMMessage.Status.SUCCESS);
                    emMessage.setDirection(EMMessage.Direct.SEND);
                    emMessage.setFrom( EMClient.getInstance().getCurrentUser());
                    emMessage.setAttribute("em_sms_type", true);
                    emMessage.setAttribute(EaseIM.MSG_TO_OR_FROM_NUMBER,
                            message2.getStringAttribute(EaseIM.MSG_TO_OR_FROM_NUMBER, ""));
                    // The original send time is kept so the row stays in the same place in the
                    // list.
                    emMessage.setMsgTime(message2.getMsgTime());
                    emMessage.setTo(message2.getTo());
                    EMClient.getInstance().chatManager().saveMessage(emMessage);

                    EMConversation conversation = EMClient.getInstance().chatManager().getConversation(
                            conversationId);
                    // Removing the old row leaves only the sid-keyed copy in the conversation.
                    conversation.removeMessage(message2.getMsgId());

                    if (chatLayout != null) {
                        chatLayout.sendMessageFinish(emMessage);
                    }

                }

            }

        });
    }

    /**
     * Tapping one's own avatar does nothing, and so does a user unknown to ChatManager.
     */
    @Override
    public void onUserAvatarClick(String username) {
        if (TextUtils.equals(username, ChatManager.getInstance().getCurrentUsername())) {
            return;
        }

        EaseUser easeUser = ChatManager.getInstance().getUser(username);
        if (easeUser != null) {
            ContactDetailActivity.actionStart(mContext, easeUser);
        }

    }

    @Override
    public void onUserAvatarLongClick(String username) {

    }


    /**
     * Returns false, so bubble clicks are not consumed here.
     */
    @Override
    public boolean onBubbleClick(EMMessage message) {
        return false;
    }

    @Override
    public boolean onBubbleLongClick(View v, EMMessage message) {
        return false;
    }

    /** An SMS goes out from the chosen second number as a resend does; a question goes to the model. */
    @Override
    public boolean onSendTextMessage(String content) {
        // Model text goes through loadLocalMsg; the method returns true only for the SMS and model
        // chat types.
        if (chatType == EaseCommonUtils.CHAT_TYPE_OPEN_AI) {
            loadLocalMsg(content);
        } else if (chatType == EaseCommonUtils.CHAT_TYPE_SMS) {
            EMMessage message = EMMessage.createTxtSendMessage(content, conversationId);
            // This flag routes the message through the SMS branch of onResendClick and the SMS
            // rules in onPreMenu.
            message.setAttribute("em_sms_type", true);
            if (mCurrentMyPhoneVo == null) {
                // no second number to send from: the SMS stays as a failed row
                message.setStatus(EMMessage.Status.FAIL);
                EMClient.getInstance().chatManager().saveMessage(message);
                chatLayout.sendMessageFinish(message);
                return true;
            }
            // Stored on the message so sendSms sends it as From and setOptionPickerData can pick
            // it again later.
            message.setAttribute(EaseIM.MSG_TO_OR_FROM_NUMBER, mCurrentMyPhoneVo.getNumber());
            // A first send takes the same path as a resend, so both start from the same state
            // checks.
            onResendClick(message);
        }
        return chatType == EaseCommonUtils.CHAT_TYPE_SMS || chatType == EaseCommonUtils.CHAT_TYPE_OPEN_AI;
    }

    /**
     * Three routes: SMS rows go through charging or auth, model rows replay their stored request,
     * and anything else uses the base resend.
     */
    @Override
    public void onResendClick(final EMMessage message) {
        if (message.getBooleanAttribute("em_sms_type", false)) {
            // an SMS is resent directly once charged, otherwise the call auth is run again
            message.setStatus(EMMessage.Status.INPROGRESS);
            EMClient.getInstance().chatManager().saveMessage(message);
            if (chatLayout != null) {
                chatLayout.sendMessageFinish(message);
            }
            // Example: auth and connect succeeded but the SMS post failed; the row has both the
            // call id and "Y", so sendSms is called directly without a new call.
            if (!TextUtils.isEmpty(message.getStringAttribute("em_sms_call_id", ""))
                    && TextUtils.equals("Y", message.getStringAttribute("em_sms_is_koufei", ""))) {

                sendSms(message);

            } else {
                // While a call is active a new SMS call cannot start, so the row is failed with a
                // notice.
                if (inCallVM.getCallInfo().getValue() != null) {
                    ToastUtils.showResId(R.string.incall_not_sms);
                    markSmsFailed(message);
                    return;
                }
                // With no sending number chosen the row is failed without a request.
                if (mCurrentMyPhoneVo == null) {
                    markSmsFailed(message);
                    return;
                }

                callAuth(message);
            }



        } else if (message.getBooleanAttribute("message_is_open_ai", false)) {
            // Shows progress because openAi dismisses it in its callback.
            showProgress();
            openAi(message);
        } else {
            // Ordinary messages go back to the base chat layout's resend.
            chatLayout.resendMessage(message);
        }
    }

    /**
     * Fails an SMS row in the store and in the list with a fixed error text.
     */
    private void markSmsFailed(EMMessage message) {
        message.setStatus(EMMessage.Status.FAIL);
        EMClient.getInstance().chatManager().updateMessage(message);
        if (chatLayout != null) {
            chatLayout.onPresenterMessageError(message, -1, "Send Failed");
        }
    }

    /**
     * Sets menu item visibility in steps, and later steps can only hide more. Recall hides after 5
     * minutes (300000 ms); forward, reply, edit and select start hidden and only non-VoiceCall
     * text brings them back; then burn-after-reading, VoiceCall, linked images, SMS and model
     * messages each hide more.
     */
    @Override
    public void onPreMenu(EasePopupWindowHelper helper, EMMessage msg) {
        // Example: a message sent 6 minutes ago is past 300000 ms, so recall is hidden.
        if (System.currentTimeMillis() - msg.getMsgTime() > 300000) {
            helper.findItemVisible(R.id.action_chat_recall, false);
        }
        EMMessage.Type msgType = msg.getType();
        helper.findItemVisible(R.id.action_chat_forward, false);
        helper.findItemVisible(R.id.action_chat_reply, false);
        helper.findItemVisible(R.id.action_chat_edit, false);
        helper.findItemVisible(R.id.action_chat_select, false);
        // Types other than text and image keep forward, reply, edit and select hidden.
        switch (msgType){
            case TXT:
                if (!TextUtils.equals(msg.getStringAttribute("msgType", ""),
                        "VoiceCall")) {
                    helper.findItemVisible(R.id.action_chat_forward, true);
                    helper.findItemVisible(R.id.action_chat_reply, true);
                    helper.findItemVisible(R.id.action_chat_select, true);
                    // Edit needs an own message no older than 6 * 60 * 60 * 1000 = 21600000 ms
                    // that was not forwarded; sent 2 hours ago shows it, 7 hours hides it.
                    if (msg.direct() == EMMessage.Direct.SEND && (System.currentTimeMillis()
                            - msg.getMsgTime()) <= (6 * 60 * 60 * 1000)
                            && !msg.getBooleanAttribute("message_is_forward", false)) {
                        helper.findItemVisible(R.id.action_chat_edit, true);
                    }
                }
                break;
            // Repeats hides already done above, so images keep only the items not touched here.
            case IMAGE:
                helper.findItemVisible(R.id.action_chat_forward, false);
                helper.findItemVisible(R.id.action_chat_select, false);
                break;
        }

        // The "fire" attribute marks burn-after-reading messages.
        if (msg.getBooleanAttribute("fire", false)) {
            //阅后即焚的消息，不支持转发
            helper.findItemVisible(R.id.action_chat_forward, false);
            helper.findItemVisible(R.id.action_chat_select, false);
        }
        //语音通讯不支持复制，转发
        if (TextUtils.equals(msg.getStringAttribute("msgType", ""),
                "VoiceCall")) {
            helper.findItemVisible(R.id.action_chat_copy, false);
            helper.findItemVisible(R.id.action_chat_forward, false);
            helper.findItemVisible(R.id.action_chat_select, false);
        }

        // 外链消息不支持编辑，复制
        if (msg.getBooleanAttribute("em_is_http_img",
                false)) {
            helper.findItemVisible(R.id.action_chat_edit, false);
            helper.findItemVisible(R.id.action_chat_copy, false);
        }

        // SMS rows never get forward, reply, edit or recall; linked image, video or audio rows
        // also lose copy and select.
        if (msg.getBooleanAttribute("em_sms_type",
                false)) {
            helper.findItemVisible(R.id.action_chat_forward, false);
            helper.findItemVisible(R.id.action_chat_reply, false);
            helper.findItemVisible(R.id.action_chat_edit, false);
            helper.findItemVisible(R.id.action_chat_recall, false);

            if (msg.getBooleanAttribute("em_is_http_img",
                    false) || msg.getBooleanAttribute("em_attr_is_http_video",
                    false) || msg.getBooleanAttribute("em_is_http_audio",
                    false)) {
                helper.findItemVisible(R.id.action_chat_copy, false);
                helper.findItemVisible(R.id.action_chat_select, false);
            }

        }

        // Model rows cannot be forwarded, replied to, edited or recalled, since they exist only
        // locally.
        if (msg.getBooleanAttribute("message_is_open_ai", false)) {
            helper.findItemVisible(R.id.action_chat_forward, false);
            helper.findItemVisible(R.id.action_chat_reply, false);
            helper.findItemVisible(R.id.action_chat_edit, false);
            helper.findItemVisible(R.id.action_chat_recall, false);
        }

    }

    /**
     * Returns true for the items handled here and false for others, leaving them to the caller.
     */
    @Override
    public boolean onMenuItemClick(MenuItemBean item, EMMessage message) {
        int itemId = item.getItemId();
        //add your logic
        if (itemId == R.id.action_chat_forward) {
            ForwardMessageActivity.actionStart(mContext, message.getMsgId(), conversationId);
            return true;
        } else if (itemId == R.id.action_chat_delete) {
            showDeleteDialog(message);
            return true;
        } else if (itemId == R.id.action_chat_recall){
            // The dialog is kept in the field that recallSuccess and recallFail dismiss.
            showProgressBar(R.string.retracting_message);
            chatLayout.recallMessage(message);
            return true;
        } else if (itemId == R.id.action_chat_edit || itemId == R.id.action_chat_reply) {
            Bundle bundle = new Bundle();
            // Type "0" opens edit and "2" opens reply; the dialog answers through edit or reply
            // below.
            bundle.putString("type", itemId == R.id.action_chat_edit ?
                    "0" : "2");
            bundle.putString("msg_id", message.getMsgId());
            hideKeyboard();
            // show may return null, in which case no listener is set.
            EditMsgDialogFragment dialog = EditMsgDialogFragment.show(getChildFragmentManager(), bundle);
            if (null != dialog) {
                dialog.setEditMsgDialogListener(this);
            }
            return true;
        } else if(itemId == R.id.action_chat_copy){
            // Copies the decoded text of the message, not its raw body.
            clipboard.setPrimaryClip(ClipData.newPlainText(null,
                    EaseCommonUtils.decodeMsg(getContext(), message)));
            EMLog.i(TAG, "copy success");
            Toast.makeText(getContext(), R.string.copied_successfully, Toast.LENGTH_SHORT).show();
            return true;
        } else if (itemId == R.id.action_chat_select) {
            Intent intent = new Intent(mContext, TextActivity.class);
            intent.putExtra("data", EaseCommonUtils.decodeMsg(mContext, message));
            startActivity(intent);
            return true;
        }

        // Unhandled item ids return false.
        return false;
    }


    /**
     * Typing and chat-error events are only passed on to infoListener.
     */
    @Override
    public void onOtherTyping(String action) {
        if (null != infoListener) {
            infoListener.onOtherTyping(action);
        }
    }

    @Override
    public void onChatError(int code, String errorMsg) {
        if (null != infoListener) {
            infoListener.onChatError(code, errorMsg);
        }
    }

    /**
     * Only calls the base method; the InCallVM observer in initView also calls it.
     */
    @Override
    public void onPressToSpeakBtnTouch(boolean onRecordTouch) {
        super.onPressToSpeakBtnTouch(onRecordTouch);
    }

    /**
     * A keyboard image with a remote uri is sent as a linked image with an optional caption;
     * without one, the content uri is copied to a local file and sent as a normal image. Model
     * chats reject both.
     */
    @Override
    public void onGboardImgSelect(Uri contentOri, Uri uriStr, String mDesc) {
        // 不支持外键图片
        if (chatType == EaseCommonUtils.CHAT_TYPE_OPEN_AI) {
            ToastUtils.showResId(R.string.not_support);
            return;
        }

        // The remote uri takes priority when both uris are given.
        if (uriStr != null) {
            Log.d("tt", "description: " + mDesc);

            // use the quoted part of the description as the image text
            String txt = null;
            // Example: a description of the form word "hi" word splits into 3 parts and "hi"
            // becomes the caption; any other part count, or braces inside the quotes, gives no
            // caption.
            String[] split = mDesc.split("\"");
            if (split.length == 3 && !split[1].contains("}") && !split[1].contains("{")) {
                txt = split[1];

            }

            chatLayout.sendHttpImageMessage(uriStr.toString(), txt);
        } else if(contentOri != null){
            // The content is copied to a local path because the image message needs a file path.
            String imgPath = FileUtil.copyUriToLocalPath(mContext, contentOri);
            chatLayout.sendImageMessage(imgPath);
        }

    }

    /**
     * Enables send only for non-empty text in SMS and model chats, shows the SMS segment count and
     * cost, and opens the member picker on "@" in group chats.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Other chat types leave the send button to the base fragment.
        if (chatType == EaseCommonUtils.CHAT_TYPE_SMS
                || chatType == EaseCommonUtils.CHAT_TYPE_OPEN_AI) {
            //判断是否有内容，有按钮是蓝色，没有灰色
            chatLayout.getChatInputMenu().getPrimaryMenu().getSendBtn()
                    .setEnabled(!TextUtils.isEmpty(s));

        }

        // Only SMS chats show the segment and cost line.
        if(chatType == EaseCommonUtils.CHAT_TYPE_SMS) {
            if (!TextUtils.isEmpty(s.toString())) {
                // Example: 200 ASCII characters give "02", so the text starts as "02SEG"; with a
                // fee rate of 0.05 it goes on with "  0.10" and the unit.
                String smsCountStr = getSmsCount(s.toString());
                StringBuilder countStr =
                        new StringBuilder(smsCountStr + "SEG");
                PreCallAuthVO authVO = mPreCallMap.get(conversationId);
                if (authVO != null) {
                    BigDecimal b1 = new BigDecimal(smsCountStr);
                    BigDecimal b2 = new BigDecimal(authVO.getFeeRate());
                    // CEILING rounding to two places rounds any cost up, so 0.105 becomes 0.11.
                    BigDecimal multiply =
                            b1.multiply(b2).setScale(2, RoundingMode.CEILING);
                    countStr.append("  ").append(multiply.toString()).append(authVO.getUnit());
                }
                chatLayout.getChatInputMenu().getPrimaryMenu().setMsgCountText(countStr.toString());

            } else {
                chatLayout.getChatInputMenu().getPrimaryMenu().setMsgCountText("");

            }

        }

        // Only group chats go on to the "@" check.
        if (!chatLayout.getChatMessageListLayout().isGroupChat()) {
            return;
        }
        // typing "@" in a group chat opens the member picker
        if (count == 1 && "@".equals(String.valueOf(s.charAt(start)))) {
            // A second "@" within 1000 ms of the last launch does not open the picker again.
            if (System.currentTimeMillis() - time > 1000) {
                time = System.currentTimeMillis();
                PickAtUserActivity.actionStartForResult(this, conversationId, REQUEST_CODE_SELECT_AT_USER);
            }
        }
    }

    /**
     * Picks the sending number and builds the picker. Only non-local numbers count; the default is
     * chosen, or else the first non-local one, and the number used by the conversation's last
     * message wins over both. With no usable numbers the icon and click are cleared.
     */
    private void setOptionPickerData(IChatPrimaryMenu primaryMenu) {
        List<MyPhoneNumberVO> numbers = AppConfig.getInstance().getMyPhoneNumbers();

        // A list holding only one local number is treated like an empty list.
        if (numbers != null && numbers.size() != 0
                && !(numbers.size() == 1 && numbers.get(0).isLocal())) {
            List<String> dis = new ArrayList<>();
            for (MyPhoneNumberVO numberVO : numbers) {
                if (numberVO.isLocal()) {
                    continue;
                }

                dis.add(numberVO.getNumber());

                // If several numbers are marked default, the last one in the list is kept.
                if (numberVO.isDefault()) {
                    mCurrentMyPhoneVo = numberVO;

                }

            }

            // Example: two local numbers pass the first test but leave dis empty, so the icon is
            // cleared here.
            if (dis.isEmpty()) {
                primaryMenu.setSmsIconRes(-1);
                primaryMenu.setSmsOnClickListener(null);
                return;
            }

            // Runs only when no default was found among the non-local numbers.
            if (mCurrentMyPhoneVo == null) {
                for (MyPhoneNumberVO numberVO : numbers) {
                    if (numberVO.isLocal()) {
                        continue;
                    }
                    mCurrentMyPhoneVo = numberVO;
                    break;
                }

            }

            // The third argument true creates the conversation if it is missing, so conversation
            // is used without a null check.
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId,
                    EMConversation.EMConversationType.Chat, true);
            EMMessage lastMessage = conversation.getLastMessage();
            if (lastMessage != null) {
                String smsNum = lastMessage.getStringAttribute(EaseIM.MSG_TO_OR_FROM_NUMBER, "");
                // The last message's number wins only if it is still one of the user's own
                // numbers.
                if (AppConfig.getInstance().findMyPhoneNumber(smsNum) != null) {
                    mCurrentMyPhoneVo = AppConfig.getInstance().findMyPhoneNumber(smsNum);
                }
            }
            // The icon is chosen by the index of the selected number.
            primaryMenu.setSmsIconRes(mCurrentMyPhoneVo.getIndex());


            // A new picker is built each time numbers load, replacing the previous one.
            mOptionPicker = new OptionPicker(mContext);
            mOptionPicker.setBackgroundColor(mContext.getColor( R.color.color_f2f2f2));
            mOptionPicker.setData(dis);
            mOptionPicker.setDefaultValue(mCurrentMyPhoneVo.getNumber());

            // The picked index refers to dis, and the number is then matched back to its object in
            // numbers.
            mOptionPicker.setOnOptionPickedListener((index, item) -> {
                String number = dis.get(index);

                for (MyPhoneNumberVO numberVO : numbers) {
                    if (TextUtils.equals(number, numberVO.getNumber())) {
                        mCurrentMyPhoneVo = numberVO;
                        break;
                    }

                }

                primaryMenu.setSmsIconRes(mCurrentMyPhoneVo.getIndex());
            });

            // The icon click opens the picker built above.
            primaryMenu.setSmsOnClickListener(v -> mOptionPicker.show());
        } else {
            primaryMenu.setSmsIconRes(-1);
            primaryMenu.setSmsOnClickListener(null);
        }
    }

    /**
     * Marks the conversation as SMS and records its country once, also showing it as the activity
     * title. It is skipped for an empty country name, for SMS_USCA, or when the conversation
     * already has an ext-from value.
     */
    private void setConversationExtFrom(PreCallAuthVO authVO) {
        if (authVO == null || TextUtils.isEmpty(authVO.getCountryName())) {
            return;
        }
        // This country name never marks the conversation or changes the title.
        if (TextUtils.equals("SMS_USCA", authVO.getCountryName())) {
            return;
        }

        AppLog.debug("setConversationExtFrom: " + authVO.getCountryName());
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId,
                EMConversation.EMConversationType.Chat, true);
        String conversationExtFrom = EaseUserUtils.getConversationExtFrom(conversation);
        AppLog.debug("setConversationExtFrom ConversationExtFrom: " + conversationExtFrom);
        // An existing ext-from value means this was done before, so nothing is written again.
        if (mContext == null || !TextUtils.isEmpty(conversationExtFrom)) {
            return;
        }

        // The "SMS_" prefix is removed before storing; for example SMS_XX is stored and shown as
        // XX. The cast below needs a ChatActivity host.
        EaseUserUtils.setConversationIsSMS(conversation);
        EaseUserUtils.setConversationFromExtField(conversation, authVO.getCountryName().replace("SMS_", ""));
        ((ChatActivity) mContext).setSmsTitle(authVO.getCountryName().replace("SMS_", ""));

    }

    /**
     * Saves the draft and posts message_not_send only when the host activity is finishing; a stop
     * while the activity stays alive saves nothing.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Both the activity state and the input menu are checked before the input is read.
        if (mContext != null && mContext.isFinishing() && chatLayout.getChatInputMenu() != null) {
            saveUnSendMsg(chatLayout.getInputContent());
            LiveDataBus.getInstance().with("message_not_send")
                    .postValue(true);
        }

    }

    /**
     * Stops the shared voice player so a linked audio clip does not keep playing after the chat
     * closes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EaseChatRowHttpVoicePlayer.getInstance(mContext).stop();
    }

    /**
     * Stops screenshot listening, may leave the cleared marker, then unregisters the ad observer
     * registered in initView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopScreenShotListen();

        if(mEaseMessageAdapter != null) {
            // Example: the user saw real messages and then cleared them all; the list is empty, so
            // the marker is saved and the next open shows it.
            if (sIsOldData && mEaseMessageAdapter.getData().size() == 0) {
                insertClearMsg();
            }
            // Unregistered after the marker check, because that check reads the adapter data.
            mEaseMessageAdapter.unregisterAdapterDataObserver(mAdapterDataObserver);
        }


    }

    /**
     * Saves a local text row flagged as the cleared marker; the ad observer treats a lone marker
     * as an empty chat.
     */
    private void insertClearMsg() {
        EMMessage message = EMMessage.createTextSendMessage(getString(R.string.chat_data_is_clear), conversationId);
        // This is the attribute the ad observer checks on a single-item list.
        message.setAttribute("em_clean_all_type", true);
        message.setStatus(EMMessage.Status.SUCCESS);
        EMClient.getInstance().chatManager().saveMessage(message);
        // The event type says recall while the channel is message_change; initData's observer
        // reacts to it by moving to the latest message.
        EaseEvent event = EaseEvent.create("message_recall", EaseEvent.TYPE.MESSAGE);
        LiveDataBus.getInstance().with("message_change").postValue(event);
    }


    /**
     * Opens a single-choice video picker with the camera enabled after the base call; the result
     * and cancel are only logged.
     */
    @Override
    protected void selectVideoFromLocal() {
        super.selectVideoFromLocal();
        // 用户拍摄
        com.yanzhenjie.album.Album.video(this)
                .singleChoice()
                .camera(true)
                .columnCount(4)
                .widget(Widget.newLightBuilder(mContext)
                        .statusBarColor(Color.WHITE)
                        .toolBarColor(Color.WHITE)
                        .build())
                .onResult(list -> {
                    AppLog.debug("take_picture result: " + list);
                })
                .onCancel(result -> {
                    AppLog.debug("take_picture onCancel: " + result);
                })
                .start();
    }

    /**
     * Called by EditMsgDialogFragment after an edit.
     */
    @Override
    public void edit(EMMessage message, String content) {
        chatLayout.sendEditTextMessage(message, content);
    }

    /**
     * Called by EditMsgDialogFragment after a reply.
     */
    @Override
    public void reply(String content, String replyMessageId) {
        chatLayout.sendReplyTextMessage(content, replyMessageId);
    }

    /**
     * Both recall outcomes close the recall dialog from showProgressBar if it is still showing.
     */
    @Override
    public void recallSuccess(EMMessage message) {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void recallFail(int code, String errorMsg) {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /*
    compose the extend menu
     */
    private void resetChatExtendMenu(){
        // Clearing first means this menu holds only the items registered below, with none left
        // from the base setup.
        IChatExtendMenu extendMenu = chatLayout.getChatInputMenu().getChatExtendMenu();
        // Picture and camera come first, so they are registered for every chat type.
        extendMenu.clear();
        extendMenu.registerMenuItem(R.string.attach_picture, R.drawable.vector_message_image, R.id.extend_item_picture);
        extendMenu.registerMenuItem(R.string.attach_take_pic, R.drawable.vector_message_camera, R.id.extend_item_take_picture);
        // Single chats also get a call item and a transfer item.
        if(chatType == EaseCommonUtils.CHAT_TYPE_SINGLE){ //单聊
            extendMenu.registerMenuItem(R.string.attach_media_call, R.drawable.vector_message_call, R.id.extend_item_video_call);
            // Long-term VIPs get extend_item_transfer, which onChatExtendMenuItemClick handles;
            // others get extend_item_not_transfer, which is not matched there.
            if (AppConfig.getInstance().isLongTermVip()) {
                extendMenu.registerMenuItem(R.string.attach_transfer, R.drawable.vector_message_transfer, R.id.extend_item_transfer);

            } else {
                extendMenu.registerMenuItem(R.string.attach_transfer, R.drawable.vector_message_transfer, R.id.extend_item_not_transfer);

            }
        }

        // Burn-after-reading picture and file items are added for all chat types.
        extendMenu.registerMenuItem(R.string.attach_fire, R.drawable.vector_message_flash, R.id.extend_item_picture_fir);

        extendMenu.registerMenuItem(R.string.attach_file, R.drawable.vector_message_file, R.id.extend_item_file);

        //输入框的表情加载动图
        chatLayout.getChatInputMenu().getEmojiconMenu().addEmojiconGroup(EmojiGroupProvider.getEmojiGroup());
    }

    /**
     * Skipped if it is already listening, without a manager, or for model, SMS and mctk chats.
     */
    private void startScreenShotListen() {
        if (isHasScreenShotListener || screenShotListenManager == null || chatType == EaseCommonUtils.CHAT_TYPE_OPEN_AI
                || chatType == EaseCommonUtils.CHAT_TYPE_SMS || conversationId.startsWith("mctk")) {
            return;
        }

        // The file path is unused; only the fact of a screenshot is reported.
        screenShotListenManager.setOnScreenShotListener(filePath -> {
            AppLog.debug("send startScreen message : " + App.isAppInForeground());
            // Screenshots are reported only while the app is in the foreground.
            if (App.isAppInForeground()) {
                // send screenshot message
                EMMessage message1 = EMMessage.createSendMessage(EMMessage.Type.TXT);
                EMTextMessageBody txtBody = new EMTextMessageBody(
                        String.format(getString(R.string.user_is_screenshot), getString(R.string.your)));
                // The "screenshot" attribute marks the row as a screenshot notice.
                message1.setAttribute("screenshot", true);
                message1.setBody(txtBody);
                message1.setTo(conversationId);
                chatLayout.sendMessage(message1);
            }
        });
        // The flag is set after starting so stopScreenShotListen knows there is something to stop.
        screenShotListenManager.startListening();
        isHasScreenShotListener = true;
    }

    /**
     * Does nothing unless startScreenShotListen registered a listener.
     */
    private void stopScreenShotListen() {
        if (isHasScreenShotListener && screenShotListenManager != null) {
            screenShotListenManager.stopListening();
            isHasScreenShotListener = false;
        }
    }

    /**
     * Runs the action at once without any permission request.
     */
    private void checkPermission(Runnable permissionGrantedCallback) {
        permissionGrantedCallback.run();
    }


    /**
     * True when the byte length in the platform default charset equals the char count, as for
     * plain ASCII in UTF-8.
     */
    public boolean checkStrIsEn(String string) {
        return string.getBytes().length == string.toCharArray().length;
    }

    /**
     * Returns the SMS segment count as at least two digits: 130 characters per segment when every
     * character is one byte, otherwise 65.
     */
    public String getSmsCount(String string) {
        char[] text = string.toCharArray();

        boolean isEn = checkStrIsEn(string);

        // Example: 131 ASCII characters give 131/130 = 1, plus one for the remainder, so "02";
        // exactly 130 gives "01"; an empty string gives "01".
        int count = 1;
        if (isEn) {
            count = text.length / 130 > 0 ? text.length / 130 : 1;
            if (text.length % 130 != 0 && text.length > 130) count++;
        } else {
            count = text.length / 65 > 0 ? text.length / 65 : 1;
            if (text.length % 65 != 0 && text.length > 65) count++;
        }

        // Counts below 10 get a leading zero, so 10 stays "10" and callAuth always gets at least
        // two digits.
        if (count < 10) return "0" + count;
        return String.valueOf(count);
    } 


    /**
     * Shows the ad dialog that comes before deleting a message.
     */
    private void showDeleteDialog(final EMMessage message) {
        // The delete goes through an ad dialog: loadFinish deletes the message, the default button
        // connects the offer wall, and a watched video ad reloads the native ads.
        AdDialog.show(getChildFragmentManager(), new AdDialog.AdDialogListener() {
            @Override
            public void loadFinish() {
                // The message is deleted only when the dialog reports loadFinish.
                chatLayout.deleteMessage(message);
            }

            // Shows progress while the offer wall connects; both onError and onFinish close it.
            @Override
            public void defaultOnClick() {

                showProgress();

                AppUtils.logAccountEvent("start_tapjoy");
                TapjoyOfferWall.getInstance().connect(mContext, AppConfig.getInstance().getAccountId(), new AdCallback(){
                    @Override
                    public void onError(String error) {
                        dismissProgress();
                        AppLog.error("tapjoy connect error: " + error);
                    }

                    @Override
                    public void onFinish() {
                        dismissProgress();
                    }
                });

            }

            // Native ads are cleared and reloaded only after a video ad was watched.
            @Override
            public void showAd(boolean isWatchVideoAd) {
                if(isWatchVideoAd) {
                    LocalNativeAdManager.clearAndReload();
                }
            }
        });
    }

    /**
     * Makes a new dialog on each call and keeps it in the field, so the dismiss sites close only
     * the latest one.
     */
    private void showProgressBar(int msg) {
        View layout = View.inflate(mContext, R.layout.demo_layout_progress_recall, null);
        TextView text = layout.findViewById(R.id.text);
        text.setText(msg);
        // Uses the recall dialog style with the given text resource, wrapped to its content.
        dialog = new Dialog(mContext, R.style.dialog_recall);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(layout, layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    /**
     * Adds forward, edit, reply and select with order values 11, 100, 101 and 102; onPreMenu
     * decides which ones show for each message.
     */
    private void addItemMenuAction() {
        MenuItemBean forwardItem = new MenuItemBean(0, R.id.action_chat_forward, 11, getString(R.string.action_forward));
        forwardItem.setResourceId(R.drawable.vector_ease_chat_item_menu_forward);
        chatLayout.addItemMenu(forwardItem);

        MenuItemBean editItem = new MenuItemBean(0, R.id.action_chat_edit, 100, getString(R.string.action_edit));
        editItem.setResourceId(R.drawable.vector_ease_chat_item_menu_edit);
        chatLayout.addItemMenu(editItem);

        MenuItemBean replyItem = new MenuItemBean(0, R.id.action_chat_reply, 101, getString(R.string.action_reply));
        replyItem.setResourceId(R.drawable.vector_ease_chat_item_menu_reply);
        chatLayout.addItemMenu(replyItem);

        MenuItemBean selectItem = new MenuItemBean(0, R.id.action_chat_select, 102, getString(R.string.action_select));
        selectItem.setResourceId(R.drawable.vector_action_select);
        chatLayout.addItemMenu(selectItem);
    }


    /**
     * The positive button passes this fragment as listener, so its text arrives in onSaveClick.
     */
    private void showDeliveryDialog(){
        new FullEditDialogFragment.Builder((BaseActivity) mContext)
                .setTitle(R.string.em_chat_group_read_ack)
                .setPositiveButton(R.string.em_chat_group_read_ack_send, this)
                .setPositiveTextColor(R.color.em_color_brand)
                .setHint(R.string.em_chat_group_read_ack_hint)
                .show();
    }

    /** The text of the read-ack dialog, sent asking for read acks. */
    @Override
    public void onSaveClick(View view, String content) {
        chatLayout.sendTextMessage(content, true);
    }

    /**
     * The base handles the click first; the ids below then add this app's actions.
     */
    @Override
    public void onChatExtendMenuItemClick(View view, int itemId) {
        super.onChatExtendMenuItemClick(view, itemId);

        // The camera goes through checkPermission, which runs it at once.
        if (R.id.extend_item_take_picture == itemId) {
            checkPermission(() -> selectPicFromCamera());

        } else if (R.id.extend_item_picture == itemId) {
            selectPicFromLocal(3);
        } else if (R.id.extend_item_location == itemId) {
            startMapLocation(1);
        } else if (R.id.extend_item_video == itemId) {
            //小视频
            checkPermission(this::selectVideoFromLocal);

        } else if (R.id.extend_item_picture_fir == itemId) {
            //阅后即焚图片
            selectPicFromLocal(PICTURE_TYPE_FIRE);
        } else if (R.id.extend_item_file == itemId) {
            selectFileFromLocal();
        } else if (R.id.extend_item_video_call == itemId) {
            //音视频通话
            EaseUser easeUser = ChatManager.getInstance().getUser(conversationId);
            if (easeUser != null) {
                String nickname = easeUser.getNickname();
                String phone = easeUser.getPhone();
                String username = easeUser.getUsername();
                CallManager.getInstance().startImOutgoingCall(mContext, username, nickname, phone);
            }
        } else if (R.id.extend_item_delivery == itemId) {
            // 群已读回执
            showDeliveryDialog();
        } else if (R.id.extend_item_user_card == itemId) {
            //联系人名片
            EMLog.i(TAG, "select user card");
            Intent intent = new Intent(getContext(), SelectUserCardActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("toUser", conversationId);
            startActivity(intent);
        } else if (R.id.extend_item_transfer == itemId) {
            // 单聊打开钱包
            try {
                // The wallet address is looked for first in the contact's local ext JSON; a hit
                // goes straight to actionTransfer.
                UserDao userDao = DatabaseManager.getInstance(mContext).getUserDao();
                if (userDao != null) {
                    EaseUser easeUser = userDao.getUser(conversationId);
                    if (easeUser != null) {
                        String ext = easeUser.getExt();
                        if (!TextUtils.isEmpty(ext)) {
                            JSONObject jsonObject = new JSONObject(ext);
                            // getString throws if the key is missing; the catch below then falls
                            // through to the remote fetch.
                            String walletAddress = jsonObject.getString("walletAddress");
                            if (!TextUtils.isEmpty(walletAddress)) {
                                actionTransfer(walletAddress);
                                return;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // no local wallet address, fetch it from the user info
            showProgressBar(R.string.requesting);

            // Only the EXT field of this one user is fetched.
            String[] userId = new String[]{conversationId};
            EMUserInfo.EMUserInfoType[] infoTypes = new EMUserInfo.EMUserInfoType[]{EMUserInfo.EMUserInfoType.EXT};
            EMClient.getInstance().userInfoManager().fetchUserInfoByAttribute(userId, infoTypes, new ValueCallback<Map<String, EMUserInfo>>() {
                @Override
                public void onSuccess(Map<String, EMUserInfo> value) {
                    // The requesting dialog from showProgressBar closes before the result is
                    // checked.
                    if (null != dialog && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // The result map is read by conversationId; a missing entry, empty ext,
                    // missing key or bad JSON each show the same error toast.
                    EMUserInfo info = value.get(conversationId);
                    if (null == info) {
                        ToastUtils.showResId(R.string.transfer_address_error);
                        return;
                    }

                    String ext = info.getExt();
                    if (TextUtils.isEmpty(ext)) {
                        ToastUtils.showResId(R.string.transfer_address_error);
                        return;
                    }

                    try {
                        JSONObject jsonObj = new JSONObject(ext);
                        String address = jsonObj.getString("walletAddress");
                        if (TextUtils.isEmpty(address)) {
                            ToastUtils.showResId(R.string.transfer_address_error);
                            return;
                        }

                        actionTransfer(address);

                    } catch (JSONException e) {
                        ToastUtils.showResId(R.string.transfer_address_error);
                    }

                }

                @Override
                public void onError(int error, String errorMsg) {
                    if (null != dialog && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    ToastUtils.showResId(R.string.transfer_address_error);
                }

            });
        }
        
    }

    /**
     * Asks the server for the transfer fee for the address, then opens Transfer2Activity with the
     * raw response body, the address and the conversation id.
     */
    private void actionTransfer(String address) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("remoteAddress", address);
        PostRequest postRequest = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getWalletTransferFeeUrl())
                .setSecurityParams(params);
        // A failure only shows the exception message, and no activity opens.
        postRequest.enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String body) {
                Intent intent = new Intent(mContext, Transfer2Activity.class);
                intent.putExtra("data", body);
                intent.putExtra("address", address);
                intent.putExtra("useId", conversationId);
                startActivity(intent);

            }

            @Override
            public void onFailure2(ApiResultException apiException) {
                ToastUtils.showShort(apiException.getMessage());
            }

            @Override
            public void onRequestEnd() {
                // Closes the requesting dialog when one is showing; the local-address path shows
                // none.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

        });
    }

    /**
     * Handles only RESULT_OK: the "@" member pick and a recorded video under request code 11.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results do nothing.
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode) {
                case REQUEST_CODE_SELECT_AT_USER:
                    if(data != null){
                        String username = data.getStringExtra("username");
                        chatLayout.inputAtUsername(username, false);
                    }
                    break;
                // The duration defaults to 0 when the extra is missing.
                case 11: // recorded video
                    if(data != null) {
                        int duration = data.getIntExtra("dur", 0);
                        String videoPath = data.getStringExtra("path");
                        String thumbPath = data.getStringExtra("uri");
                        EMLog.i(TAG, "path = " + videoPath + " uriString = " + thumbPath);
                        // The "path" extra is used first; without it the "uri" extra is turned
                        // into a Uri by EMFileHelper.
                        if (!TextUtils.isEmpty(videoPath)) {
                            chatLayout.sendVideoMessage(Uri.parse(videoPath), duration);
                        } else {
                            Uri uri = EMFileHelper.getInstance().formatInUri(thumbPath);
                            chatLayout.sendVideoMessage(uri, duration);
                        }
                    }
                    break;
            }
       }
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setOnFragmentInfoListener(FragmentInfoListener listener) {
        infoListener = listener;
    }

    /**
     * Callback for the host of this fragment, which receives the typing action and chat errors
     * passed on by this fragment.
     */
    public interface FragmentInfoListener {

        void onOtherTyping(String action);

        void onChatError(int code, String errorMsg);
    }

    /**
     * Reuses the showing dialog instead of stacking another; the user can cancel it with back.
     */
    public void showProgress() {
        if(null != mProgress && mProgress.isShowing()) {
            return;
        }
        // A new dialog replaces the old one whenever none is showing.
        mProgress = new LoadingDialog(mContext);
        mProgress.setCancelable(true);
        mProgress.setMessage(getString(R.string.requesting));

        // show is guarded so a failure, such as a finishing activity, is only logged.
        try {
            mProgress.show();
        } catch (Exception e) {
            AppLog.error("baseFragment showDialog dialog: " + e.getMessage());
        }

    }

    /**
     * Dismiss errors are logged instead of thrown, so a callback arriving late does not crash.
     */
    public void dismissProgress() {
        if (null != mProgress && mProgress.isShowing()) {
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                AppLog.error("baseFragment dismiss dialog: " + e.getMessage());
            }
        }

    }
}
