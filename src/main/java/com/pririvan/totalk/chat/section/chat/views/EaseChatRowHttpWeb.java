/*
 * Renders a chat message whose text body is a JSON payload as a row of description text plus,
 * optionally, an image preview or an embedded web page. onInflateView picks the sent or received
 * layout, onFindViewById caches its views, and onSetUpView parses the body into a WebChatRowVO and
 * picks a branch from the suffix of its activity URL. The row keeps at most one AgentWeb at a time
 * and destroys the previous one at the start of every setup, so a rebind never leaves a stale page
 * in the container. A tap opens a full-screen image viewer (unless expired) or a web activity,
 * after the message details are saved to AppConfig.
 */
package com.pririvan.totalk.chat.section.chat.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.ybq.android.spinkit.SpinKitView;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.listener.WebBridge;
import com.pririvan.totalk.ui.other.AgentWebActivity;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.ActivityMsgVO;
import com.pririvan.totalk.vo.WebChatRowVO;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.LinkMovementClickMethod;
import com.hyphenate.easeui.ui.EaseShowBigImageActivity;
import com.hyphenate.easeui.utils.EaseImageUtils;
import com.hyphenate.easeui.utils.EaseSmileUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.EaseImageView;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.safedk.android.utils.Logger;

public class EaseChatRowHttpWeb extends EaseChatRow {

    private ImageView smsIconView;
    private TextView contentText;
    private View bubbleView;

    private View webLayout;
    private View imageLayout;
    private LinearLayout contentContainer;
    private View remarkView;
    /**
     * Embedded page for the current bind; stays null when the row shows only text or an image.
     */
    private AgentWeb agentWeb;

    public EaseChatRowHttpWeb(Context context, boolean showSenderType) {
        super(context, showSenderType);
    }

    protected SpinKitView spinKitView;
    protected EaseImageView imageView;

    @Override
    protected void onFindViewById() {
        smsIconView = findViewById(R.id.sms_icon_image);
        contentText = findViewById(R.id.tv_chatcontent);
        bubbleView = findViewById(R.id.bubble);
        imageLayout = findViewById(R.id.img_layout);
        webLayout = findViewById(R.id.web_layout);
        imageView = findViewById(R.id.image);
        spinKitView = findViewById(R.id.spin_kit);
        contentContainer = findViewById(R.id.container);
        remarkView = findViewById(R.id.remark_view);
    }

    @Override
    protected void onInflateView() {
        // Both the sent and received layouts must supply every id looked up in onFindViewById; the
        // SMS icon is the only view checked for null afterwards.
        inflater.inflate(showSenderType ? R.layout.ease_row_sent_web : R.layout.ease_row_received_web, this);
    }

