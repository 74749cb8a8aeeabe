/*
 * Searches for users by phone number or chart id and shows the hits in a list with two row types.
 * A hit then does one of three things: it opens a single chat, it goes back to a chat-room caller,
 * or it joins the members picked for a new or existing group. searchMessages checks the keyword
 * and sends it to getE164 or getAccountIdByChartId. getE164 tries the local user table and then a
 * server lookup by number; getAccountIdByChartId runs an exact or a paged fuzzy chart-id search.
 * The remote paths end in searchUser, which fetches profiles from the chat SDK, writes them to the
 * UserDao and calls setData on the UI thread. The result and selectedMembers lists are shared by
 * these callbacks and the adapter's view holders, and initData creates both, so it must run before
 * any search or bind.
 */
package com.pririvan.totalk.chat.section.search;

import callback.ResourceCallback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.lifecycle.ViewModelProvider;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.UserDao;
import com.pririvan.totalk.chat.common.db.entity.UserEntity;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;
import com.pririvan.totalk.chat.section.chat.activity.ChatRoomActivity;
import com.pririvan.totalk.chat.section.group.activity.NewGroupActivity;
import com.pririvan.totalk.chat.section.group.viewmodels.GroupPickContactsViewModel;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.util.PhoneNumberFormatter;
import com.pririvan.totalk.util.HighlightUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.vo.ImSetVO;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMUserInfo;
import com.hyphenate.easeui.adapter.EaseBaseRecyclerViewAdapter;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.manager.EaseThreadManager;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.CircleTextImageView;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class SearchFriendsActivity extends SearchActivity implements View.OnClickListener {
    /**
     * Comes from the isGroup extra. When true, rows show checkboxes, the title bar gets a Done
     * button, and searchUser does not clear result before adding its hits.
     */
    private boolean sIsGroup = false;
    /**
     * Set in initIntent when the launch action equals ChatRoomActivity.CHAT_ROOM_SELECT. In that
     * case a pick is sent back through setResult instead of opening a chat.
     */
    private boolean sIsSelectChatRoomUser = false;
    private GroupPickContactsViewModel viewModel;
    /**
     * Usernames that the Done button sends on. Checkbox toggles fill it, and so does every user
     * found by searchUser or the local phone lookup, even if its box was never ticked.
     */
    private List<String> selectedMembers;
    /**
     * Only actionStartForResult puts this extra. When it is null, Done creates a new group;
     * otherwise Done adds members to this group.
     */
    private String groupId;
    private boolean isOwner;
    /**
     * Backing list for the adapter. searchMessages clears it before each accepted search, and
     * searchUser or getImUserName refills it.
     */
    public List<EaseUser> result;


    /**
     * 打开搜索好友界面，isGroup 为 true 时可多选成员创建群聊
     */
    public static void actionStart(Context context, boolean isGroup) {
        // No groupId extra is put here, so in group mode Done leads to NewGroupActivity rather
        // than adding to an existing group.
        Intent intent = new Intent(context, SearchFriendsActivity.class);
        intent.putExtra("isGroup", isGroup);
        startActivitySafely(context, intent);
    }

    /**
     * 群聊增加成员时需开始该界面,通过该方法至下一个页面,有回调
     */
    public static void actionStartForResult(Activity context, String groupId, boolean owner, int requestCode) {
        // isGroup is always true on this path. The caller receives RESULT_OK from the add-members
        // observer in initData once the members are added.
        Intent intent = new Intent(context, SearchFriendsActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("isOwner", owner);
        intent.putExtra("isGroup", true);
        startActivityForResultSafely(context, intent, requestCode);
    }

    /**
     * Turns a chart id into account ids. A keyword shorter than five characters skips the exact
     * lookup and goes straight to the paged fuzzy search. A longer one tries the exact endpoint
     * first and falls back to the fuzzy search on failure. For example, "abcd" goes to
     * getAccountIdsByChartId, while "abcde" first hits getChartAccountIdUrl.
     */
    private void getAccountIdByChartId(String keyword) {
        if (keyword.length() < 5) {
            // Loading is shown here because getAccountIdsByChartId dismisses it on every outcome
            // but never shows it itself.
            showLoading();
            getAccountIdsByChartId(keyword);
            return;
        }

        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("chartId", keyword);

        AppLog.debug("getAccountIdByChartId, search: " + params);

        showLoading();
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getChartAccountIdUrl())
                .setSecurityParams(params).enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String data) {
                // An empty body means no account for this exact id. Passing the bare keyword,
                // which has no "+", makes setData show the generic no-result toast.
                if (TextUtils.isEmpty(data)) {
                    dismissLoading();
                    setData(keyword);
                    return;
                }
                // Lowercased before it is used as the username. searchUser later matches SDK
                // profiles back to dataList by this exact string.
                String callee = data.toLowerCase(Locale.ROOT);
                AppLog.debug("getAccountIdByChartId, callee: " + callee);

                List<EaseUser> dataList = new ArrayList<>();
                EaseUser easeUser = new EaseUser();
                easeUser.setUsername(callee);
                easeUser.chartId = keyword;
                easeUser.searchData = keyword;
                // Type 1 picks ChartIdViewHolder in the adapter and allows the relevance sort in
                // searchUser.
                easeUser.type = 1;
                dataList.add(easeUser);

                searchUser(keyword, dataList, new String[]{callee}, 1);
            }

            @Override
            public void onFailure2(ApiResultException exception) {
                // A failed exact lookup retries as a fuzzy search with the same keyword. Loading
                // stays visible because that path dismisses it.
                getAccountIdsByChartId(keyword);
            }
        });
    }

    /**
     * Fuzzy chart-id search for the first page of up to 20 matches, parsed as ImSetVO. Each match
     * keeps its own chartId rather than the keyword, so the sort in searchUser can rank hits by
     * where the keyword occurs in each id.
     */
    private void getAccountIdsByChartId(String keyword) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("chartId", keyword);
        params.put("pageNum", "1");
        params.put("pageSize", "20");

        AppLog.debug("getAccountIdByChartId, search: " + params);
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getChartSearchUrl())
                .setSecurityParams(params).enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String data) {
                // A null or empty list, both checked next, ends the search with the no-result
                // toast.
                List<ImSetVO> imSetVOS = JSON.parseArray(data, ImSetVO.class);

                if (imSetVOS == null || imSetVOS.isEmpty()) {
                    dismissLoading();
                    setData(keyword);
                    return;
                }

                // 成功
                String[] callees = new String[imSetVOS.size()];

                List<EaseUser> dataList = new ArrayList<>();
                for (int i = 0; i < imSetVOS.size(); i++) {
                    // callees and dataList are filled together, so index i refers to the same
                    // match in both. Ids are lowercased as in the exact lookup.
                    callees[i] = imSetVOS.get(i).getId().toLowerCase(Locale.ROOT);

                    EaseUser easeUser = new EaseUser();
                    easeUser.setUsername(callees[i]);
                    easeUser.chartId = imSetVOS.get(i).getChartId();
                    easeUser.searchData = keyword;
                    easeUser.type = 1;
                    dataList.add(easeUser);
                }

                searchUser(keyword, dataList, callees, 1);
            }

            @Override
            public void onFailure2(ApiResultException exception) {
                // A failure dismisses loading and refreshes the list. It only shows the no-result
                // toast if result is empty.
                dismissLoading();
                setData(keyword);
            }
        });
    }

    /**
     * The typed number is normalized with the account's country code first. The normalized form is
     * used for the lookup and in any messages.
     */
    private void getE164(String search) {
        showLoading();
        String e164 = PhoneNumberFormatter.normalizeNumber(search, AppConfig.getInstance().getCountryCode());
        getImUserName(e164);
    }

    /**
     * Checks the local user table first. A cached user that has a nickname is shown with no
     * network call. Otherwise the server is asked for the account bound to this number.
     */
    private void getImUserName(String mobile) {
        // 先从本地数据库取
        EaseUser easeUser = DatabaseManager.getInstance(this).getUserDao().getUserByPhone(mobile);

        if (easeUser != null) {
            easeUser.type = 0;
            if (!TextUtils.isEmpty(easeUser.getNickname())) {
                // Finding your own account only shows a toast and leaves the list unchanged.
                if (TextUtils.equals(ChatManager.getInstance().getCurrentUser(), easeUser.getUsername())) {
                    ToastUtils.showResId(R.string.is_current_account);
                    dismissLoading();
                } else {
                    // A local hit joins the group selection directly, the same way searchUser
                    // handles remote hits.
                    if (!selectedMembers.contains(easeUser.getUsername())) {
                        selectedMembers.add(easeUser.getUsername());
                    }

                    result.clear();
                    result.add(easeUser);
                    // The "+"-prefixed tip matters only if result is empty, which it is not here.
                    // The list is simply redrawn with this one user.
                    setData("+" + mobile);
                    dismissLoading();
                }

                // Returning here also covers the own-account case, so no server lookup follows a
                // local hit that has a nickname.
                return;
            }
        }

        // Reached when no cached row exists or the cached row has no nickname.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        // Every "+" is removed before the number is sent as globalMobile.
        params.put("globalMobile", mobile.replace("+", ""));

        AppLog.debug("getImUserName, search: " + params);

        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getFetchByGlobalMobileUrl())
                .setSecurityParams(params).enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String data) {
                // An empty body means no account for this number. The "+"-prefixed tip makes
                // setData show the user_not_exist message formatted with it.
                if (TextUtils.isEmpty(data)) {
                    dismissLoading();
                    setData("+" + mobile);
                    return;
                }
                String callee = data.toLowerCase(Locale.ROOT);
                AppLog.debug("getImUserName, callee: " + callee);

                List<EaseUser> dataList = new ArrayList<>();
                EaseUser easeUser = new EaseUser();
                easeUser.setUsername(callee);
                easeUser.setPhone(mobile);
                easeUser.searchData = mobile;
                // Type 0 picks FriendViewHolder, skips the sort in searchUser and makes
                // getFormatNumber add "+".
                easeUser.type = 0;
                dataList.add(easeUser);

                searchUser(mobile, dataList, new String[]{callee}, 0);
            }

            @Override
            public void onFailure2(ApiResultException exception) {
                dismissLoading();
                // These two error codes lead to the not-exist toast through setData. Any other
                // error shows the server's message.
                if (TextUtils.equals(exception.getErrorCode(), "91007") || TextUtils.equals(exception.getErrorCode(), "91009")) {
                    setData("+" + mobile);
                } else {
                    ToastUtils.showShort(exception.getMessage());
                }
            }
        });
    }

    /**
     * Invalid input never clears result, so this redraws whatever the last search left before
     * showing the message.
     */
    private void inputError(@StringRes int resId) {
        adapter.setData(result);
        ToastUtils.showResId(resId);
    }

    /**
     * Fetches SDK profiles for the candidate usernames on the IO thread. Each profile is merged
     * into the matching EaseUser from dataList, written to the user table and collected as a hit.
     * kerord is the search text and type is 0 for a phone or 1 for a chart id; together they
     * decide the sort and the tip passed to setData. A profile is skipped if it has no phone
     * number, belongs to the current user or has no match in dataList.
     */
    private void searchUser(String kerord, List<EaseUser> dataList, String[] usernames, int type) {

        // Read once before leaving the calling thread, so every comparison in the callback uses
        // the same current user.
        String mUserId = ChatManager.getInstance().getCurrentUser();

        EaseThreadManager.getInstance().runOnIOThread(() -> {
            // get user infos according to pass-in usernames
            EMClient.getInstance().userInfoManager().fetchUserInfoByUserId(usernames, new EMValueCallBack<Map<String, EMUserInfo>>() {

                @Override
                public void onSuccess(Map<String, EMUserInfo> userInfoMap) {
                    List<EaseUser> found = new ArrayList<>();

                    // Loading is dismissed as soon as the SDK answers, before the list is built.
                    dismissLoading();

                    for (Map.Entry<String, EMUserInfo> set : userInfoMap.entrySet()) {
                        EMUserInfo user = set.getValue();

                        // Profiles without a phone number are dropped, so they are neither shown
                        // nor cached.
                        if (TextUtils.isEmpty(user.getPhoneNumber())) {
                            continue;
                        }

                        if (TextUtils.equals(mUserId, user.getUserId())) {
                            // The own-account toast appears only when this is the single profile
                            // returned; among several profiles it is skipped silently. The return
                            // also skips reloadUsers and the final list update.
                            if (userInfoMap.size() == 1) {
                                ToastUtils.showResId(R.string.is_current_account);
                                runOnUiThread(() -> {
                                    if (!sIsGroup) {
                                        result.clear();
                                    }
                                    setData(null);
                                });
                                dismissLoading();
                                return;
                            }

                            continue;
                        }

                        // The nickname goes through EaseUserUtils.getBase4Str. If the result is
                        // empty, a fallback is built from the last four characters of the user id;
                        // for example, id "abc12345" becomes "ToTalk-2345".
                        String nickname = EaseUserUtils.getBase4Str(user.getNickname());
                        String username = user.getUserId();
                        String ext = user.getExt();

                        if (TextUtils.isEmpty(nickname)) {
                            int length = username.length();
                            nickname = "ToTalk-" + username.substring(length - 4, length);
                        }

                        UserDao userDao = DatabaseManager.getInstance(App.instance()).getUserDao();

                        // With no DAO the profile is skipped entirely, so it is neither cached nor
                        // shown.
                        if (userDao == null) {
                            continue;
                        }

                        EaseUser easeUser = null;
                        // The loop does not break, so if dataList holds the same username twice,
                        // the last entry is the one that gets merged.
                        for (int i = 0; i < dataList.size(); i++) {
                            if (TextUtils.equals(dataList.get(i).getUsername(), username)) {
                                easeUser = dataList.get(i);
                            }
                        }

                        if (easeUser == null) {
                            continue;
                        }

                        easeUser.setGender(user.getGender());
                        easeUser.setBirth(user.getBirth());
                        easeUser.setSign(EaseUserUtils.getBase4Str(user.getSignature()));
                        easeUser.setPhone(EaseUserUtils.encodeNumber(user.getPhoneNumber()));
                        easeUser.setNickname(nickname);
                        if (!TextUtils.isEmpty(ext)) {
                            easeUser.setExt(user.getExt());
                        }
                        EaseCommonUtils.setUserInitialLetter(easeUser);

                        // Keeps the contact value of an existing cached row. Deleting and then
                        // inserting replaces that row with the merged profile.
                        if (userDao.getUser(username) != null) {
                            easeUser.setContact(userDao.getUser(username).getContact());
                        }
                        UserEntity userEntity = UserEntity.parseParent(easeUser);
                        userDao.deleteUser(userEntity.getUsername());
                        userDao.insertUser(userEntity);

                        // Every shown hit joins the group selection, which is why Done can proceed
                        // without any box ticked.
                        if (!selectedMembers.contains(user.getUserId())) {
                            selectedMembers.add(user.getUserId());
                        }
                        found.add(easeUser);
                    }

                    ChatManager.getInstance().reloadUsers();
                    // result is changed on the UI thread because the adapter reads it there.
                    runOnUiThread(() -> {
                        if (!sIsGroup) {
                            result.clear();
                        }
                        result.addAll(found);

                        // Ranking applies only to chart-id searches with more than one hit.
                        // SortByIndex orders the ids by where the keyword occurs, SortByLength
                        // orders equal positions by length, and the swap loop moves each chartId
                        // to slot i. For example, keyword "ab" with hits xab, abcd, ab ends as ab,
                        // abcd, xab.
                        if (result.size() > 1 && type == 1) {
                            String[][] sortArray = SortByIndex(result, kerord);
                            SortByLength(sortArray, sortArray.length);

                            for (int i = 0; i < sortArray.length; i++) {
                                String chartId = sortArray[i][1];

                                for (int j = 0; j < result.size(); j++) {
                                    if (TextUtils.equals(result.get(j).chartId, chartId)) {
                                        Collections.swap(result, j, i);
                                    }
                                }
                            }
                        }

                        // For a phone search the tip gets a "+", so an empty list shows the
                        // not-exist wording rather than the generic no-result one.
                        setData(getFormatNumber(kerord, type));
                    });
                }

                @Override
                public void onError(int error, String errorMsg) {
                    dismissLoading();

                    AppLog.debug("fetchUserInfoByUserId  error" + error + "  errorMsg" + errorMsg);

                    // setData posts to the UI thread itself, so calling it from the SDK error
                    // callback is fine. result is empty after the earlier clear, so a toast
                    // follows.
                    setData(getFormatNumber(kerord, type));
                }

            });
        });
    }

    /**
     * For type 0, "1234567" becomes "+1234567"; chart-id keywords pass through unchanged. The
     * leading "+" is what setData checks for.
     */
    private String getFormatNumber(String kerord, int type) {
        return type == 0 ? "+" + kerord : kerord;
    }

    /**
     * In chat-room selection mode the username goes back under "data" with result code 111 and the
     * screen closes. Otherwise a single chat opens and this screen stays.
     */
    private void selectFinish(String username) {
        if (sIsSelectChatRoomUser) {
            Intent intent = new Intent();
            intent.putExtra("data", username);
            setResult(111, intent);
            finish();
        } else {
            ChatActivity.actionStart(mContext, username, EaseCommonUtils.CHAT_TYPE_SINGLE);
        }
    }

    /**
     * Hands result to the adapter on the UI thread and then chooses the feedback. With an empty
     * list, a tip starting with "+" shows the formatted not-exist toast, any other non-empty tip
     * shows the no-result toast, and a null or empty tip shows nothing. With four or more results
     * the ad and recent-history areas are hidden; with fewer they are shown again.
     */
    private void setData(String tip) {

        runOnUiThread(() -> {
            adapter.setData(result);

            if (result.isEmpty()) {
                if (!TextUtils.isEmpty(tip) && tip.startsWith("+")) {
                    ToastUtils.showShort(String.format(getString(R.string.user_not_exist), tip));
                } else if (!TextUtils.isEmpty(tip)) {
                    ToastUtils.showResId(R.string.no_result);
                }
                return;
            }

            // When ad is null the visibility changes are skipped, including the one for
            // mRecentLayout.
            if (ad == null) {
                return;
            }

            if (result.size() >= 4) {
                ad.setVisibility(View.GONE);
                mRecentLayout.setVisibility(View.GONE);
            } else {
                ad.setVisibility(View.VISIBLE);
                mRecentLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Rebuilds the recent-picks row from the saved history. Ids with no cached user row are
     * dropped. The rest are walked from the last saved entry backwards and capped at 10 views.
     * Tapping an entry picks that user the same way a search hit does and records it again.
     */
    private void setHistory() {
        // Returns early if the layout has no history container. The clear button and the adapter's
        // item clicks call this as well.
        if (mHistoryLayout == null) {
            return;
        }

        List<String> searchFriendHistory = AppConfig.getInstance().getSearchFriendHistory();
        List<EaseUser> datas = new ArrayList<>();
        if (searchFriendHistory != null) {
            for (String username : searchFriendHistory) {
                AppLog.debug("setHistory id: " + username);
                EaseUser user = DatabaseManager.getInstance(this).getUserDao().getUser(username);
                if (user != null) {
                    datas.add(user);
                }
            }
        }

        // The title is hidden when no history entry has a cached user.
        mRecentTitle.setVisibility(datas.size() > 0 ? View.VISIBLE : View.GONE);

        AppLog.debug("setHistory users: " + datas.size());

        // Old views are removed first, so repeated calls after a pick or a clear do not stack
        // duplicate entries.
        mHistoryLayout.removeAllViews();
        for (int i = datas.size() - 1; i >= 0; i--) {
            if (mHistoryLayout.getChildCount() == 10) {
                break;
            }

            final EaseUser easeUser = datas.get(i);
            AppLog.debug("setHistory i: " + easeUser.getNickname());
            View itemView = View.inflate(this, R.layout.ease_widget_contact_item, null);
            CircleTextImageView avatar = itemView.findViewById(R.id.avatar);
            TextView name = itemView.findViewById(R.id.name);
            name.setText(easeUser.getNickname());
            EaseUserUtils.setUserAvatar(mContext, easeUser.getUsername(), avatar);

            mHistoryLayout.addView(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFinish(easeUser.getUsername());
                    AppConfig.getInstance().addSearchFriendHistory(easeUser.getUsername());
                }
            });
        }
    }

    /**
     * 选择排序，按搜索关键词在 chartId 中的索引从小到大排序。
     *
     * @return 每一行有三个元素：[0] 原位置，[1] chartId，[2] 关键词索引
     */
    String[][] SortByIndex(List<EaseUser> list, String contact) {
        // Rows hold strings, so each comparison parses the index back with Integer.parseInt. A
        // chart id that does not contain the keyword gets index -1 and so sorts before every
        // match. For example, keyword "ab" with ids [xab, ab] gives rows [0,xab,1] and [1,ab,0],
        // which sort to [1,ab,0], [0,xab,1].
        int lenFriend = list.size();
        String[][] data = new String[lenFriend][3];
        for (int i = 0; i < lenFriend; i++) {
            // data[i][0]用于在之后0至len的数字排序
            // data[i][1]是需要返回的值，即id值
            // data[i][2]是搜索的关键词在目标值中的索引
            String user = list.get(i).chartId;
            int index = user.indexOf(contact);
            data[i][0] = String.valueOf(i);
            data[i][2] = String.valueOf(index);
            data[i][1] = user;
        }

        //排序部分
        for (int i = 0; i < data.length - 1; i++) {
            int minIndex = Integer.parseInt(data[i][2]);
            String minID = data[i][1];
            String minKey = data[i][0];
            int key = i;
            for (int j = i + 1; j < data.length; j++) {
                if (Integer.parseInt(data[j][2]) < minIndex) {
                    minIndex = Integer.parseInt(data[j][2]);
                    minKey = data[j][0];
                    minID = data[j][1];
                    key = j;
                }
            }

            if (i == key) {
                continue;
            }

            // All three columns are swapped together, so the original position, id and index stay
            // in the same row.
            data[key][2] = data[i][2];
            data[i][2] = String.valueOf(minIndex);

            data[key][1] = data[i][1];
            data[i][1] = minID;

            data[key][0] = data[i][0];
            data[i][0] = minKey;
        }

        //这里就是查看一下排序是不是正确的。
        System.out.println("=================================");
        for (int m = 0; m < lenFriend; m++) {
            System.out.println(data[m][1] + "-" + "索引是 " + data[m][2] + " 排序是" + data[m][0]);
        }

        return data;
    }

    /**
     * 选择排序，关键词索引相同的行再按 chartId 长度从短到长排序。
     */
    void SortByLength(String[][] data, int len) {
        //排序部分
        for (int i = 0; i < len; i++) {
            // len is the row count. For each i, the loop looks at later rows with the same index
            // as row i and swaps the one with the shortest chart id into i. SortByIndex has
            // already grouped rows by index, so this orders each group by length. For example,
            // rows (abcd,0), (ab,0) become (ab,0), (abcd,0).
            int minIndex = data[i][1].length();
            int minIndex2 = Integer.parseInt(data[i][2]);
            String minID = data[i][1];
            String minKey = data[i][0];
            int key = i;
            for (int j = i + 1; j < data.length; j++) {
                //如果搜索的内容在目标名字中的索引相同，那么就继续比较长度是否更短
                if (data[i][2].equals(data[j][2])) {
                    // The comparison is against data[key], the shortest candidate so far, so the
                    // shortest of all tied rows wins.
                    if (data[j][1].length() < data[key][1].length()) {
                        minIndex = data[j][1].length();
                        minIndex2 = Integer.parseInt(data[j][2]);
                        minKey = data[j][0];
                        minID = data[j][1];
                        key = j;
                    }
                }
            }

            if (i == key) {
                continue;
            }

            // minIndex2 always equals row i's index here, because only rows with that same index
            // can be chosen.
            data[key][2] = data[i][2];
            data[i][2] = String.valueOf(minIndex2);

            data[key][1] = data[i][1];
            data[i][1] = minID;

            data[key][0] = data[i][0];
            data[i][0] = minKey;
        }
    }

    /**
     * Left empty because each view holder wires its own item click in setData.
     */
    @Override
    protected void onChildItemClick(View view, int position) {
    }

    @Override
    protected EaseBaseRecyclerViewAdapter getAdapter() {
        // The adapter uses EaseUser.type as the view type to choose between the two row layouts.
        return new SearchFriendAdapter();
    }

    @Override
    protected void initData() {
        super.initData();
        // A null groupId here means Done creates a new group.
        groupId = getIntent().getStringExtra("groupId");
        isOwner = getIntent().getBooleanExtra("isOwner", false);
        sIsGroup = getIntent().getBooleanExtra("isGroup", false);

        // Both lists are created before any search or adapter bind can touch them.
        result = new ArrayList<>();

        selectedMembers = new ArrayList<>();
        viewModel = new ViewModelProvider(this).get(GroupPickContactsViewModel.class);

        if (sIsGroup) {
            if (groupId != null) {
                titleBar.setTitle(getString(R.string.add_contact));
            } else {
                titleBar.setTitle(getString(R.string.creat_group_chat));
            }

            titleBar.setRightTitle(getString(R.string.done));
            // Done with no groupId opens NewGroupActivity with the selection and closes this
            // screen. With a groupId it calls addGroupMembers and waits for the observer below. An
            // empty selection is blocked with a toast in both cases.
            titleBar.setOnRightClickListener(view -> {
                AppLog.debug("username selectedMembers: " + selectedMembers.size());

                if (groupId == null) {
                    if (selectedMembers.size() == 0) {
                        ToastUtils.showResId(R.string.members_cannot_less_one);
                        return;
                    }

                    NewGroupActivity.actionStart(mContext, selectedMembers.toArray(new String[0]));
                    finish();
                } else {
                    if (selectedMembers.size() == 0) {
                        ToastUtils.showResId(R.string.contact_cannot_empty);
                        return;
                    }
                    viewModel.addGroupMembers(isOwner, groupId, selectedMembers.toArray(new String[0]));
                }
            });
        } else {
            // This depends on sIsSelectChatRoomUser, which initIntent sets from the launch action.
            if (sIsSelectChatRoomUser) {
                titleBar.setTitle(getString(R.string.title_activity_select_user));
            } else {
                titleBar.setTitle(getString(R.string.creat_single_chat));
            }
        }

        // Handles the add-members outcome. Success returns RESULT_OK to the caller and closes the
        // screen. Code 600 shows the not-exist message formatted with an empty name, and any other
        // error shows the message as given.
        viewModel.getAddMembersObservable().observe(this, response -> {
            parseResource(response, new ResourceCallback<String[]>(true) {
                @Override
                public void onError(int code, String message) {
                    if (code == 600) {
                        ToastUtils.showShort(String.format(getString(R.string.user_not_exist), ""));
                    } else {
                        ToastUtils.showShort(message);
                    }

                    AppLog.debug("message: " + message + " code: " + code);
                }

                @Override
                public void onSuccess(String[] data) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        });
    }

    @Override
    protected void initIntent(Intent intent) {
        super.initIntent(intent);
        if (intent != null) {
            // An intent without this exact action leaves the flag false.
            sIsSelectChatRoomUser = TextUtils.equals(intent.getAction(), ChatRoomActivity.CHAT_ROOM_SELECT);
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        query.setHint(R.string.chat_search);
        mRecentLayout.setVisibility(View.VISIBLE);
        mClearLayout.setOnClickListener(this);

        // Fills the recent-picks row once when the view is built; later item clicks and the clear
        // button rebuild it.
        setHistory();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Only the clear layout is registered with this listener. Clearing the saved history and
        // rebuilding leaves the row empty and hides its title.
        if (id == R.id.clear_layout) {
            AppConfig.getInstance().clearSearchFriendHistory();
            setHistory();
        }
    }

    @Override
    public void searchMessages(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            //空校验
            inputError(R.string.input_error);
        } else {
            if (keyword.startsWith("+")) {
                //输入E164
                Pattern pattern = Pattern.compile("[0-9]*");
                // Every "+" is removed before the digit check, not just the leading one.
                String tempString = keyword.replace("+", "");
                if (!pattern.matcher(tempString).matches() || tempString.length() < 7) {
                    inputError(R.string.input_error);
                } else {
                    result.clear();
                    // The keyword goes on with its "+" still in place, and normalizeNumber
                    // receives it as typed.
                    getE164(keyword);
                }
            } else if (keyword.startsWith("@")) {
                //输入CHARID
                String tempString = keyword.replace("@", "");

                //CHARID仅支持两到20位字符
                if (tempString.length() < 2 || tempString.length() > 20) {
                    inputError(R.string.no_result);
                } else {
                    result.clear();
                    // Only the id without "@" is passed on, so the highlight and sort compare
                    // against it.
                    getAccountIdByChartId(tempString);
                }
            } else {
                //无前缀，判断是E164还是CHARID
                Pattern pattern = Pattern.compile("[0-9]*");
                // "[0-9]*" also matches an empty string, but empty input was already rejected
                // above.
                if (pattern.matcher(keyword).matches()) {
                    //是E164
                    if (keyword.length() < 7) {
                        //是E164但位数小于7位，提示无输入合理内容
                        inputError(R.string.input_error);
                    } else {
                        result.clear();
                        getE164(keyword);
                    }
                } else {
                    //不是E164，那么是纯CHARID
                    if (keyword.length() < 2 || keyword.length() > 20) {
                        inputError(R.string.no_result);
                    } else {
                        //符合位数的CHARID
                        result.clear();
                        getAccountIdByChartId(keyword);
                    }
                }
            }
        }
    }

    /**
     * Writes a fixed log line, returns on a null intent, and otherwise starts the activity for a
     * result.
     */
    public static void startActivityForResultSafely(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as above, but with a plain startActivity on any Context.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Type 0 rows (phone hits and local rows) use the friend layout. Any other type uses the
     * chart-id layout, which adds gender and a highlighted id.
     */
    public class SearchFriendAdapter extends EaseBaseRecyclerViewAdapter<EaseUser> {

        @Override
        public int getItemViewType(int position) {
            // A null item is treated as type 0.
            return getItem(position) == null ? 0 : getItem(position).type;
        }

        @Override
        public ViewHolder getViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new FriendViewHolder(LayoutInflater.from(mContext).inflate(R.layout.demo_search_friend_item, parent, false));
            }

            return new ChartIdViewHolder(LayoutInflater.from(mContext).inflate(R.layout.demo_search_chartid_item, parent, false));
        }

        @Override
        public int getEmptyLayoutId() {
            return R.layout.demo_layout_no_data_show_nothing;
        }

        @Override
        public int getItemCount() {
            // Null or empty data reports zero items, so the base adapter can fall back to the
            // empty layout.
            return mData != null && !mData.isEmpty() ? mData.size() : 0;
        }

        /**
         * Plain friend row. The name and avatar come from the local nickname lookup, not from the
         * EaseUser's own fields.
         */
        private class FriendViewHolder extends ViewHolder<EaseUser> {
            private TextView header;
            private CircleTextImageView avatar;
            private TextView name;
            private CheckBox checkbox;

            public FriendViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void initView(View itemView) {
                header = findViewById(R.id.header);
                avatar = findViewById(R.id.avatar);
                name = findViewById(R.id.name);
                checkbox = findViewById(R.id.checkbox);
            }

            @Override
            public void setData(EaseUser item, int position) {
                // The checkbox appears only in group mode.
                if (sIsGroup) {
                    checkbox.setVisibility(View.VISIBLE);
                } else {
                    checkbox.setVisibility(View.GONE);
                }

                header.setVisibility(View.GONE);
                final String username = item.getUsername();
                final String showName = DatabaseManager.getInstance(mContext).getUserNickname(username);
                name.setText(showName);
                avatar.setLetter(showName);
                EaseUserUtils.showUserAvatar(mContext, showName, avatar);
                // Listeners are set again on every bind, so a recycled row acts for the user it
                // currently shows.
                checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckedChanged(username, buttonView, isChecked));

                itemView.setOnClickListener(v -> onItemClick(username, v));
            }

            private void onItemClick(String username, View v) {
                // In group mode a tap toggles the checkbox, which reaches onCheckedChanged.
                // Otherwise the tap records history, refreshes the recent row and finishes the
                // pick.
                if (sIsGroup) {
                    checkbox.setChecked(!checkbox.isChecked());
                } else {
                    AppConfig.getInstance().addSearchFriendHistory(username);
                    setHistory();
                    selectFinish(username);
                }
            }

            private void onCheckedChanged(String username, CompoundButton buttonView, boolean isChecked) {
                AppLog.debug("username isChecked: " + isChecked);

                // The contains check keeps each username once, so remove drops the only copy.
                if (isChecked) {
                    if (!selectedMembers.contains(username)) {
                        selectedMembers.add(username);
                    }
                } else {
                    selectedMembers.remove(username);
                }
            }
        }

        /**
         * Row for chart-id hits. Adds a gender icon and the chart id with an "@" prefix,
         * highlighting the searched text.
         */
        private class ChartIdViewHolder extends ViewHolder<EaseUser> {
            private TextView header;
            private CircleTextImageView avatar;
            private TextView name;
            private TextView signature;
            private CheckBox checkbox;
            private ImageView genderIcon;

            public ChartIdViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void initView(View itemView) {
                header = findViewById(R.id.header);
                avatar = findViewById(R.id.avatar);
                name = findViewById(R.id.name);
                checkbox = findViewById(R.id.checkbox);
                signature = findViewById(R.id.signature);
                genderIcon = findViewById(R.id.gender_icon);
            }

            @Override
            public void setData(EaseUser item, int position) {
                item.getInitialLetter();

                if (sIsGroup) {
                    checkbox.setVisibility(View.VISIBLE);
                } else {
                    checkbox.setVisibility(View.GONE);
                }

                // 1 shows the male drawable and 2 the female drawable; any other value hides the
                // icon.
                if (item.getGender() == 1) {
                    genderIcon.setVisibility(View.VISIBLE);
                    genderIcon.setBackgroundResource(R.drawable.vector_male);
                } else if (item.getGender() == 2) {
                    genderIcon.setVisibility(View.VISIBLE);
                    genderIcon.setBackgroundResource(R.drawable.vector_female);
                } else {
                    genderIcon.setVisibility(View.GONE);
                }

                String searchKey = "@" + item.chartId;
                // For example, chartId "xab" with search text "ab" gives "@xab" with the highlight
                // starting at 2. Text that does not occur is shown plain.
                if (item.searchData != null && searchKey.contains(item.searchData)) {
                    int start = searchKey.indexOf(item.searchData);
                    Spanned ss = HighlightUtils.highlightAt(searchKey, item.searchData, start);
                    signature.setText(ss);
                } else {
                    signature.setText(searchKey);
                }

                String username = item.getUsername();
                // The shown name comes from the local table, which searchUser has just written for
                // this user.
                String showName = DatabaseManager.getInstance(mContext).getUserNickname(username);
                header.setVisibility(View.GONE);

                name.setText(showName);
                avatar.setLetter(showName);
                EaseUserUtils.showUserAvatar(mContext, showName, avatar);
                checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckedChanged(username, buttonView, isChecked));

                itemView.setOnClickListener(v -> onItemClick(username, v));
            }

            private void onItemClick(String username, View v) {
                if (sIsGroup) {
                    // Same tap behaviour as the friend row: toggle in group mode, otherwise record
                    // history and finish the pick.
                    checkbox.setChecked(!checkbox.isChecked());
                } else {
                    AppConfig.getInstance().addSearchFriendHistory(username);
                    setHistory();
                    selectFinish(username);
                }
            }

            private void onCheckedChanged(String username, CompoundButton buttonView, boolean isChecked) {
                AppLog.debug("username isChecked: " + isChecked);

                // Same selection rule as the friend row: add once when checked, remove when
                // unchecked.
                if (isChecked) {
                    if (!selectedMembers.contains(username)) {
                        selectedMembers.add(username);
                    }
                } else {
                    selectedMembers.remove(username);
                }
            }
        }
    }
}
