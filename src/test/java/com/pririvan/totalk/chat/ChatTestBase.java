package com.pririvan.totalk.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Await;
import com.pririvan.totalk.vo.RegisterVO;

import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.chat.EMUserInfo;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.UserDao;
import com.pririvan.totalk.chat.common.repositories.IMRepository;

import org.junit.Before;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The chat tests' start: an app account signed in on the backend stand-in, and a wait that runs
 * the main looper while the IM client's background work goes on.
 */
public abstract class ChatTestBase extends AppTestBase {

    /** The chat client outlives a test in the sandbox: each test starts logged out. */
    @Before
    public void startLoggedOut() {
        EMClient.getInstance().logout(false);
    }

    /** Makes an account on the backend stand-in and stores it as the signed-in account, as a log-in does. */
    protected String signIn() {
        String id = backend.store().nextId();
        JSONObject account = new JSONObject();
        account.put("accountId", id);
        account.put("oauth", new JSONObject());
        backend.store().accounts().put(id, account);
        RegisterVO vo = new RegisterVO();
        vo.setAccountId(id);
        AppConfig.getInstance().saveRegisterInfo(vo);
        // MainActivity opens the account's news database before any chat screen opens.
        DatabaseManager.getInstance(app).openNewsDatabase(id);
        return id.toLowerCase(Locale.ROOT);
    }

    /** Signs in and logs the account into the chat service as the app does after a log-in. */
    protected String signInToChat(String... friends) throws HyphenateException {
        String user = signIn();
        new IMRepository().loginToIm(user);
        waitFor(() -> EMClient.getInstance().isConnected());
        if (friends.length > 0) {
            for (String friend : friends) {
                EMClient.getInstance().contactManager().addContact(peer(friend), "");
            }
            EMClient.getInstance().logout(false);
            new IMRepository().loginToIm(user);
            UserDao userDao = DatabaseManager.getInstance(app).getUserDao();
            waitFor(() -> {
                EaseUser last = userDao.getUser(friends[friends.length - 1]);
                return last != null && last.getIsFriend() == 1;
            });
        }
        return user;
    }

    /** A second chat user, registered on the chat service. */
    protected static String peer(String name) throws HyphenateException {
        try {
            EMClient.getInstance().createAccount(name, "IM_PASSWORD_PLACEHOLDER");
        } catch (HyphenateException e) {
            if (e.getErrorCode() != EMError.USER_ALREADY_EXIST) {
                throw e;
            }
        }
        return name;
    }

    /**
     * Another app account (district code 1) with a chat id, registered on the chat service with
     * its number and nickname in its user attributes, as its own app puts them there; call before
     * signing in. Returns its chat user name.
     */
    protected String otherAccount(String chartId, String mobile, String nickname) throws HyphenateException {
        String id = backend.store().nextId();
        JSONObject account = new JSONObject();
        account.put("accountId", id);
        account.put("districtCode", "1");
        account.put("mobileNo", mobile);
        account.put("oauth", new JSONObject());
        backend.store().accounts().put(id, account);
        JSONObject chart = new JSONObject();
        chart.put("id", id);
        chart.put("chartId", chartId);
        backend.store().table("chart").put(id, chart);
        String name = peer(id.toLowerCase(Locale.ROOT));
        EMClient.getInstance().login(name, "IM_PASSWORD_PLACEHOLDER", null);
        EMClient.getInstance().userInfoManager().updateOwnInfoByAttribute(EMUserInfo.EMUserInfoType.PHONE, "+1" + mobile, null);
        EMClient.getInstance().userInfoManager().updateOwnInfoByAttribute(EMUserInfo.EMUserInfoType.NICKNAME, EaseUserUtils.setBase4Str(nickname), null);
        EMClient.getInstance().logout(false);
        return name;
    }

    /** The views of a type under root, in layout order. */
    protected static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(find(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /** The texts shown under root. */
    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : find(root, TextView.class)) {
            if (view.isShown()) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    /** The user-info attributes that the chat service holds for a user. */
    protected static EMUserInfo attributes(String user) {
        AtomicReference<Map<String, EMUserInfo>> info = new AtomicReference<>();
        EMClient.getInstance().userInfoManager().fetchUserInfoByUserId(new String[]{user}, new callback.ImValueCallBack<Map<String, EMUserInfo>>() {
            @Override
            public void onSuccess(Map<String, EMUserInfo> value) {
                info.set(value);
            }

            @Override
            public void onError(int error, String errorMsg) {
            }
        });
        waitFor(() -> info.get() != null);
        return info.get().get(user);
    }

    /** A row of a chat's message list, laid out tall enough to hold every row. */
    protected static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 100_000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Long-presses a row's bubble and clicks an item of its menu. */
    protected static void menu(RecyclerView list, int position, int itemId) {
        row(list, position).findViewById(R.id.bubble).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        Await.until(condition, () -> shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)));
        Await.idle();
    }
}
