/*
 * Static entry points for the app's network calls, plus a few device and navigation helpers. Most
 * calls build a TreeMap of parameters (kept in key order) and pass it through a PostRequest from
 * newRequestBuilder or an HttpRequest from newFormRequest. The reply goes to a callback that
 * usually stores the result in AppConfig and then forwards it to an optional caller callback.
 * signParams adds the account id and an "au" signature built from the sorted values. The video
 * feed fetch uses the shared isLoading flag to refuse new page requests while one is running, and
 * merges each page into the VideoVM list with one ad placeholder. The remaining helpers open
 * WebActivity, check for updates, read the local IP address and detect a VPN interface.
 */
package com.pririvan.totalk.http;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.beltanex.base.TurkeyMagic;
import com.pririvan.tkmob.LocalNativeAd;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.business.CountDownHandler;
import com.pririvan.totalk.cfg.ApiConfig;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.login.LoginActivity;
import com.pririvan.totalk.ui.main.VideoVM;
import com.pririvan.totalk.ui.other.WebActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.CheckUpdateVO;
import com.pririvan.totalk.vo.ConfigInfoVO;
import com.pririvan.totalk.vo.ExtraVO;
import com.pririvan.totalk.vo.ImSetVO;
import com.pririvan.totalk.vo.SearchMyNumberVO;
import com.pririvan.totalk.vo.TiktokBean;
import com.pririvan.totalk.vo.Video9gagVO;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.vo.MyPhoneNumberVO;
import com.safedk.android.utils.Logger;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class ApiHelper {
    /**
     * Set in the feed request's onStart and cleared in onRequestEnd. While it is true,
     * fetch9gagVideos returns without sending anything. Being static, it is shared by every
     * caller.
     */
    private static boolean isLoading = false;

    /**
     * Private constructor, because only static members are used.
     */
    private ApiHelper() {
    }

    /**
     * Posts paramsMap through setSecurityParams. On success the countdown handler is reset and
     * then sent WHAT_COUNTDOWN. On failure only the error message is toasted and the handler is
     * left untouched. countDownHandler must be non-null when a success arrives.
     */
    public static void postAndNotify(String url, TreeMap<String, String> paramsMap, final CountDownHandler countDownHandler) {
        newRequestBuilder()
                .setUrl(url)
                .setSecurityParams(paramsMap)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onFailure(ApiResultException e) {
                        ToastUtils.showShort(e.getMessage());
                    }

                    @Override
                    public void onSuccess(String body) {
                        // reset runs before the message is queued, so the handler's state is
                        // already reset when WHAT_COUNTDOWN is handled.
                        countDownHandler.reset();
                        countDownHandler.sendEmptyMessage(CountDownHandler.WHAT_COUNTDOWN);
                    }
                });
    }

    /**
     * Opens url in WebActivity as a game: isGame is true, gameId is uid and there are no extra
     * params. It then logs the play and reports the visit with an empty ResultCallback that
     * ignores the outcome. Errors from the first start attempt are caught inside startWebActivity,
     * so the report is still sent when that attempt fails.
     */
    public static void openWebAndReport(Context context, String url, String uid, boolean showAd) {
        startWebActivity(context, url, null, true, showAd, uid);
        AppUtils.logGamePlay(url);

        TreeMap<String, String> treeMap = new TreeMap();
        treeMap.put("accountId", AppConfig.getInstance().getAccountId());
        treeMap.put("uid", uid);
        newRequestBuilder()
                .setUrl(ApiUrls.getSaveThirdPartyHistoryUrl())
                .setSecurityParams(treeMap)
                .enqueue(new ResultCallback());
    }

    /**
     * Opens url as a plain page. The account id, device id and language from buildBaseParams
     * travel in the params bundle, with isGame and showAd false and an empty gameId.
     */
    public static void openWebView(Context context, String url) {
        startWebActivity(context, url, buildBaseParams(), false, false, "");
    }

    /**
     * Packs the extras url, isGame, gameId and showAd, plus a Bundle named params that holds each
     * extraTreeMap entry as a string. When the map is null the bundle is empty.
     */
    private static void startWebActivity(Context context, String url, TreeMap<String, String> extraTreeMap, boolean isGame, boolean showAd, String id) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("isGame", isGame);
        intent.putExtra("gameId", id);
        intent.putExtra("showAd", showAd);
        Bundle bundle = new Bundle();
        if (extraTreeMap != null) {
            for (String key : extraTreeMap.keySet()) {
                bundle.putString(key, extraTreeMap.get(key));
            }
        }
        intent.putExtra("params", bundle);
        // Starting an activity from a non-activity context without FLAG_ACTIVITY_NEW_TASK throws
        // AndroidRuntimeException, and only that case is retried with the flag. Any other
        // exception is logged and the page is not opened.
        try {
            startActivitySafely(context, intent);
        } catch (Exception e) {
            AppLog.error("actionWebView error", e);
            if (e instanceof AndroidRuntimeException) {
                // setFlags replaces any flags already on the intent rather than adding to them.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivitySafely(context, intent);
            }
        }
    }

    /**
     * Automatic check with isAuto true. It is skipped while the last check has not expired, and it
     * shows no toast when there is no newer version.
     */
    public static void checkUpdate(Context context) {
        checkUpdateInternal(context, true);
    }

    /**
     * A null map is replaced with a new one. The input map is changed in place and returned with
     * accountId added when the caller left it out, and with "au" set. A caller's own accountId
     * value is kept in the map.
     */
    public static TreeMap<String, String> signParams(TreeMap<String, String> paramsMap) {
        if (paramsMap == null) {
            paramsMap = new TreeMap<>();
        }
        String accountId = AppConfig.getInstance().getAccountId();
        if (!paramsMap.containsKey("accountId")) {
            paramsMap.put("accountId", accountId);
        }
        // Signature over the sorted values, the account id and the app key
        StringBuilder sb = new StringBuilder();
        // TreeMap iterates keys in ascending order, so the values are joined in key order.
        // Example: {b=2, a=1} with account 7 becomes a=1, accountId=7, b=2, giving "172". A null
        // value appends the text "null".
        for (String key : paramsMap.keySet()) {
            sb.append(paramsMap.get(key));
        }
        // The stored account id is appended again even when it is already among the values. The
        // example then signs "1727" followed by the key from ApiConfig.getDecryptedKeyA(). The
        // upper-case MD5 of that string is passed through TurkeyMagic.func0x01 to form "au".
        sb.append(accountId);
        sb.append(ApiConfig.getDecryptedKeyA());
        String signature = TurkeyMagic.func0x01(AppUtils.md5Upper(sb.toString()), null);
        paramsMap.put("au", signature);
        return paramsMap;
    }

    /**
     * Returns at once without a network connection. Automatic checks also wait until AppConfig
     * reports that the last check has expired. A manual check (isAuto false) requests whenever the
     * network is available, and it toasts when no newer version exists. paramsMap stays null, so
     * no parameters are set here.
     */
    public static void checkUpdateInternal(final Context context, final boolean isAuto) {
        if (!AppUtils.isNetworkAvailable(context)) {
            return;
        }
        if (isAuto && !AppConfig.getInstance().isLastUpdateExpired()) {
            AppLog.debug("Do not need check update");
            return;
        }
        TreeMap<String, String> paramsMap = null;

        newRequestBuilder()
                .setUrl(ApiUrls.getCheckUpdateUrl())
                .setParams(paramsMap)
                .enqueue(new ObjectHttpCallback<CheckUpdateVO>(CheckUpdateVO.class) {

                    @Override
                    public void onBodyParsed(final CheckUpdateVO result) {
                        super.onBodyParsed(result);
                        // The check time is stored for every parsed reply, before the version
                        // comparison, so it is saved whether or not an update exists.
                        AppConfig.getInstance().updateLastUpdateTime();
                        // An update is offered only when the server's version code is strictly
                        // greater than the installed one. An equal code counts as up to date.
                        if (AppUtils.getVersionCode(context) >= result.getVerCode()) {
                            if (!isAuto) {
                                ToastUtils.showResId(R.string.no_new_version);
                            }
                            AppLog.info("No new version");
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.tip);
                        String tips = context.getString(R.string.find_new_version, result.getVerName());
                        builder.setMessage(tips);
                        // OK opens the update URL with ACTION_VIEW in whatever app handles it, and
                        // NEW_TASK lets that start from a non-activity context. Cancel only
                        // dismisses the dialog.
                        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getUpdateUrl()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivitySafely(context, intent);
                        }).setNegativeButton(R.string.cancel, null);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                });
    }

    /**
     * Loads one page of the video feed into VideoVM. An empty nextCursor means the first page,
     * which replaces the list. Any other cursor is added as the query string, and its page is
     * appended after the items already in the list.
     */
    public static void fetch9gagVideos(String nextCursor) {
        AppLog.debug("fetch9gagVideoData sIsLoading: " + isLoading);
        if (isLoading) {
            return;
        }

        // The feed's host is the "video_domain" setting of common_config when one is stored.
        String myUrl = App.instance().getSharedPreferences("common_config", Context.MODE_PRIVATE).getString("video_domain", "https://9gag.com") + "/v1/group-posts/group/video/type/fresh";
        // The cursor is used verbatim as the query: a cursor "after=abc" gives
        // ".../fresh?after=abc".
        if (!TextUtils.isEmpty(nextCursor)) {
            myUrl = myUrl + "?" + nextCursor;
        }

        // Goes through newFormRequest, not the PostRequest builder, and no parameters are set
        // here; only the URL carries data.
        newFormRequest()
                .setUrl(myUrl)
                .enqueue(new BaseHttpCallback() {
                    @Override
                    public void onFailure(ApiResultException e) {
                        AppLog.debug("fetch9gagVideoData onFailure e: " + e);
                    }

                    @Override
                    public void parseResult(String body) {
                        // A null parse result ends the handler without touching VideoVM or the
                        // list.
                        Video9gagVO obj = JSON.parseObject(body, Video9gagVO.class);
                        if (obj == null) {
                            return;
                        }
                        ArrayList<TiktokBean> videoList = new ArrayList<>();
                        if (obj.getData() != null && obj.getData().getPosts() != null) {
                            for (Video9gagVO.PostsVO posts : obj.getData().getPosts()) {
                                // Posts without an image460sv entry have no video URL and are
                                // skipped.
                                if (posts.getImages().getImage460sv() == null) {
                                    continue;
                                }
                                TiktokBean bean = new TiktokBean();
                                bean.setTitle(posts.getTitle());
                                bean.setId(posts.getId());
                                // Every bean from this page stores the same next cursor, the one
                                // from the page's data.
                                bean.setNextCursor(obj.getData().getNextCursor());
                                // Cover image and size come from the first entry present among
                                // image700, image460 and the thumbnail, checked in that order.
                                if (posts.getImages().getImage700() != null) {
                                    bean.setWidth(posts.getImages().getImage700().getWidth());
                                    bean.setHeight(posts.getImages().getImage700().getHeight());
                                    bean.setCoverImgUrl(posts.getImages().getImage700().getUrl());
                                } else {
                                    if (posts.getImages().getImage460() != null) {
                                        bean.setWidth(posts.getImages().getImage460().getWidth());
                                        bean.setHeight(posts.getImages().getImage460().getHeight());
                                        bean.setCoverImgUrl(posts.getImages().getImage460().getUrl());
                                    } else {
                                        bean.setWidth(posts.getImages().getImageFbThumbnail().getWidth());
                                        bean.setHeight(posts.getImages().getImageFbThumbnail().getHeight());
                                        bean.setCoverImgUrl(posts.getImages().getImageFbThumbnail().getUrl());
                                    }
                                }

                                bean.setTitle(posts.getTitle());
                                bean.setVideoDownloadUrl(posts.getImages().getImage460sv().getUrl());
                                videoList.add(bean);
                            }
                        }
                        // The list lives in the VideoVM from the app's view model provider. Its
                        // current value is edited in place and then posted again.
                        VideoVM viewModel = App.instance().getAppViewModelProvider().get(VideoVM.class);
                        ArrayList<TiktokBean> value = (ArrayList<TiktokBean>) viewModel.getVideoData().getValue();
                        // First page: the existing list is emptied so the new page replaces it
                        // rather than being appended.
                        if (TextUtils.isEmpty(nextCursor) && value != null) {
                            value.clear();
                        }
                        // A null or empty list is swapped for a new ArrayList, so the loop below
                        // never sees null.
                        if (value == null || value.size() <= 0) {
                            value = new ArrayList<>();
                        }
                        // Every old ad placeholder is removed before merging, so the list holds at
                        // most one after each fetch.
                        Iterator<TiktokBean> iterator = value.iterator();
                        while (iterator.hasNext()) {
                            TiktokBean bean = iterator.next();
                            if (bean.issIsAd()) {
                                iterator.remove();
                            }
                        }

                        value.addAll(videoList);
                        // With more than 8 items and a loaded native ad, a placeholder is inserted
                        // 8 places from the end. With 20 items it lands at index 12, leaving 8
                        // videos after it. A list of exactly 8 items gets no ad.
                        if (value.size() > 8 && LocalNativeAd.getInstance().isLoaded()) {
                            TiktokBean bean = new TiktokBean();
                            bean.setsIsAd(true);
                            value.add(value.size() - 8, bean);
                        }

                        // postValue hands the list to LiveData observers on the main thread, so it
                        // can be called from the network callback.
                        viewModel.getVideoData().postValue(value);

                        AppLog.debug("fetch9gagVideoData onSuccess NextCursor: " + (obj.getData() != null ? obj.getData().getNextCursor() : null));
                        AppLog.debug("fetch9gagVideoData onSuccess data.size: " + value.size());
                    }

                    @Override
                    public void onRequestEnd() {
                        // Clears the guard when the request ends, letting the next fetch through.
                        isLoading = false;
                    }

                    @Override
                    public void onStart() {
                        // Only for later pages: if LocalNativeAdManager.isShowingDialog is set,
                        // clearAndReload runs before the flag is raised.
                        if (!TextUtils.isEmpty(nextCursor)) {
                            if (LocalNativeAdManager.isShowingDialog) {
                                LocalNativeAdManager.clearAndReload();
                            }
                        }
                        isLoading = true;
                    }
                });


    }

    /**
     * Fetches the app config for the stored account and saves it before the callback, if any,
     * sees it.
     */
    public static void fetchConfig(final ObjectHttpCallback<ConfigInfoVO> configCallback) {
        TreeMap<String, String> paramsMap = new TreeMap<>();
        paramsMap.put("accountId", AppConfig.getInstance().getAccountId());
        newRequestBuilder()
                .setUrl(ApiUrls.getConfigInfoUrl())
                .setSecurityParams(paramsMap)
                .enqueue(new ObjectHttpCallback<ConfigInfoVO>(ConfigInfoVO.class) {

                    // Failures are only forwarded, and nothing is stored in AppConfig.
                    @Override
                    public void onFailure(ApiResultException e) {
                        if (configCallback != null) {
                            configCallback.onFailure(e);
                        }
                    }

                    @Override
                    public void onBodyParsed(ConfigInfoVO result) {
                        AppConfig.getInstance().saveConfigInfo(result);
                        if (configCallback != null) {
                            configCallback.onBodyParsed(result);
                        }
                    }
                });
    }

    /**
     * The server no longer accepts the stored session: local data is cleared and the login screen
     * opens. The given screen, if any, is closed.
     */
    public static void handleInvalidSession(android.app.Activity activity) {
        // Data is cleared before the login screen is started, and the given activity is finished
        // last.
        LoginActivity.clearAllData();
        LoginActivity.startLoginActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Same flow as fetchConfig, for the extra info. The ExtraVO is stored through saveExtraInfo
     * before extraCallback, if any, receives it. Failures are only forwarded.
     */
    public static void fetchExtra(final ObjectHttpCallback<ExtraVO> extraCallback) {
        TreeMap<String, String> paramsMap = new TreeMap<>();
        paramsMap.put("accountId", AppConfig.getInstance().getAccountId());
        newRequestBuilder()
                .setUrl(ApiUrls.getExtraInfoUrl())
                .setSecurityParams(paramsMap)
                .enqueue(new ObjectHttpCallback<ExtraVO>(ExtraVO.class) {

                    @Override
                    public void onFailure(ApiResultException e) {
                        if (extraCallback != null) {
                            extraCallback.onFailure(e);
                        }
                    }

                    @Override
                    public void onBodyParsed(ExtraVO result) {
                        AppConfig.getInstance().saveExtraInfo(result);
                        if (extraCallback != null) {
                            extraCallback.onBodyParsed(result);
                        }
                    }
                });
    }

    /**
     * Queries the number service for this account and merges the reply into the stored number
     * list. On a non-empty reply, stored remote numbers the server no longer lists are dropped,
     * local ones stay, and new server numbers are appended. Indexes are then renumbered from 0,
     * and the first entry becomes default if none is marked. Success is reported after the list is
     * stored.
     */
    public static void fetchMyPhoneNumbers(final ResultCallback ResultCallback) {
        TreeMap<String, String> paramsMap = new TreeMap<>();
        paramsMap.put("tkid", AppConfig.getInstance().getAccountId());
        paramsMap.put("nonce", UUID.randomUUID().toString());
        paramsMap.put("type", "search");
        // Seconds since the epoch by integer division: 12345678 ms becomes "12345".
        paramsMap.put("time", "" + System.currentTimeMillis() / 1000);

        newFormRequest()
                .setUrl(AppConfig.getInstance().getNumberDomain() + "/tkidapi.php")
                .setParams(paramsMap)
                .enqueue(new BaseHttpCallback() {
                    @Override
                    public void onFailure(ApiResultException e) {
                        // The toast and the forwarding happen only when a callback was given. With
                        // null, a failure is silent.
                        if (ResultCallback != null) {
                            ToastUtils.showResId(R.string.request_failed);
                            ResultCallback.onFailure(e);
                        }
                    }

                    @Override
                    public void parseResult(String body) {
                        try {
                            List<MyPhoneNumberVO> myPhoneNumbers = AppConfig.getInstance().getMyPhoneNumbers();
                            SearchMyNumberVO obj = JSON.parseObject(body, SearchMyNumberVO.class);
                            // A reply with at least one entry takes the merge path. A blank body
                            // or an empty or missing data list takes the local-only path.
                            if (!TextUtils.isEmpty(body) && obj.getData() != null && obj.getData().size() > 0) {
                                List<MyPhoneNumberVO> newList = new ArrayList<>();
                                List<SearchMyNumberVO.DataDTO> data = obj.getData();
                                boolean isExists = false;
                                Iterator<MyPhoneNumberVO> numberIterator = myPhoneNumbers.iterator();
                                while (numberIterator.hasNext()) {
                                    MyPhoneNumberVO myPhoneNumbersBean = numberIterator.next();
                                    // Matching compares number text with servicenum. Every server
                                    // entry with the same number overwrites the expiry, so the
                                    // last match wins.
                                    isExists = false;
                                    for (SearchMyNumberVO.DataDTO dataBean : data) {
                                        if (TextUtils.equals(myPhoneNumbersBean.getNumber(), dataBean.getServicenum())) {
                                            isExists = true;
                                            myPhoneNumbersBean.setExpire(dataBean.getExpire());
                                        }
                                    }

                                    if (!isExists && !myPhoneNumbersBean.isLocal()) {
                                        // Drop remote numbers the server no longer reports
                                        numberIterator.remove();
                                        continue;
                                    }
                                    // Kept numbers take indexes from 0 upward, in their stored
                                    // order.
                                    myPhoneNumbersBean.setIndex(newList.size());
                                    newList.add(myPhoneNumbersBean);
                                }
                                // This second pass adds server numbers missing from the stored
                                // list as remote, non-default entries after the kept ones.
                                // Example: stored [A local, B remote] with server [B, C] gives [A,
                                // B, C] with indexes 0, 1, 2.
                                for (SearchMyNumberVO.DataDTO dataBean : data) {
                                    isExists = false;
                                    for (MyPhoneNumberVO myPhoneNumbersBean : myPhoneNumbers) {
                                        if (TextUtils.equals(myPhoneNumbersBean.getNumber(), dataBean.getServicenum())) {
                                            isExists = true;
                                        }
                                    }
                                    if (!isExists) {
                                        MyPhoneNumberVO newItem = new MyPhoneNumberVO();
                                        newItem.setNumber(dataBean.getServicenum());
                                        newItem.setDefault(false);
                                        newItem.setLocal(false);
                                        newItem.setIndex(newList.size());
                                        newItem.setExpire(dataBean.getExpire());
                                        newList.add(newItem);
                                    }
                                }
                                // If no entry in the merged list is default, the first one becomes
                                // default.
                                isExists = false;
                                for (MyPhoneNumberVO newItem : newList) {
                                    if (newItem.isDefault()) {
                                        isExists = true;
                                        break;
                                    }
                                }
                                if (!isExists && newList.size() > 0) {
                                    newList.get(0).setDefault(true);
                                }

                                AppConfig.getInstance().setMyPhoneNumbers(newList);
                            } else {
                                // An empty or missing server list keeps only the local numbers.
                                List<MyPhoneNumberVO> localList = new ArrayList<>();
                                boolean hasDefault = false;
                                if (myPhoneNumbers != null) {
                                    for (MyPhoneNumberVO item : myPhoneNumbers) {
                                        if (item.isLocal()) {
                                            // Local numbers are renumbered from 0 upward in stored
                                            // order. Remote ones are left out.
                                            item.setIndex(localList.size());
                                            localList.add(item);
                                            if (item.isDefault()) {
                                                hasDefault = true;
                                            }
                                        }
                                    }
                                }
                                // With no local numbers, the stored JSON is set to an empty string
                                // instead of storing an empty list.
                                if (localList.isEmpty()) {
                                    AppConfig.getInstance().setMyPhoneNumberJson("");
                                } else {
                                    if (!hasDefault) {
                                        localList.get(0).setDefault(true);
                                    }
                                    AppConfig.getInstance().setMyPhoneNumbers(localList);
                                }
                            }
                            // Both paths report success with the raw body, after the list has been
                            // stored.
                            if (ResultCallback != null) {
                                ResultCallback.onSuccess(body);
                            }
                        } catch (Exception e) {
                            ToastUtils.showResId(R.string.request_failed);
                            if (ResultCallback != null) {
                                ResultCallback.onFailure(new ApiResultException(e.getMessage()));
                            }
                        }
                    }

                });
    }

    /**
     * Posts the account id and relays every callback stage to ResultCallback when one is given.
     * Nothing is stored.
     */
    public static void fetchUserActivities(final ResultCallback ResultCallback) {
        TreeMap<String, String> paramsMap = new TreeMap<>();
        paramsMap.put("accountId", AppConfig.getInstance().getAccountId());
        newRequestBuilder()
                .setUrl(ApiUrls.getUserActivitiesUrl())
                .setSecurityParams(paramsMap)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onFailure(ApiResultException e) {
                        if (ResultCallback != null) {
                            ResultCallback.onFailure(e);
                        }
                    }

                    @Override
                    public void onRequestEnd() {
                        if (ResultCallback != null) {
                            ResultCallback.onRequestEnd();
                        }
                    }

                    @Override
                    public void onStart() {
                        if (ResultCallback != null) {
                            ResultCallback.onStart();
                        }
                    }

                    @Override
                    public void onSuccess(String body) {
                        if (ResultCallback != null) {
                            ResultCallback.onSuccess(body);
                        }
                    }
                });
    }

    /**
     * Works like fetchUserActivities, except that the raw body is stored through setVipInfo before
     * being relayed.
     */
    public static void fetchVipExtension(final ResultCallback ResultCallback) {
        TreeMap<String, String> paramsMap = new TreeMap<>();
        paramsMap.put("accountId", AppConfig.getInstance().getAccountId());
        newRequestBuilder()
                .setUrl(ApiUrls.getVipExtensionUrl())
                .setSecurityParams(paramsMap)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onFailure(ApiResultException e) {
                        if (ResultCallback != null) {
                            ResultCallback.onFailure(e);
                        }
                    }

                    @Override
                    public void onRequestEnd() {
                        if (ResultCallback != null) {
                            ResultCallback.onRequestEnd();
                        }
                    }

                    @Override
                    public void onStart() {
                        if (ResultCallback != null) {
                            ResultCallback.onStart();
                        }
                    }

                    @Override
                    public void onSuccess(String body) {
                        // Stored before the caller's onSuccess runs, so the caller can already
                        // read it from AppConfig.
                        AppConfig.getInstance().setVipInfo(body);
                        if (ResultCallback != null) {
                            ResultCallback.onSuccess(body);
                        }
                    }
                });
    }

    /**
     * Loads the verification image into the view. NO_CACHE skips Picasso's memory cache lookup, so
     * repeat calls do not reuse an earlier image from memory. A failed load shows the
     * send_img_verification drawable.
     */
    public static void loadVerificationImage(Context context, ImageView verificationImageView) {
        String imgUrl = ApiUrls.getImageCodeUrl(context);
        Picasso
                .get()
                .load(Uri.parse(imgUrl))
                .error(R.drawable.send_img_verification)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(verificationImageView);
    }

    /**
     * Builder for a plain HttpRequest, used here by the feed and number-search calls.
     */
    public static HttpRequest newFormRequest() {
        return new HttpRequest();
    }

    /**
     * Holder idiom: the class initializer runs on the first getHttpClient call. One client is
     * therefore built lazily and shared, and class initialization runs at most once even with
     * concurrent callers.
     */
    private static class ClientHolder {
        private static final OkHttpClient client;

        static {
            // Connect, read and write timeouts are each 15 seconds. retryOnConnectionFailure lets
            // OkHttp retry after a failed connection attempt.
            client = new OkHttpClient()
                    .newBuilder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
        }
    }

    public static OkHttpClient getHttpClient() {
        return ApiHelper.ClientHolder.client;
    }

    /**
     * Base parameters sent to plain web pages: account id, device id and language.
     */
    private static TreeMap<String, String> buildBaseParams() {
        TreeMap<String, String> paramsMap = new TreeMap<>();
        paramsMap.put("accountId", AppConfig.getInstance().getAccountId());
        paramsMap.put("deviceId", com.pririvan.totalk.util.DeviceIdManager.getDeviceId());
        paramsMap.put("language", AppUtils.getLanguage());
        return paramsMap;
    }

    public static String formatIpAddress(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    /**
     * Returns at once for an empty chartId. ext is passed through EaseUserUtils.setBase4Str before
     * sending. On a parsed reply, the returned chart id and ext JSON are stored in AppConfig, and
     * then the result is relayed to httpCallback if one was given. The other callback stages are
     * relayed as well.
     */
    public static void updateChatExt(final String chartId, String ext, ObjectHttpCallback<ImSetVO> httpCallback) {
        if (TextUtils.isEmpty(chartId)) {
            return;
        }
        ext = EaseUserUtils.setBase4Str(ext);
        TreeMap<String, String> treeMap = new TreeMap<>();
        treeMap.put("accountId", AppConfig.getInstance().getAccountId());
        treeMap.put("chartId", chartId);
        treeMap.put("ext", ext);
        AppLog.debug("updateOrInsert: " + treeMap);
        newRequestBuilder()
                .setUrl(ApiUrls.getChartUpdateOrInsertUrl())
                .setSecurityParams(treeMap)
                .enqueue(new ObjectHttpCallback<ImSetVO>(ImSetVO.class) {

                    @Override
                    public void onFailure(ApiResultException e) {
                        if (httpCallback != null) {
                            httpCallback.onFailure(e);
                        }
                    }

                    @Override
                    public void onRequestEnd() {
                        if (httpCallback != null) {
                            httpCallback.onRequestEnd();
                        }
                    }

                    @Override
                    public void onStart() {
                        if (httpCallback != null) {
                            httpCallback.onStart();
                        }
                    }

                    @Override
                    public void onBodyParsed(ImSetVO result) {
                        AppConfig.getInstance().setImId(result.getChartId());
                        AppConfig.getInstance().setImExt(result.getExtJson());
                        if (httpCallback != null) {
                            httpCallback.onBodyParsed(result);
                        }
                    }
                });
    }

    /**
     * Builder for the PostRequest used by most calls here.
     */
    public static PostRequest newRequestBuilder() {
        return new PostRequest();
    }

    /**
     * Returns true when an interface that is up and has at least one address is named tun0 or
     * ppp0, the Linux names for tunnel and point-to-point links. A null enumeration or any
     * Throwable gives false.
     */
    public static boolean isVpnActive() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                    if (networkInterface.isUp() && networkInterface.getInterfaceAddresses().size() != 0) {
                        if ("tun0".equals(networkInterface.getName()) || "ppp0".equals(networkInterface.getName())) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when there is no connected active network. On mobile data it returns the first
     * non-loopback IPv4 address found, or null if there is none or a SocketException occurs. On
     * Wi-Fi it formats WifiInfo's address. Any other network type gives null.
     */
    public static String getLocalIpAddress(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

        String ipAddr = null;

        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return null;
        }

        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            try {
                // Interfaces are scanned in the order NetworkInterface lists them, so with several
                // IPv4 interfaces the first one listed is returned.
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface networkInterface = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            } catch (SocketException ex) {
                ex.printStackTrace();
            }
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();

            ipAddr = formatIpAddress(ipAddress);
        }
        return ipAddr;
    }

    /**
     * Same as newRequestBuilder, except that b is passed to PostRequest's constructor.
     */
    public static PostRequest newRequestBuilderWithHeaders(boolean b) {
        return new PostRequest(b);
    }

    /**
     * Posts paramsMap unchanged through setParams to the number domain's app_to_sms.php.
     * parseResult is empty, so the reply body is not used here.
     */
    public static void sendSms(TreeMap<String, String> paramsMap) {
        newRequestBuilder()
                .setUrl(AppConfig.getInstance().getNumberDomain() + "/app_to_sms.php")
                .setParams(paramsMap)
                .enqueue(new BaseHttpCallback() {
                    @Override
                    public void parseResult(String body) {

                    }
                });
    }

    /**
     * A null intent is ignored. Otherwise startActivity runs on the given context with the
     * intent's own flags, and exceptions reach the caller. startWebActivity relies on that to
     * retry with NEW_TASK.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