    @Override
    public void onSetUpView() {
        // The SMS icon is shown only when the message carries em_sms_type=true; otherwise it is
        // hidden so a previous bind's icon does not remain.
        if (smsIconView != null) {
            if (message.getBooleanAttribute("em_sms_type", false)) {
                EaseUserUtils.setMyPhoneNumberIcon(smsIconView, message);
            } else {
                smsIconView.setVisibility(GONE);
            }
        }
        // Tear down the page from an earlier bind before the container is cleared; otherwise its
        // web lifecycle would keep running after its view is removed.
        if (agentWeb != null) {
            agentWeb.getWebLifeCycle().onDestroy();
            agentWeb = null;
        }
        contentContainer.removeAllViews();
        EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
        if (txtBody != null) {
            Log.d("tt", "EaseChatRowHttpWeb: " + txtBody.getMessage());
            // The message text must be JSON with the WebChatRowVO fields used below: desc,
            // activity_url, media_size, mini_url and expire.
            WebChatRowVO vo = JSON.parseObject(txtBody.getMessage(), WebChatRowVO.class);
            EaseUserUtils.setUserAvatar(context, message.getFrom(), userAvatarView);
            String textDesc = vo.getDesc();
            // Emoji codes in desc become image spans, and the SPANNABLE buffer type keeps them
            // (and link spans) editable by the movement method.
            Spannable span = EaseSmileUtils.getSmiledText(context, textDesc);
            contentText.setText(span, TextView.BufferType.SPANNABLE);
            // Link taps open the tapped URL in AgentWebActivity and are marked as handled; a long
            // press is passed back to the view's own performLongClick so its regular long-click
            // listeners still fire while links are clickable.
            contentText.setMovementMethod(new LinkMovementClickMethod(url -> {
                Intent intent = new Intent(context, AgentWebActivity.class);
                intent.putExtra("url", url);
                startActivitySafely(context, intent);
                return true;
            }, true, v -> {

                Log.d("cc", "onLongClick: ");

                v.performLongClick();
                return true;
            }));

            // Null or empty activity_url means a text-only row, so both media areas are hidden.
            if (TextUtils.isEmpty(vo.getActivity_url())) {
                webLayout.setVisibility(GONE);
                imageLayout.setVisibility(GONE);
            } else {

                //如果是图片
                if (vo.getActivity_url().endsWith("jpeg") ||
                        vo.getActivity_url().endsWith("png") ||
                        vo.getActivity_url().endsWith("jpg")) {

                    // The branch is picked by a case-sensitive suffix check: "x.png" takes the
                    // image path, while "x.PNG" or "x.png?v=1" falls through to the web page path.
                    webLayout.setVisibility(GONE);
                    imageLayout.setVisibility(View.VISIBLE);
                    // The ImageView's own layout params are changed in place, so the view takes
                    // the maximum size while the placeholder shows.
                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                    int[] imageMaxSize = EaseImageUtils.getImageMaxSize(context);
                    layoutParams.width = imageMaxSize[0];
                    layoutParams.height = imageMaxSize[1];

                    Glide.with(context).load(R.drawable.defalut_chat_item_bg).override(layoutParams.width, layoutParams.height).into(imageView);
                    // media_size has the form "W*H"; for "800*600" the split gives 800 and 600.
                    // The backslash escapes the asterisk because split takes a regex.
                    String[] split = vo.getMedia_size().split("\\*");
                    int width = Integer.parseInt(split[0]);
                    int height = Integer.parseInt(split[1]);

                    // Scales the real width and height into the maximum box, and the result sets
                    // the size Glide decodes to.
                    ViewGroup.LayoutParams layoutParams1 = EaseImageUtils.getLayoutParams(context, EaseImageUtils.getImageMaxSize(context), imageView, width, height);
                    Glide.with(context)
                            .load(vo.getActivity_url())
                            .override(layoutParams1.width, layoutParams1.height)
                            .error(R.drawable.ease_default_image)
                            .placeholder(R.drawable.defalut_chat_item_bg)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                    if (spinKitView != null) {
                                        spinKitView.setVisibility(GONE);
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    if (spinKitView != null) {
                                        spinKitView.setVisibility(GONE);
                                    }
                                    return false;
                                }
                            }).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);

                    // A tap checks expiry before opening the full image; the URL is read from the
                    // same parsed object.
                    imageView.setOnClickListener(v -> {
                        openExpirableImage(vo, v);
                    });

                } else {

                    //否则显示网页
                    webLayout.setVisibility(View.VISIBLE);
                    imageLayout.setVisibility(GONE);
                    // Only the remark area opens the full page; the embedded page below handles
                    // its own touches.
                    remarkView.setOnClickListener(v -> {
                        openActivityPage(vo, v);
                    });

                    // The context must be an Activity, and later an AppCompatActivity for the
                    // bridge. mini_url loads inside contentContainer at full size, with a prompt
                    // before handing links to other apps.
                    AgentWeb mAgentWeb = AgentWeb.with((Activity) context)
                            .setAgentWebParent(contentContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                            .useDefaultIndicator()
                            .setMainFrameErrorView(R.layout.agentweb_error_page, -1) //参数1是错误显示的布局
                            .setSecurityType(AgentWeb.SecurityType.DEFAULT_CHECK)
                            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
                            .interceptUnkownUrl()
                            .createAgentWeb()
                            .ready()
                            .go(vo.getMini_url());
                    // The reference is kept so the next onSetUpView can destroy this page. The
                    // page's scripts reach WebBridge under the name HybridAPI.
                    agentWeb = mAgentWeb;
                    //注入对象
                    mAgentWeb.getJsInterfaceHolder().addJavaObject("HybridAPI", new WebBridge((AppCompatActivity) context, mAgentWeb));
                }
            }
        }
    }

    /**
     * expire is read as epoch milliseconds: with expire 1000 and now 2000 the toast shows; an
     * expiry equal to now also counts as expired.
     */
    private void openExpirableImage(WebChatRowVO vo, View v) {
        long expire = Long.parseLong(vo.getExpire());
        if (expire <= System.currentTimeMillis()) {
            ToastUtils.showResId(R.string.image_expired);
        } else {
            Intent intent = new Intent(getContext(), EaseShowBigImageActivity.class);
            intent.putExtra("path", vo.getActivity_url());
            startActivitySafely(getContext(), intent);
        }
    }

    /**
     * Stores a JSON snapshot of the message id, sender and URLs in AppConfig, replacing any
     * earlier one, then opens activity_url, not mini_url, in AgentWebActivity.
     */
    private void openActivityPage(WebChatRowVO vo, View v) {
        //json 存储
        ActivityMsgVO vo1 = new ActivityMsgVO();
        vo1.setMsgId(message.getMsgId());
        vo1.setMsgFrom(message.getFrom());
        vo1.setMini_url(vo.getMini_url());
        vo1.setActivity_url(vo.getActivity_url());
        vo1.setExpire(vo.getExpire());

        AppConfig.getInstance().setActivityMsgId(JSON.toJSONString(vo1));
        Intent intent = new Intent(context, AgentWebActivity.class);
        intent.putExtra("url", vo.getActivity_url());
        startActivitySafely(context, intent);

    }

    /**
     * Static so the lambdas above can call it; logs the call, ignores a null intent and otherwise
     * starts the activity on the given context.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
