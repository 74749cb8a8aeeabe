/*
 * Static helpers used across the app: contact and store intents, QR and view bitmaps, analytics
 * events, country and language lookups from bundled JSON assets, phone number checks and display
 * formatting, MD5 signing, and starting an IM chat. Many helpers read or update the AppConfig
 * singleton, which holds the account id, the data-clearing flags and the subscription info. The
 * country lookups re-read and re-parse their asset through readAssetFile on every call, and
 * findCountryByRegion and getLocalCountry both build on the filtered list from loadCountryCodes.
 * Activity launches go through startActivityCompat or startActivityForResultCompat. Starting a
 * chat runs startChat, then searchUser, then fetchAndSaveUser on the IO thread, then
 * startChatInternal, which sends the first message and opens ChatActivity.
 */
package com.pririvan.totalk.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.alibaba.fastjson.JSON;
import com.beltanex.base.TurkeyMagic;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiConfig;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.chat.LoginVM;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.UserDao;
import com.pririvan.totalk.chat.common.db.entity.UserEntity;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;
import com.pririvan.totalk.chat.section.chat.views.UpOpenAIKeyDialogFragment;
import com.pririvan.totalk.database.MessageStore;
import com.pririvan.totalk.listener.TextListener;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.vo.CountryCodesVO;
import com.pririvan.totalk.vo.LanguagesVO;
import com.pririvan.totalk.vo.VipInfoVO;
import com.pririvan.totalk.vo.WebChatRowVO;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMUserInfo;
import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.manager.EaseThreadManager;
import com.hyphenate.easeui.model.EaseEvent;
import com.hyphenate.easeui.modules.chat.presenter.EaseHandleMessagePresenterImpl;
import com.hyphenate.easeui.ui.Base64;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * App工具类
 */
public class AppUtils {

    /**
     * The private constructor keeps callers from creating instances of this helper holder.
     */
    private AppUtils() {

    }

    /**
     * Creates a new contact record
     *
     * @param name  contact's name
     * @param phone contact's phone number
     */
    public static void insertContactEdit(Context context, CharSequence name, CharSequence phone) {
        // ACTION_INSERT_OR_EDIT with the contact item type lets the contacts app offer either a
        // new contact or an existing one to receive the details.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        // Passing -1 as the type means no phone-type extra is attached, so the contacts app keeps
        // its own default type.
        putContactExtras(intent, name, phone, -1 /*type*/);
        startActivityCompat(context, intent);
    }

    public static void insertContact(Context context, CharSequence phone) {
        // This opens the new-contact screen directly with only the phone number prefilled; null is
        // passed for the name, so no name extra is added.
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        putContactExtras(intent, null, phone, -1 /*type*/);
        startActivityCompat(context, intent);
    }

    public static boolean ensureApiKey(BaseActivity activity) {
        // An empty or absent key opens the key-entry dialog, tagged with type "api_key_type" in
        // its arguments, and returns false so the caller can stop; true means a key is already
        // stored and the caller may go on.
        if (TextUtils.isEmpty(AppConfig.getInstance().getOpenAiKey())) {
            Bundle b = new Bundle();
            b.putString("type", "api_key_type");
            UpOpenAIKeyDialogFragment.show(activity.getSupportFragmentManager(), b);
            return false;
        }
        return true;
    }

    public static void clearConversationsIfNeeded() {
        // Three persisted values drive this: the retention length in days, the time the current
        // data window started, and the clear flag. Because the flag is persisted, a pending clear
        // survives restarts until a logged-in run finishes it.
        long clearDays = AppConfig.getInstance().getClearDataDuration();
        long startTime = AppConfig.getInstance().getAppOpenTime();
        // A start time of 0 never raises the flag. The day count becomes milliseconds: 7 days is 7
        // × 86,400,000 = 604,800,000 ms. Once more than that has passed since startTime, the flag
        // is set.
        if (startTime > 0 && !AppConfig.getInstance().isClearData()) {
            boolean needClear = (System.currentTimeMillis() - startTime) > (clearDays * 24L * 60L * 60L * 1000L);
            if (needClear) {
                AppConfig.getInstance().setClearData(true);
            }
        }

        // With no pending clear the method ends here, so the start time is left alone and keeps
        // counting from its old value.
        if (!AppConfig.getInstance().isClearData()) {
            return;
        }

        // Call logs are removed on every call while the flag is set, even before login. The
        // broadcast then lets call-log screens refresh.
        MessageStore.getInstance(App.instance()).deleteAllCallLog();
        App.sendCallLogChangeBroadcast();
        LoginVM vm = App.instance().getAppViewModelProvider().get(LoginVM.class);
        // Conversations live in the IM client, so they are deleted only when its login state is
        // IM_LOG_SUCCESS. A null state counts as logged out.
        boolean isLogin = vm.getEmLoginSate().getValue() != null && vm.getEmLoginSate().getValue() == LoginVM.IM_LOG_SUCCESS;

        if (isLogin) {
            // The flag is cleared only on this path. If the user is not logged in, the call-log
            // removal and the conversation step run again on the next call.
            AppConfig.getInstance().setClearData(false);
            // Every stored conversation is deleted by its id. An event on the
            // "conversation_delete" channel then lets observers reload their lists.
            for (Map.Entry<String, EMConversation> entry : EMClient.getInstance().chatManager().getAllConversations().entrySet()) {
                EMClient.getInstance().chatManager().deleteConversation(entry.getKey(), true);
            }
            LiveDataBus.getInstance().getChannel("conversation_delete").postValue(new EaseEvent("contact_decline", EaseEvent.TYPE.MESSAGE));
        }

        // The window restarts from now whenever a pending clear reaches this point, whether or not
        // the user was logged in.
        AppConfig.getInstance().setAppOpenTime(System.currentTimeMillis());

    }

    /**
     * 通过字符串生产二维码
     *
     * @param content        二维码对应的内容
     * @param qrWidthInPixel 二维码的宽度
     * @param imageHeight    二维的高度
     * @return 二维码的Bitmap
     */
    public static Bitmap createQrCode(String content, int qrWidthInPixel, int imageHeight) throws WriterException {
        // 配置参数
        Map<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        // The UTF-8 character set hint lets non-ASCII content be encoded in the QR payload.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        // 生成二维码矩阵信息

        // 开始利用二维码数据创建Bitmap图片，分别设为黑（0xFF000000）白（0xFFFFFFFF）两色
        BitMatrix resultMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, qrWidthInPixel, imageHeight, hints);

        // The encoder pads the code with a blank margin to fill the requested size. Cropping to
        // the set modules removes that margin, so the bitmap is usually smaller than
        // qrWidthInPixel × imageHeight.
        BitMatrix croppedMatrix = cropMatrix(resultMatrix);
        int w = croppedMatrix.getWidth();
        int h = croppedMatrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Pixels are stored row by row, with index = y × w + x; for example x=3, y=2 in a
            // 10-wide matrix is index 23. Set modules become opaque black and all others opaque
            // white.
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                if (croppedMatrix.get(x, y)) {
                    pixels[offset + x] = 0xFF000000;
                } else {
                    pixels[offset + x] = 0xFFFFFFFF;
                }
            }
        }

        // ARGB_8888 keeps the opaque colours exactly as setPixels writes them, with a stride equal
        // to the width.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

        return bitmap;
    }

    private static BitMatrix cropMatrix(BitMatrix resultMatrix) {
        // getEnclosingRectangle gives [left, top, width, height] of the set modules. The new
        // matrix copies only that box, shifting each bit by left and top so the code starts at
        // (0,0).
        int[] rectangle = resultMatrix.getEnclosingRectangle();
        int resWidth = rectangle[2];
        int resHeight = rectangle[3];
        // 生成新的bitMatrix
        BitMatrix resBitMatrix = new BitMatrix(resWidth, resHeight);
        resBitMatrix.clear();
        // Example: a box at left 20, top 20 with width and height 100 copies source cells
        // (20..119, 20..119) to target cells (0..99, 0..99).
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                // 画出原bitMatrix的有效区域
                if (resultMatrix.get(i + rectangle[0], j + rectangle[1])) {
                    resBitMatrix.set(i, j);
                }
            }
        }
        return resBitMatrix;
    }

    public static void decodePushMsg(String msg) {
        // Only messages starting with "encode:" are handled. The whole string, prefix included,
        // goes to getBase4Str, and the result is parsed as a WebChatRowVO JSON object.
        if (msg != null && msg.startsWith("encode:")) {
            String decode = EaseUserUtils.getBase4Str(msg);

            WebChatRowVO vo = null;
            // A parse failure is logged and leaves vo null, so nothing is posted for that message.
            try {
                vo = JSON.parseObject(decode, WebChatRowVO.class);
            } catch (Exception e) {
                AppLog.error("decodePushMsg push e: " + e);
            }
            AppLog.debug("decodePushMsg vo: " + vo);
            // Only rows whose from field starts with "mctk" are considered. The rest of the
            // payload is then checked for region and test status.
            if (vo != null && vo.getFrom().startsWith("mctk")) {
                boolean isShow = true;

                // to_area is a slash-separated list of regions, such as "US/CA". The push is shown
                // only if the device's local region is in that list. An empty to_area shows the
                // push in every region.
                if (!TextUtils.isEmpty(vo.getTo_area())) {
                    List<String> regionList = Arrays.asList(vo.getTo_area().split("/"));

                    String countryRegion = getLocalCountry().getRegion();
                    AppLog.debug("decodePushMsg LocalCountry region: " + countryRegion);

                    isShow = regionList.contains(countryRegion);
                }

                AppLog.debug("decodePushMsg isShow: " + isShow);

                // isTest must be "n", in any case, for the push to reach the UI. postValue lets
                // the row be handed to LoginVM's LiveData from any thread.
                if (isShow && vo.getIsTest().equalsIgnoreCase("n")) {
                    AppLog.debug("decodePushMsg vo contains region");
                    LoginVM vm = App.instance().getAppViewModelProvider().get(LoginVM.class);
                    vm.getMPushWebVO().postValue(vo);
                }
            }
        }
    }

    public static void logEvent(String eventName) {
        // The account id is attached only when an account is available. Otherwise the event is
        // still logged, with an empty bundle.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(App.instance());

        Bundle params = new Bundle();

        if (AppConfig.getInstance().isAccountAvailable()) {
            params.putString("accountId", AppConfig.getInstance().getAccountId());
        }

        mFirebaseAnalytics.logEvent(eventName, params);
    }

    public static void logLoadTime(String eventName, long time) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(App.instance());

        Bundle params = new Bundle();

        // loadTime is added only together with the account id, so without an account the event
        // carries no time at all.
        if (AppConfig.getInstance().isAccountAvailable()) {
            params.putString("accountId", AppConfig.getInstance().getAccountId());
            params.putLong("loadTime", time);
        }

        mFirebaseAnalytics.logEvent(eventName, params);
    }

    public static void logOrderError(String event, String orderId, String errCode) {
        // Nothing is logged without an account. All three values go into one "result" string, for
        // example "accountId: A1  orderId: O9  errorCode: 7".
        if (AppConfig.getInstance().isAccountAvailable()) {
            FirebaseAnalytics fa = FirebaseAnalytics.getInstance(App.instance());
            Bundle bundle = new Bundle();
            bundle.putString("result", "accountId" + ": " + AppConfig.getInstance().getAccountId() + "  " + "orderId" + ": " + orderId + "  " + "errorCode" + ": " + errCode);
            fa.logEvent(event, bundle);
        }
    }

    public static void logFailure(String eventName, String failedMsg) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(App.instance());

        Bundle params = new Bundle();

        // As in logLoadTime, the failure message is dropped when no account is available, and the
        // event name alone is logged.
        if (AppConfig.getInstance().isAccountAvailable()) {
            params.putString("accountId", AppConfig.getInstance().getAccountId());
            params.putString("failedMessage", failedMsg);
        }

        mFirebaseAnalytics.logEvent(eventName, params);
    }

    public static void logAccountEvent(String eventName) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(App.instance());

        Bundle params = new Bundle();

        // The country code and mobile number are sent only together with the account id, taken
        // from AppConfig at call time.
        if (AppConfig.getInstance().isAccountAvailable()) {
            params.putString("accountId", AppConfig.getInstance().getAccountId());
            params.putString("countryCode", AppConfig.getInstance().getCountryCode());
            params.putString("mobile", AppConfig.getInstance().getLocalMobileNumber());
        }

        mFirebaseAnalytics.logEvent(eventName, params);
    }

    public static Bitmap captureView(View captureView, int width, int height) {
        if (captureView == null) {
            return null;
        }

        // EXACTLY specs force the view to the given size whatever its layout params say. Laying it
        // out at the origin then fixes getWidth and getHeight to those measured values, and they
        // size the bitmap.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        captureView.measure(widthSpec, heightSpec);

        captureView.layout(0, 0, captureView.getMeasuredWidth(), captureView.getMeasuredHeight());

        // RGB_565 has no alpha and a new bitmap starts black, so the canvas is filled white first.
        // Transparent parts of the view then come out white.
        Bitmap bitmap = Bitmap.createBitmap(captureView.getWidth(), captureView.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        captureView.draw(canvas);
        return bitmap;
    }


    public static void logUserEvent(String eventName) {
        // Nothing is logged without an account. When one exists, its id also becomes the analytics
        // user id for later events.
        if (AppConfig.getInstance().isAccountAvailable()) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(App.instance());

            mFirebaseAnalytics.setUserId(AppConfig.getInstance().getAccountId());

            Bundle params = new Bundle();

            params.putString("accountId", AppConfig.getInstance().getAccountId());

            mFirebaseAnalytics.logEvent(eventName, params);
        }
    }

    public static void logGamePlay(String url) {
        // This is skipped entirely without an account. Otherwise the url is sent under the fixed
        // event name "event_play_game".
        if (AppConfig.getInstance().isAccountAvailable()) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(App.instance());

            Bundle params = new Bundle();
            params.putString("url", url);
            mFirebaseAnalytics.logEvent("event_play_game", params);
        }
    }

    public static void logEventWithSource(String eventName, String source) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(App.instance());

        Bundle params = new Bundle();

        // utmSource is sent only together with the account id.
        if (AppConfig.getInstance().isAccountAvailable()) {
            params.putString("accountId", AppConfig.getInstance().getAccountId());
            params.putString("utmSource", source);
        }

        mFirebaseAnalytics.logEvent(eventName, params);
    }

    public static String stripPhoneSeparators(String phoneNumber) {
        // Null and empty input come back unchanged. Only hyphens and spaces are removed: "+1
        // 555-0100" becomes "+15550100", while brackets and dots stay.
        if (TextUtils.isEmpty(phoneNumber)) {
            return phoneNumber;
        }

        return phoneNumber.replaceAll("-", "").replaceAll(" ", "");
    }

    public static int getVersionCode(Context context) {
        // The result stays 0 if the package lookup throws.
        int versionCode = 0;
        //获取软件版本号，对应AndroidManifest.xml下android:versionCode
        try {
            versionCode = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }
        return versionCode;
    }

    /**
     * This must run off the main thread. It returns an empty string, not null, when no id is
     * available or the lookup throws.
     */
    @WorkerThread
    public static String getAdvertisingId(Context context) {
        String gaid = null;
        try {
            AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (idInfo != null) {
                gaid = idInfo.getId();
            }
        } catch (Exception e) {
            AppLog.error("FoReport, getAdvertisingId error: " + e);
        }
        if (null == gaid) {
            gaid = "";
        }
        return gaid;
    }

    public static int getAppIconRes() {
        // The result stays 0 when the lookup fails, and 0 is never a valid resource id.
        int drawableRes = 0;
        //获取应用图标资源，对应AndroidManifest.xml下android:icon
        try {
            Context context = App.instance();
            drawableRes = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).applicationInfo.icon;
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }
        return drawableRes;
    }

    public static String getVersionName(Context context) {
        // The result starts as an empty string and is kept if the lookup throws.
        String versionName = "";
        //获取软件版本名，对应AndroidManifest.xml下android:versionName
        try {
            versionName = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }
        return versionName;
    }

    public static CharSequence linkifyHtml(String html, TextListener listener) {
        // Empty or null html gives an empty result. Otherwise each URLSpan from Html.fromHtml gets
        // a ClickableSpan over the same range with the same flags, so a tap can hand the raw href
        // to listener.
        if (TextUtils.isEmpty(html)) {
            return "";
        }
        Spanned text = Html.fromHtml(html);
        URLSpan[] currentSpans = text.getSpans(0, text.length(), URLSpan.class);
        SpannableStringBuilder buffer = new SpannableStringBuilder(text);
        for (final URLSpan urlSpan : currentSpans) {
            int start = buffer.getSpanStart(urlSpan);
            int end = buffer.getSpanEnd(urlSpan);
            int flags = buffer.getSpanFlags(urlSpan);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    if (listener != null) {
                        listener.onText(urlSpan.getURL());
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {// 去除超链接的下划线
                    ds.setUnderlineText(false);
                    super.updateDrawState(ds);
                }
            };
            // The original URLSpan is left in the buffer; the new span is only added on top of the
            // same range.
            buffer.setSpan(clickableSpan, start, end, flags);
        }
        return buffer;
    }

    public static void setHtmlText(Context context, TextView textView, String content) {
        // Links open through openUrl. LinkMovementMethod is needed for the spans to receive taps
        // at all.
        textView.setText(linkifyHtml(content, link -> openUrl(context, link)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(context.getResources().getColor(android.R.color.transparent)); // 去除点击时的背景色
    }

    public static List<CountryCodesVO> loadCountryCodes() {
        // The asset is re-read and parsed on every call. A null parse result returns null;
        // otherwise the regions from excludedRegions are removed.
        String json = readAssetFile("CountryCodes.json");

        List<CountryCodesVO> countryList = JSON.parseArray(json, CountryCodesVO.class);

        if (countryList == null) {
            return null;
        }

        // Removal goes through the iterator so the list can change while it is walked.
        Iterator<CountryCodesVO> it = countryList.iterator();
        while (it.hasNext()) {
            CountryCodesVO each = it.next();
            if (excludedRegions().contains(each.getRegion())) {
                it.remove();
            }
        }

        // Sorting uses CountryCodesVO's own natural ordering, so the type must be Comparable.
        Collections.sort(countryList);
        return countryList;
    }

    /** The main region of a calling code: the first of its regions in CountryCodes.json (US for 1). */
    public static String mainRegion(String code) {
        // Unlike loadCountryCodes, this list is neither filtered nor sorted, so the first match
        // follows file order. An unknown code gives an empty string.
        for (CountryCodesVO vo : JSON.parseArray(readAssetFile("CountryCodes.json"), CountryCodesVO.class)) {
            if (TextUtils.equals(vo.getCode(), code)) {
                return vo.getRegion();
            }
        }
        return "";
    }

    public static void showFollowDialog(Context context) {
        // Each row dismisses the sheet before opening its page. The listeners are attached after
        // show(), which still works because the views are already inflated and set as content.
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        View view = View.inflate(context, R.layout.dialog_follow_layout, null);

        LinearLayout facebookLayout = view.findViewById(R.id.follow_facebook_layout);
        LinearLayout instagramLayout = view.findViewById(R.id.follow_instagram_layout);

        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.show();

        facebookLayout.setOnClickListener(v -> openFacebook(bottomSheetDialog, context, v));
        instagramLayout.setOnClickListener(v -> openInstagram(bottomSheetDialog, context, v));
    }

    private static String readAssetFile(String fileName) {

        String json = "";
        try {

            // The buffer is sized by available() and filled by one read. A read of 0 or fewer
            // bytes yields an empty string, and so does any logged exception. The bytes are
            // decoded as UTF-8.
            InputStream is = App.instance().getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            int ret = is.read(buffer);

            if (ret <= 0) {
                return json;
            }

            json = new String(buffer, StandardCharsets.UTF_8);

            is.close();

        } catch (Exception e) {
            AppLog.error("getJson error ==> " + e.getMessage());
        }
        return json;
    }

    public static CountryCodesVO findCountryByRegion(String region) {
        // The match on region ignores case and uses the filtered list. With no match,
        // getLocalCountry is returned, so an unknown region yields the device's own country or its
        // US default.
        List<CountryCodesVO> countryList = loadCountryCodes();
        for (CountryCodesVO vo : countryList) {
            if (vo.getRegion().equalsIgnoreCase(region)) {
                return vo;
            }
        }

        return getLocalCountry();
    }

    private static List<String> excludedRegions() {

        // Regions listed here are dropped from every list loadCountryCodes returns. They therefore
        // can never match in findCountryByRegion or getLocalCountry.
        return Arrays.asList("MA");
    }

    public static String getInstallerName(Context context) {
        // A null context, a thrown lookup or a null installer all give "unknown".
        String installerPackageName = null;
        if (context != null) {
            try {
                installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            } catch (Exception e) {
                AppLog.error("getInstallerName error: " + e.getMessage());
            }
        }

        if (installerPackageName == null) {
            installerPackageName = "unknown";
        }

        return installerPackageName;
    }


    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getLanguageName() {

        // The device language code, such as "en", is mapped to its display name from
        // Languages.json, ignoring case. The raw code is returned when the file does not parse or
        // has no entry for it.
        String json = readAssetFile("Languages.json");

        List<LanguagesVO> languageList = JSON.parseArray(json, LanguagesVO.class);

        if (languageList == null) {
            return Locale.getDefault().getLanguage();
        }

        for (LanguagesVO each : languageList) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase(each.getCode())) {
                return each.getName();
            }
        }

        return Locale.getDefault().getLanguage();
    }

    public static String buildSign(String reqId, String nonce) {

        // The concatenation order is key B, key A, reqId, then nonce. Any change in that order
        // changes the uppercase MD5 hex result.
        return md5Upper(ApiConfig.getDecryptedKeyB() + ApiConfig.getDecryptedKeyA() + reqId + nonce);
    }

    public static CountryCodesVO getLocalCountry() {
        // The device country from Locale, such as "DE", is matched against the filtered list,
        // ignoring case.
        List<CountryCodesVO> countryList = loadCountryCodes();
        for (CountryCodesVO vo : countryList) {
            if (vo.getRegion().equalsIgnoreCase(Locale.getDefault().getCountry())) {
                return vo;
            }
        }

        // When no entry matches, a fixed United States record with calling code "1" and region
        // "US" is returned.
        CountryCodesVO vo = new CountryCodesVO();
        vo.setCode("1");
        vo.setEn("United States");
        vo.setPinyin("MEIGUO");
        vo.setRegion("US");
        vo.setZh("美国");

        return vo;
    }


    /**
     * 得到a到b范围之间的随机数（包含a和b）
     */
    public static int randomInt(int a, int b) {
        // Math.random() is in [0,1), so the product truncates to 0..b−a. With a=3 and b=5, random
        // × 3 gives 0, 1 or 2, so the result is 3, 4 or 5.
        return (a + (int) (Math.random() * (b - a + 1)));
    }


    public static String formatDisplayName(String msg_to, String appCallId) {

        // This turns a call target into display text, and empty input gives an empty string. The
        // checks run in order, and the first prefix that matches decides the result.
        if (TextUtils.isEmpty(msg_to)) {
            return "";
        }

        // The conference prefix gives the localized conference label and nothing of the number.
        if (msg_to.startsWith("+10651065")) {
            return App.instance().getString(R.string.conference);
        } else if (msg_to.startsWith("+1010")) {
            // Every "+1010" is removed and one "+" is put back, so "+10108612345" becomes
            // "+8612345".
            return "+" + msg_to.replace("+1010", "");
        } else if (msg_to.contains("+10651066")) {
            // A "+10651066" anywhere in the target is looked up in the record data by appCallId to
            // find its service number. An unmapped id shows the incoming label instead.
            Map<String, String> map = AppConfig.getInstance().getRecordData();
            if (map != null && map.containsKey(appCallId)) {
                String serviceNumber = map.get(appCallId);
                // A stored number without "+" gets one added; a null stored number is returned as
                // null.
                if (serviceNumber != null && !serviceNumber.startsWith("+")) {
                    return "+" + serviceNumber;
                }
                return serviceNumber;
            } else {
                return App.instance().getString(R.string.in_coming);
            }
        } else if (msg_to.startsWith("+")) {
            return msg_to;
        }

        return "+" + msg_to;
    }

    public static boolean containsChinese(String msg) {
        // The range covers the common CJK ideographs block. A single such character anywhere in
        // msg is enough for true.
        String pattern = "[\u4E00-\u9FA5]";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(msg);
        if (m.find()) {
            return true;
        }
        return false;
    }


    public static boolean hideKeyboard(Context context, View view) {
        // This returns false for null arguments or a missing input manager, and otherwise whatever
        // hideSoftInputFromWindow reports.
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return false;
            }
            return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        } else {
            return false;
        }
    }

    public static void goToVipDetail(Context context) {

        // Without stored subscription info the plain subscriptions page opens. With a subscription
        // id, the sku and package are added as query parameters.
        String skuId = null;
        String packName = null;
        VipInfoVO vipInfoVO = AppConfig.getInstance().getVipInfo();

        if (vipInfoVO != null) {
            VipInfoVO.GoogleSubscriptionBean bean = vipInfoVO.getGoogleSubscription();

            if (bean != null) {
                skuId = bean.getSubscriptionId();
                packName = bean.getPackageName();
            }
        }

        StringBuilder builder = new StringBuilder();
        builder.append("https://play.google.com/store/account/subscriptions");

        if (skuId != null) {
            builder.append("?sku=");
            builder.append(skuId);
            builder.append("&package=");
            builder.append(packName);
        }

        AppLog.debug("goToVipDetail, path= " + builder.toString());

        Uri data = Uri.parse(builder.toString());

        Intent intent = new Intent(Intent.ACTION_VIEW, data);

        startActivityCompat(context, intent);
    }

    public static boolean isMobileNumber(String phoneNumber) {

        // matches() must cover the whole string: a leading 1, a second character from the class,
        // then exactly nine digits, 11 characters in all, as in "13812345678".
        String regularExpression = "1[3,4,5,6,7,8,9]\\d{9}";
        Pattern pattern = Pattern.compile(regularExpression);
        Matcher matcher = pattern.matcher(phoneNumber);
        return matcher.matches();

    }

    public static boolean isNetworkAvailable(Context context) {
        // The result is true only with an active network that is both available and connected. A
        // null active network counts as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }

    public static boolean isXiaomi() {

        // Only the brand string is compared, ignoring case; the manufacturer is not checked.
        return "xiaomi".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isChinese() {

        // Only the language is compared, so any "zh" locale counts whatever its country.
        return Locale.CHINA.getLanguage().equals(getLanguage());
    }

    private static void openUrl(Context context, String url) {
        // A null url is ignored. Any other string is parsed and handed to an ACTION_VIEW intent.
        if (url == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        startActivityCompat(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    private static void openFacebook(BottomSheetDialog dialog, Context context, View v) {

        // The sheet is dismissed first. If starting the app-scheme link throws, for example when
        // no app handles it, the web link is opened instead.
        dialog.dismiss();

        try {
            startActivityCompat(context, new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000")));
        } catch (Exception e) {
            startActivityCompat(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage")));
        }
    }

    private static void openInstagram(BottomSheetDialog dialog, Context context, View v) {
        dialog.dismiss();
        try {
            Intent instagram = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/example_page"));
            // Binding the intent to the app's package makes startActivity throw when that app is
            // missing, which sends control to the web-link fallback.
            instagram.setPackage("com.instagram.android");
            startActivityCompat(context, instagram);
        } catch (Exception e) {
            startActivityCompat(context, new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/example_page")));
        }
    }

    private static void logReviewResult(Task task) {
        AppLog.debug("OnCompleteListener: " + task);
    }

    private static void launchReview(ReviewManager manager, Activity activity, Task<ReviewInfo> request) {
        // The review flow can only start with a ReviewInfo from a successful request. A failed
        // request only logs its exception message.
        if (request.isSuccessful()) {
            // We can get the ReviewInfo object
            ReviewInfo reviewInfo = request.getResult();
            // The flow's completion is only logged; nothing else waits on it.
            Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
            flow.addOnCompleteListener(AppUtils::logReviewResult
            );
        } else {
            AppLog.warn(request.getException().getMessage());
        }
    }

    private static void fetchAndSaveUser(String[] userIds, String username, int isFriend, EMValueCallBack<Map<String, EMUserInfo>> callBack) {
        // This runs on the IO thread, started from searchUser. The profile data for userIds is
        // fetched and username is looked up in the result map.
        EMClient.getInstance().userInfoManager().fetchUserInfoByUserId(userIds, new EMValueCallBack<Map<String, EMUserInfo>>() {
            @Override
            public void onSuccess(Map<String, EMUserInfo> value) {

                EMUserInfo user = value.get(username);
                // A missing entry is reported to callBack as USER_NOT_FOUND, and nothing is
                // written.
                if (user == null) {
                    if (callBack != null) {
                        callBack.onError(EMError.USER_NOT_FOUND, "user not found");
                    }
                    return;
                }

                AppLog.debug("searchImUser fetchUser userIds onSuccess Nickname: " + user.getNickname());
                AppLog.debug("searchImUser fetchUser userIds onSuccess UserId: " + user.getUserId());

                // The nickname is passed through getBase4Str. When that gives an empty result, a
                // name is built from the last four characters of username, so "abc123456" becomes
                // "User-3456".
                String tempNickname = EaseUserUtils.getBase4Str(user.getNickname());

                if (TextUtils.isEmpty(tempNickname)) {
                    int length = username.length();
                    tempNickname = "User-" + username.substring(length - 4, length);
                }

                String _nickname = tempNickname;
                String ext = user.getExt();

                UserDao userDao = DatabaseManager.getInstance(App.instance()).getUserDao();
                if (userDao != null) {
                    // New users are inserted with all their fields. Known users only get their
                    // nickname, phone and ext updated, plus the friend flag when isFriend ≥ 0, so
                    // −1 leaves the stored flag alone.
                    if (userDao.findByUsername(username) == null) {
                        EaseUser ease_user = new EaseUser();
                        ease_user.setUsername(user.getUserId());
                        ease_user.setNickname(_nickname);
                        ease_user.setBirth(user.getBirth());
                        ease_user.setSign(EaseUserUtils.getBase4Str(user.getSignature()));
                        ease_user.setPhone(EaseUserUtils.encodeNumber(user.getPhoneNumber()));
                        ease_user.setContact(ease_user.getContact());
                        ease_user.setIsFriend(isFriend);
                        if (!TextUtils.isEmpty(ext)) {
                            ease_user.setExt(user.getExt());
                        }

                        // The user's initial letter is filled in before the entity is built from
                        // the EaseUser.
                        EaseCommonUtils.setUserInitialLetter(ease_user);

                        UserEntity entity = UserEntity.parseParent(ease_user);
                        userDao.insert(entity);
                    } else {
                        userDao.updateNickname(_nickname, username);
                        if (isFriend >= 0) {
                            userDao.updateIsFriend(isFriend, username);
                        }

                        userDao.updatePhone(EaseUserUtils.encodeNumber(user.getPhoneNumber()), username);
                        userDao.updateExt(user.getExt(), username);
                    }

                    // Conversations are refreshed so the new name shows, and callBack receives the
                    // whole fetched map. If the DAO is null, neither callback method is called.
                    ChatManager.getInstance().refreshConversations();
                    if (callBack != null) {
                        callBack.onSuccess(value);
                    }
                }


            }

            @Override
            public void onError(int error, String errorMsg) {
                AppLog.debug("searchImUser fetchUser userIds onError errorMsg: " + errorMsg);
                if (callBack != null) {
                    callBack.onError(error, errorMsg);
                }
            }
        });
    }

    public static void requestAppReview(Activity activity) {

        // requestReviewFlow is asynchronous. launchReview runs when it completes, whether it
        // succeeded or failed.
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(requestTask -> launchReview(manager, activity, requestTask)
        );
    }

    /**
     * 获取32位MD5加密(大写)字符串
     *
     * @param plainText 加密明文
     */
    public static String md5Upper(String plainText) {
        // The platform-default bytes of plainText are hashed, and each digest byte becomes two
        // uppercase hex digits. Any exception, including a null input, returns an empty string.
        String result = "";
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        try {
            // 获取 messageDigest对象
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(plainText.getBytes());
            // 获得密文
            byte[] byteDigest = md.digest();
            // 把密文转换成十六进制的字符串形式
            int j = byteDigest.length;
            char buf[] = new char[j * 2];
            int k = 0;
            for (byte byte0 : byteDigest) {
                // The byte is sign-extended, then shifted and masked to get the high nibble. For
                // byte 0xAB (−85), 0xFFFFFFAB >>> 4 & 0xf is 0xA and 0xAB & 0xf is 0xB, giving
                // "AB". Sixteen digest bytes yield 32 characters.
                buf[k++] = hexDigits[byte0 >>> 4 & 0xf];
                buf[k++] = hexDigits[byte0 & 0xf];
            }
            // 字符数组组合成字符串返回
            result = new String(buf);
        } catch (Exception e) {
            AppLog.error("md5 " + plainText + "error", e);
        }
        return result;
    }

    /**
     * 获取32位MD5加密(小写)字符串
     *
     * @param plainText 加密明文
     */
    public static String md5Lower(String plainText) {
        // The steps are the same as in md5Upper but with a lowercase digit table, so 0xAB becomes
        // "ab"; only the letter case differs.
        String result = "";
        char[] hexDigits = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(plainText.getBytes());
            byte b[] = md.digest();
            int j = b.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (byte byte0 : b) {
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            result = new String(str);
        } catch (Exception e) {
            AppLog.error("md5 " + plainText + "error", e);
        }
        return result;
    }

    public static boolean isValidPhoneNumber(String countryRegion, String countryCode, String phoneNumber) {

        // The checks run in a fixed order, and the first failing check decides: empty input, a
        // "00" prefix, one character repeated throughout, a China (86) number failing
        // isMobileNumber, a length outside 7..13, a run of five stepping characters, and then five
        // equal digits in a row.
        if (phoneNumber == null || phoneNumber.length() == 0)
            return false;

        if (phoneNumber.startsWith("00")) {
            return false;
        }

        //检查是否全是一个字符号码
        boolean isAllSameChar = true;
        // Every character is compared with the first, so "7777777" is rejected.
        char[] body = phoneNumber.toCharArray();
        for (char c : body) {
            if (body[0] != c) {
                isAllSameChar = false;
                break;
            }
        }
        if (isAllSameChar) return false;

        // For 86 the number must also be an 11-character mobile form, so only numbers that
        // isMobileNumber accepts get past this point.
        if (TextUtils.equals(countryCode, "86") && !isMobileNumber(phoneNumber)) {
            return false;
        }

        // The length bounds apply to every country before the per-country rules. Those rules may
        // narrow the length further but never widen it.
        if (phoneNumber.length() < 7 || phoneNumber.length() > 13) {
            return false;
        }

        // Any run of five characters stepping up or down by one, such as "12345" or "98765",
        // rejects the number.
        if (hasRepeatingSequence(phoneNumber, 5)) {
            return false;
        }

        // The backreference matches one digit followed by four copies of it, so "6100000789" is
        // rejected because of "00000".
        if (Pattern.compile("([\\d])\\1{4}").matcher(phoneNumber).find()) {
            return false;
        }

        // From here a single branch decides. CA and US are chosen by region, and every other rule
        // by calling code. Every other branch requires a fixed length and a listed mobile prefix;
        // for example, 49 accepts 10 or 11 digits starting 15, 16 or 17.
        if (TextUtils.equals("CA", countryRegion)) {
            // The code and number are joined, so "1" plus ten digits is 11 characters. The joined
            // number must start with an entry of PhoneNumberFormatter.nanpAreaCodesSubset.
            String e164Number = countryCode + phoneNumber;
            boolean isInCanada = false;
            for (String areaCode : PhoneNumberFormatter.nanpAreaCodesSubset) {
                if (e164Number.startsWith(areaCode)) {
                    isInCanada = true;
                    break;
                }
            }
            return isInCanada && e164Number.length() == 11;
        } else if (TextUtils.equals("US", countryRegion)) {
            // US numbers use the same joined 11-character test, but against the full nanpAreaCodes
            // list instead of the subset.
            String e164Number = countryCode + phoneNumber;
            boolean isInNanp = false;
            for (String areaCode : PhoneNumberFormatter.nanpAreaCodes) {
                if (e164Number.startsWith(areaCode)) {
                    isInNanp = true;
                    break;
                }
            }
            return isInNanp && e164Number.length() == 11;
        } else if (TextUtils.equals("20", countryCode)) {
            //Egypt
            return (phoneNumber.length() == 10 && (phoneNumber.startsWith("10") || phoneNumber.startsWith("11") || phoneNumber.startsWith("12") || phoneNumber.startsWith("15")));
        } else if (TextUtils.equals("27", countryCode)) {
            //South Africa
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("6") || phoneNumber.startsWith("70")
                    || phoneNumber.startsWith("71") || phoneNumber.startsWith("72") || phoneNumber.startsWith("73")
                    || phoneNumber.startsWith("74") || phoneNumber.startsWith("76") || phoneNumber.startsWith("78")
                    || phoneNumber.startsWith("79") || phoneNumber.startsWith("81") || phoneNumber.startsWith("82")
                    || phoneNumber.startsWith("83") || phoneNumber.startsWith("84") || phoneNumber.startsWith("85")
                    || phoneNumber.startsWith("872")));
        } else if (TextUtils.equals("30", countryCode)) {
            //Greece
            return (phoneNumber.length() == 10 && (phoneNumber.startsWith("69")));
        } else if (TextUtils.equals("31", countryCode)) {
            //The Netherlands
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("6") || phoneNumber.startsWith("970")));
        } else if (TextUtils.equals("32", countryCode)) {
            //Belgium
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("460") || phoneNumber.startsWith("4670")
                    || phoneNumber.startsWith("468") || phoneNumber.startsWith("47") || phoneNumber.startsWith("48")
                    || phoneNumber.startsWith("49")));
        } else if (TextUtils.equals("33", countryCode)) {
            //France
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("6") || phoneNumber.startsWith("7")));
        } else if (TextUtils.equals("34", countryCode)) {
            //Spain
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("6") || phoneNumber.startsWith("71")
                    || phoneNumber.startsWith("72") || phoneNumber.startsWith("73") || phoneNumber.startsWith("74")));
        } else if (TextUtils.equals("36", countryCode)) {
            //Hungary
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("20") || phoneNumber.startsWith("30")
                    || phoneNumber.startsWith("31") || phoneNumber.startsWith("70")));
        } else if (TextUtils.equals("39", countryCode)) {
            //Italy
            return (phoneNumber.length() == 10 && (phoneNumber.startsWith("3")));
        } else if (TextUtils.equals("40", countryCode)) {
            //Romania
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("7")));
        } else if (TextUtils.equals("41", countryCode)) {
            //Switzerland
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("75") || phoneNumber.startsWith("76")
                    || phoneNumber.startsWith("77") || phoneNumber.startsWith("78") || phoneNumber.startsWith("79")));
        } else if (TextUtils.equals("43", countryCode)) {
            //Austria
            return (phoneNumber.length() == 10 && (phoneNumber.startsWith("644") || phoneNumber.startsWith("65")
                    || phoneNumber.startsWith("67") || phoneNumber.startsWith("68") || phoneNumber.startsWith("69")));
        } else if (TextUtils.equals("44", countryCode)) {
            //United Kingdom
            return (phoneNumber.length() == 10 && phoneNumber.startsWith("7") && !phoneNumber.startsWith("70"));
        } else if (TextUtils.equals("45", countryCode)) {
            //Denmark
            return (phoneNumber.length() == 8 && (phoneNumber.startsWith("2") || phoneNumber.startsWith("30")
                    || phoneNumber.startsWith("31") || phoneNumber.startsWith("32") || phoneNumber.startsWith("40")
                    || phoneNumber.startsWith("41") || phoneNumber.startsWith("42") || phoneNumber.startsWith("50")
                    || phoneNumber.startsWith("51") || phoneNumber.startsWith("52") || phoneNumber.startsWith("53")
                    || phoneNumber.startsWith("60") || phoneNumber.startsWith("61") || phoneNumber.startsWith("71")
                    || phoneNumber.startsWith("81") || phoneNumber.startsWith("91") || phoneNumber.startsWith("92")
                    || phoneNumber.startsWith("93")));
        } else if (TextUtils.equals("46", countryCode)) {
            //Sweden
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("252") || phoneNumber.startsWith("254")
                    || phoneNumber.startsWith("376") || phoneNumber.startsWith("518") || phoneNumber.startsWith("519")
                    || phoneNumber.startsWith("592") || phoneNumber.startsWith("593") || phoneNumber.startsWith("673")
                    || phoneNumber.startsWith("674") || phoneNumber.startsWith("675") || phoneNumber.startsWith("676")
                    || phoneNumber.startsWith("70") || phoneNumber.startsWith("71") || phoneNumber.startsWith("72")
                    || phoneNumber.startsWith("73") || phoneNumber.startsWith("75") || phoneNumber.startsWith("76")
                    || phoneNumber.startsWith("79")));
        } else if (TextUtils.equals("47", countryCode)) {
            //Norway
            return (phoneNumber.length() == 8 && (phoneNumber.startsWith("4") || phoneNumber.startsWith("58")
                    || phoneNumber.startsWith("59") || phoneNumber.startsWith("9")));
        } else if (TextUtils.equals("48", countryCode)) {
            //Poland
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("5") || phoneNumber.startsWith("6")
                    || phoneNumber.startsWith("7") || phoneNumber.startsWith("8")));
        } else if (TextUtils.equals("49", countryCode)) {
            //Germany
            return ((phoneNumber.length() == 10 || phoneNumber.length() == 11) && (phoneNumber.startsWith("15") || phoneNumber.startsWith("16") || phoneNumber.startsWith("17")));
        } else if (TextUtils.equals("51", countryCode)) {
            //Peru
            return (phoneNumber.length() == 9 && phoneNumber.startsWith("9"));
        } else if (TextUtils.equals("52", countryCode)) {
            //Mexico
            return (phoneNumber.length() == 10 && !phoneNumber.startsWith("0"));
        } else if (TextUtils.equals("56", countryCode)) {
            //Chile
            return phoneNumber.length() == 9 && phoneNumber.startsWith("9");
        } else if (TextUtils.equals("57", countryCode)) {
            //Colombia
            return (phoneNumber.length() == 10 && (phoneNumber.startsWith("30") || phoneNumber.startsWith("31")
                    || phoneNumber.startsWith("32") || phoneNumber.startsWith("33") || phoneNumber.startsWith("35")));
        } else if (TextUtils.equals("58", countryCode)) {
            //Venezuela
            return (phoneNumber.length() == 10 && (phoneNumber.startsWith("412") || phoneNumber.startsWith("414")
                    || phoneNumber.startsWith("416") || phoneNumber.startsWith("424") || phoneNumber.startsWith("426")));
        } else if (TextUtils.equals("60", countryCode)) {
            //Malaysia
            return ((phoneNumber.length() == 9 || phoneNumber.length() == 10) && phoneNumber.startsWith("1"));
        } else if (TextUtils.equals("61", countryCode)) {
            //Australia
            return phoneNumber.length() == 9 && phoneNumber.startsWith("4");
        } else if (TextUtils.equals("62", countryCode)) {
            //Indonesia
            return ((phoneNumber.length() == 11 || phoneNumber.length() == 10) && (phoneNumber.startsWith("8")));
        } else if (TextUtils.equals("63", countryCode)) {
            //Philippines
            return (phoneNumber.length() == 10 && (phoneNumber.startsWith("9") || phoneNumber.startsWith("813") || phoneNumber.startsWith("817")));
        } else if (TextUtils.equals("64", countryCode)) {
            //New Zealand
            return ((phoneNumber.length() == 8 || phoneNumber.length() == 9 || phoneNumber.length() == 10) && phoneNumber.startsWith("2"));
        } else if (TextUtils.equals("65", countryCode)) {
            //Singapore
            return (phoneNumber.length() == 8 && (phoneNumber.startsWith("8") || phoneNumber.startsWith("9")));
        } else if (TextUtils.equals("66", countryCode)) {
            //Thailand
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("6") || phoneNumber.startsWith("8") || phoneNumber.startsWith("9")));
        } else if (TextUtils.equals("81", countryCode)) {
            //Japan
            return (phoneNumber.length() == 10 && (phoneNumber.startsWith("70") || phoneNumber.startsWith("80") || phoneNumber.startsWith("90")));
        } else if (TextUtils.equals("82", countryCode)) {
            //South Korea
            return (phoneNumber.length() == 10 && (phoneNumber.startsWith("10") || phoneNumber.startsWith("11") || phoneNumber.startsWith("16")
                    || phoneNumber.startsWith("17") || phoneNumber.startsWith("18") || phoneNumber.startsWith("19")));
        } else if (TextUtils.equals("84", countryCode)) {
            //Vietnam
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("3") || phoneNumber.startsWith("7")
                    || phoneNumber.startsWith("8") || phoneNumber.startsWith("9") || phoneNumber.startsWith("56")
                    || phoneNumber.startsWith("58") || phoneNumber.startsWith("59")));
        } else if (TextUtils.equals("90", countryCode)) {
            //Turkey
            return (phoneNumber.length() == 10 && (phoneNumber.startsWith("50") || phoneNumber.startsWith("51") || phoneNumber.startsWith("53")
                    || phoneNumber.startsWith("54") || phoneNumber.startsWith("55")));
        } else if (TextUtils.equals("91", countryCode)) {
            //India
            return (phoneNumber.length() == 10 && (phoneNumber.startsWith("7") || phoneNumber.startsWith("8") || phoneNumber.startsWith("9")));
        } else if (TextUtils.equals("92", countryCode)) {
            //Pakistan
            return (phoneNumber.length() == 10 && (phoneNumber.startsWith("3")));
        } else if (TextUtils.equals("93", countryCode)) {
            //Afghanistan
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("7")));
        } else if (TextUtils.equals("94", countryCode)) {
            //Sri Lanka
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("7")));
        } else if (TextUtils.equals("95", countryCode)) {
            //Myanmar
            return (phoneNumber.length() == 10 && (phoneNumber.startsWith("9")));
        } else if (TextUtils.equals("213", countryCode)) {
            //Algeria
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("5") || phoneNumber.startsWith("6")
                    || phoneNumber.startsWith("7") || phoneNumber.startsWith("90")));
        } else if (TextUtils.equals("234", countryCode)) {
            //Nigeria
            return (phoneNumber.length() == 10 && (phoneNumber.startsWith("70") || phoneNumber.startsWith("80")
                    || phoneNumber.startsWith("81") || phoneNumber.startsWith("90")));
        } else if (TextUtils.equals("251", countryCode)) {
            //Ethiopia
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("9")));
        } else if (TextUtils.equals("254", countryCode) || TextUtils.equals("967", countryCode)) {
            //Kenya or Yemen
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("7")));
        } else if (TextUtils.equals("261", countryCode)) {
            //Madagascar
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("3")));
        } else if (TextUtils.equals("297", countryCode)) {
            //Aruba
            return (phoneNumber.length() == 7 && (phoneNumber.startsWith("56") || phoneNumber.startsWith("59")
                    || phoneNumber.startsWith("63") || phoneNumber.startsWith("64") || phoneNumber.startsWith("66")
                    || phoneNumber.startsWith("69") || phoneNumber.startsWith("73") || phoneNumber.startsWith("74")
                    || phoneNumber.startsWith("99")));
        } else if (TextUtils.equals("351", countryCode)) {
            //Portugal
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("169") || phoneNumber.startsWith("189") || phoneNumber.startsWith("609")
                    || phoneNumber.startsWith("639") || phoneNumber.startsWith("659") || phoneNumber.startsWith("669") || phoneNumber.startsWith("9")));
        } else if (TextUtils.equals("357", countryCode)) {
            //Cyprus
            return (phoneNumber.length() == 8 && (phoneNumber.startsWith("94") || phoneNumber.startsWith("95")
                    || phoneNumber.startsWith("96") || phoneNumber.startsWith("97") || phoneNumber.startsWith("99")));
        } else if (TextUtils.equals("358", countryCode)) {
            //Finland
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("4") || phoneNumber.startsWith("50")));
        } else if (TextUtils.equals("372", countryCode)) {
            //Estonia
            return ((phoneNumber.length() == 8 || phoneNumber.length() == 7) && (phoneNumber.startsWith("5")));
        } else if (TextUtils.equals("380", countryCode)) {
            //Ukraine
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("9") || phoneNumber.startsWith("50")
                    || phoneNumber.startsWith("63") || phoneNumber.startsWith("66") || phoneNumber.startsWith("67")
                    || phoneNumber.startsWith("68") || phoneNumber.startsWith("73")));
        } else if (TextUtils.equals("385", countryCode)) {
            //Croatia
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("901") || phoneNumber.startsWith("91") || phoneNumber.startsWith("92")
                    || phoneNumber.startsWith("95") || phoneNumber.startsWith("98") || phoneNumber.startsWith("99")));
        } else if (TextUtils.equals("852", countryCode)) {
            //Hong Kong
            return (phoneNumber.length() == 8 && (phoneNumber.startsWith("17") || phoneNumber.startsWith("48") || phoneNumber.startsWith("49")
                    || phoneNumber.startsWith("5") || phoneNumber.startsWith("6") || phoneNumber.startsWith("8")
                    || phoneNumber.startsWith("9")));
        } else if (TextUtils.equals("853", countryCode)) {
            //Macau
            return (phoneNumber.length() == 8 && (phoneNumber.startsWith("6")));
        } else if (TextUtils.equals("855", countryCode)) {
            //Cambodia
            return (phoneNumber.length() == 8 || phoneNumber.length() == 9) && !phoneNumber.startsWith("0");
        } else if (TextUtils.equals("856", countryCode)) {
            //Laos
            return (phoneNumber.length() == 10 && (phoneNumber.startsWith("20")));
        } else if (TextUtils.equals("880", countryCode)) {
            //Bangladesh
            return (phoneNumber.length() == 10 && (phoneNumber.startsWith("13") || phoneNumber.startsWith("14")
                    || phoneNumber.startsWith("15") || phoneNumber.startsWith("16") || phoneNumber.startsWith("17")
                    || phoneNumber.startsWith("18") || phoneNumber.startsWith("19")));
        } else if (TextUtils.equals("886", countryCode)) {
            //Taiwan
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("9")));
        } else if (TextUtils.equals("960", countryCode)) {
            //Maldives
            return (phoneNumber.length() == 7 && (phoneNumber.startsWith("7") || phoneNumber.startsWith("9")));
        } else if (TextUtils.equals("961", countryCode)) {
            //Lebanon
            return (phoneNumber.length() == 8 && (phoneNumber.startsWith("3") || phoneNumber.startsWith("70")
                    || phoneNumber.startsWith("71") || phoneNumber.startsWith("76") || phoneNumber.startsWith("78")
                    || phoneNumber.startsWith("79") || phoneNumber.startsWith("81")));
        } else if (TextUtils.equals("962", countryCode)) {
            //Jordan
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("77") || phoneNumber.startsWith("78") || phoneNumber.startsWith("79")));
        } else if (TextUtils.equals("964", countryCode)) {
            //Iraq
            return (phoneNumber.length() == 10 && (phoneNumber.startsWith("7")));
        } else if (TextUtils.equals("965", countryCode)) {
            //Kuwait
            return (phoneNumber.length() == 8 && (phoneNumber.startsWith("5") || phoneNumber.startsWith("6") || phoneNumber.startsWith("9")));
        } else if (TextUtils.equals("968", countryCode)) {
            //Oman
            return (phoneNumber.length() == 8 && (phoneNumber.startsWith("9") || phoneNumber.startsWith("71") || phoneNumber.startsWith("79")));
        } else if (TextUtils.equals("970", countryCode)) {
            //Palestinian Territory
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("56") || phoneNumber.startsWith("59")));
        } else if (TextUtils.equals("971", countryCode) || TextUtils.equals("966", countryCode)) {
            //United Arab Emirates or Saudi Arabia
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("5")));
        } else if (TextUtils.equals("972", countryCode)) {
            //Israel
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("5")));
        } else if (TextUtils.equals("973", countryCode)) {
            //Bahrain
            return (phoneNumber.length() == 8 && (phoneNumber.startsWith("3") || phoneNumber.startsWith("63") || phoneNumber.startsWith("66")));
        } else if (TextUtils.equals("974", countryCode)) {
            //Qatar
            return (phoneNumber.length() == 8 && (phoneNumber.startsWith("28") || phoneNumber.startsWith("3") || phoneNumber.startsWith("5")
                    || phoneNumber.startsWith("6") || phoneNumber.startsWith("7")));
        } else if (TextUtils.equals("976", countryCode)) {
            //Mongolia
            return (phoneNumber.length() == 8 && (phoneNumber.startsWith("8") || phoneNumber.startsWith("9")));
        } else if (TextUtils.equals("977", countryCode)) {
            //Nepal
            return (phoneNumber.length() == 10 && (phoneNumber.startsWith("96") || phoneNumber.startsWith("97") || phoneNumber.startsWith("98")
                    || phoneNumber.startsWith("99")));
        } else if (TextUtils.equals("992", countryCode)) {
            //Tajikistan
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("501") || phoneNumber.startsWith("505") || phoneNumber.startsWith("9")));
        } else if (TextUtils.equals("993", countryCode)) {
            //Turkmenistan
            return (phoneNumber.length() == 8 && (phoneNumber.startsWith("6")));
        } else if (TextUtils.equals("994", countryCode)) {
            //Azerbaijan
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("40") || phoneNumber.startsWith("44") || phoneNumber.startsWith("50")
                    || phoneNumber.startsWith("51") || phoneNumber.startsWith("55") || phoneNumber.startsWith("60")
                    || phoneNumber.startsWith("70") || phoneNumber.startsWith("77")));
        } else if (TextUtils.equals("995", countryCode)) {
            //Georgia
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("5")));
        } else if (TextUtils.equals("996", countryCode)) {
            //Kyrgyzstan
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("51") || phoneNumber.startsWith("54") || phoneNumber.startsWith("55") || phoneNumber.startsWith("56")
                    || phoneNumber.startsWith("57") || phoneNumber.startsWith("62") || phoneNumber.startsWith("70") || phoneNumber.startsWith("77")
                    || phoneNumber.startsWith("79") || phoneNumber.startsWith("99")));
        } else if (TextUtils.equals("998", countryCode)) {
            //Uzbekistan
            return (phoneNumber.length() == 9 && (phoneNumber.startsWith("9")));
        }
        // Codes with no branch, and calling code 1 with a region other than US or CA, pass once
        // the general checks above have passed.
        return true;
    }

    public static boolean hasRepeatingSequence(String string, int window) {
        // This counts runs in which each character differs from the one before by exactly one, up
        // or down, among digits and letters; "12345", "54321" and "abcde" all reach a window of 5.
        // Null returns false.
        if (string == null) {
            return false;
        }
        int count = 1;
        for (int i = 0; i < string.length() - 1; i++) {
            int c = Integer.valueOf(string.charAt(i));
            int d = Integer.valueOf(string.charAt(i + 1));

            // A pair that includes any other character leaves count unchanged instead of resetting
            // it.
            if (inRange(c, '0', '9') || inRange(c, 'A', 'Z') || inRange(c, 'a', 'z')) {
                if (inRange(d, '0', '9') || inRange(d, 'A', 'Z') || inRange(d, 'a', 'z')) {
                    if (Math.abs(d - c) == 1) {
                        count++;
                    } else {
                        count = 1;
                    }
                }
            }

            // The check sits after every pair, so a run is caught as soon as it reaches window
            // characters.
            if (count >= window) {
                return true;
            }
        }
        return false;
    }

    public static boolean inRange(int value, int min, int max) {
        // Equality holds only when min ≤ value ≤ max. Value 5 in 0..9 gives 5 = 5; value 12 gives
        // 12 vs 9, and value −1 gives 0 vs −1.
        return Math.max(min, value) == Math.min(value, max);
    }

    public static boolean isDialableNumber(String phoneNumber) {

        //phoneNumber is null or empty
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }

        // Numbers starting "+0" or "000" are rejected first, and then the special prefixes in both
        // their "+" and "00" forms.
        if (phoneNumber.startsWith("+0") || phoneNumber.startsWith("000")) {
            return false;
        }

        if (phoneNumber.startsWith("+10651065") || phoneNumber.startsWith("+10651066") || phoneNumber.startsWith("+1099") || phoneNumber.startsWith("+1010")
                || phoneNumber.startsWith("0010651065") || phoneNumber.startsWith("0010651066") || phoneNumber.startsWith("001099") || phoneNumber.startsWith("001010")) {
            return false;
        }

        // The branch order matters: "010" must be tested before "00" and "0", because those
        // prefixes also match it. The length ranges include the prefix, so "+8613800138000" is 14
        // characters and passes 10..18.
        if (phoneNumber.startsWith("+")) {
            return phoneNumber.length() >= 10 && phoneNumber.length() <= 18;
        } else if (phoneNumber.startsWith("010")) {
            return phoneNumber.length() >= 12 && phoneNumber.length() <= 18;
        } else if (phoneNumber.startsWith("00")) {
            return phoneNumber.length() >= 11 && phoneNumber.length() <= 17;
        } else if (phoneNumber.startsWith("0")) {
            return phoneNumber.length() >= 4 && phoneNumber.length() <= 13;
        } else {
            // Without a prefix the number must start with 1–9 and have 3 to 12 digits in all, so
            // "911" passes and "12" fails.
            Pattern pattern = Pattern.compile("^[1-9]\\d{2,11}$");
            return pattern.matcher(phoneNumber).matches();
        }
    }

    public static boolean saveImageToGallery(Context context, Bitmap bmp) {
        if (context == null || bmp == null) {
            return false;
        }
        //生成路径
        String root = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES;
        // The image is written to the shared Pictures directory on external storage, named with a
        // millisecond timestamp. The result is what compress reports, and it is false when the
        // folder cannot be made or an exception comes first.
        boolean isSuccess = false;
        FileOutputStream outputStream = null;
        try {
            File appDir = new File(root);
            if (!appDir.exists()) {
                if (!appDir.mkdirs()) {
                    return false;
                }
            }
            String fileName = System.currentTimeMillis() + ".jpg";
            File file = new File(root, fileName);
            outputStream = new FileOutputStream(file);
            //通过io流的方式来压缩保存图片
            isSuccess = bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();

            //保存图片后发送广播通知更新数据库
            Uri uri = Uri.fromFile(file);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        } catch (Exception e) {
            AppLog.error("saveImageToGallery error ==> " + e.getMessage());
        } finally {
            // The stream is closed in finally whether or not writing failed. A failure to close is
            // only logged.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    AppLog.error("saveImageToGallery error ==> " + e.getMessage());
                }
            }
        }
        return isSuccess;
    }

    // 根据用户名拉取用户信息并保存到本地
    public static void searchUser(String username, int isFriend, final EMValueCallBack<Map<String, EMUserInfo>> callBack) {
        // The method returns without calling callBack for an empty name or the current user's own
        // id, so callers waiting on callBack get no reply in those cases.
        if (TextUtils.isEmpty(username)) {
            return;
        }

        String currentId = ChatManager.getInstance().getCurrentUsername();
        if (TextUtils.equals(currentId, username)) {
            return;
        }

        // Replacing the whole of currentId with username yields username, so the array holds
        // exactly that one id.
        String temp = currentId.replace(currentId, username);
        String[] userIds = {temp};

        AppLog.debug("searchImUser fetchUser userIds: " + username);

        // The fetch and the database writes run on the IO thread, and callBack is invoked from
        // there.
        EaseThreadManager.getInstance().runOnIOThread(() -> fetchAndSaveUser(userIds, username, isFriend, callBack)
        );
    }

    //设置可点击文本
    public static void setClickableText(String wholeText, final String text, TextView tv, final TextListener listener) {

        if (TextUtils.isEmpty(wholeText) || TextUtils.isEmpty(text)) {
            return;
        }

        // Only the first occurrence of text is made clickable and blue. If text is absent, tv is
        // left unchanged.
        int start = wholeText.indexOf(text);
        if (start <= -1) {
            return;
        }

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (listener != null) {
                    listener.onText(text);
                }
            }
        };

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(wholeText);
        spannableStringBuilder.setSpan(clickableSpan, start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置颜色
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#0000FF")), start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what routes taps on tv to the ClickableSpan.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(spannableStringBuilder);
    }

    public static void showSecondNumberIcon(ImageView ivOtherNumber, String appCallId) {

        if (ivOtherNumber == null) {
            return;
        }

        // The icon shows only for a call id that AppConfig maps to one of the user's own numbers.
        // That number's index picks the icon.
        if (TextUtils.isEmpty(appCallId) || AppConfig.getInstance().findMyPhoneNumber(appCallId) == null) {
            ivOtherNumber.setVisibility(View.GONE);
        } else {
            ivOtherNumber.setVisibility(View.VISIBLE);
            EaseUserUtils.setMyPhoneNumberIcon(ivOtherNumber, AppConfig.getInstance().findMyPhoneNumber(appCallId).getIndex());
        }
    }

    public static void pickImage(Activity activity, int requestCode) {
        // ACTION_PICK on the external images collection returns the chosen image to the activity's
        // result callback with requestCode.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResultCompat(activity, intent, requestCode);
    }

    private static void formatNumber(TextView tvNumber, String strNumber) {
        if (tvNumber == null || TextUtils.isEmpty(strNumber)) {
            return;
        }

        DecimalFormat formatter = new DecimalFormat("#'###");

        tvNumber.setText(formatter.format(strNumber));
    }

    private static void putContactExtras(Intent intent, CharSequence name, CharSequence phone, int phoneType) {

        // A null name or phone and a phoneType of −1 are simply left out of the extras.
        if (phone != null) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        }
        if (name != null) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }
        if (phoneType != -1) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, phoneType);
        }
        // setFlags replaces any existing flags with NEW_TASK. That flag lets these intents start
        // from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static void startChat(Activity activity, String userId, String msg, boolean alwaysSend, EMCallBack callBack) {
        // A user already stored locally opens the chat at once. Otherwise the profile is fetched
        // and saved first, and the chat starts only if that succeeds.
        if (DatabaseManager.getInstance(App.instance()).getUserDao().findByUsername(userId) != null) {
            startChatInternal(activity, userId, msg, alwaysSend, callBack);
        } else {
            searchUser(userId, -1, new EMValueCallBack<Map<String, EMUserInfo>>() {
                @Override
                public void onSuccess(Map<String, EMUserInfo> value) {
                    AppUtils.startChatInternal(activity, userId, msg, alwaysSend, callBack);
                }

                @Override
                public void onError(int error, String errorMsg) {
                    // A failed fetch is reported to callBack and also shown as a short toast with
                    // the error text.
                    if (callBack != null) {
                        callBack.onError(error, errorMsg);
                    }
                    Log.e("tt", "fetchUserInfoByUserId  error" + error + "  errorMsg" + errorMsg);
                    ToastUtils.showShort(errorMsg);
                }
            });
        }
    }

    public static void startChatWithHi(BaseActivity context, String userId) {
        // "Hi" is sent only when no conversation with messages exists yet, because alwaysSend is
        // false. No callback is passed.
        startChat(context, userId, "Hi", false, null);
    }

    private static void startChatInternal(Activity activity, String userId, String msg, boolean alwaysSend, EMCallBack callBack) {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(userId);
        // An existing conversation with messages just reopens the chat, unless alwaysSend forces a
        // new message.
        if (!alwaysSend && conversation != null && conversation.getAllMsgCount() != 0) {
            if (callBack != null) {
                callBack.onSuccess();
            }
            ChatActivity.actionStart(activity, userId, 1);
        } else {
            // The text is Base64-encoded and then passed with the lowercased account id to
            // TurkeyMagic.func0x01. The message carries the attributes "encoded"=true and "ver"
            // along with that body.
            String userName = AppConfig.getInstance().getAccountId().toLowerCase(Locale.ROOT);
            String encryptedStr = Base64.encode(msg.getBytes());
            String output = TurkeyMagic.func0x01(encryptedStr, userName);
            EMMessage message = EMMessage.createTextSendMessage(output, userId);
            message.setAttribute("encoded", true);
            message.setAttribute("ver", EaseHandleMessagePresenterImpl.MSG_VER_1);
            message.setIsNeedGroupAck(true);
            // The chat screen opens only after the send succeeds, following a "message_change"
            // event. On failure only callBack hears of it.
            message.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {

                    if (callBack != null) {
                        callBack.onSuccess();
                    }

                    AppLog.debug("startChatMsg send onSuccess");

                    EaseEvent event = EaseEvent.create("message_auto_accept", EaseEvent.TYPE.MESSAGE);
                    LiveDataBus.getInstance().getChannel("message_change").postValue(event);
                    ChatActivity.actionStart(activity, userId, 1);
                }

                @Override
                public void onError(int code, String error) {
                    AppLog.debug("startChatMsg send code: " + code);
                    AppLog.debug("startChatMsg send onError: " + error);

                    if (callBack != null) {
                        callBack.onError(code, error);
                    }

                }
            });
            AppLog.debug("startChatMsg sendMessage: " + msg);

            EaseIM.getInstance().sendMessage(message);
        }
    }

    /**
     * 显示虚拟键盘
     */
    public static void showKeyboard(Context context, EditText editText) {
        // Focus is requested before the input-manager check, so the field gains focus even if the
        // keyboard cannot be shown. SHOW_FORCED asks for the keyboard explicitly.
        if (context == null || editText == null) {
            return;
        }
        //得到InputMethodManager的实例
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        //使EditText触发一次获取焦点操作
        editText.requestFocus();
        //调用showSoftInput方法显示输入法
        if (imm == null) {
            return;
        }
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    //判断 Activity 是否在运行中的任务栈里
    public boolean isActivityRunning(Context mContext, String activityClassName) {
        // Up to 100 running tasks are scanned, comparing the string form of each task's top and
        // base activity. For a ComponentName that form is "ComponentInfo{package/class}", so
        // activityClassName must be given in that form.
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> info = activityManager.getRunningTasks(100);

        for (ActivityManager.RunningTaskInfo ra : info) {
            if (ra.topActivity.toString().equals(activityClassName) || ra.baseActivity.toString().equals(activityClassName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidXmlChar(char c) {
        // Tab, line feed, carriage return and the UTF-16 units that XML 1.0 allows in the basic
        // plane are accepted. Surrogate halves and 0xFFFE/0xFFFF are rejected.
        return (c == 0x9) ||
                (c == 0xA) ||
                (c == 0xD) ||
                (c >= 0x20 && c <= 0xD7FF) ||
                (c >= 0xE000 && c <= 0xFFFD);
    }

    public static void startActivityForResultCompat(Activity activity, Intent intent, int requestCode) {
        // A fixed log line is written before the null check, and a null intent is then ignored
        // instead of being passed to the activity.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startActivityCompat(Context context, Intent intent) {
        // Every plain activity start in this helper goes through here. After the same kind of log
        // line, a null intent is ignored.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
