/*
 * Shows the caller's group-chat room ID with its remaining lifetime, plus a list of phone numbers,
 * and lets the user copy any number or share a combined invitation text. onCreate starts two
 * independent asynchronous POST requests, each carrying the account ID. getRoom fills in the room
 * ID and its expiry, and getPhoneNumbers builds one row per number. Their results meet in mRoomId
 * and mNumber, which onClick combines into the shared text, so sharing works only once both
 * requests have succeeded.
 */
package com.pririvan.totalk.ui.reward;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.ClipboardAssistance;
import com.pririvan.totalk.util.ShareHelper;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.PhoneNumberVO;
import com.pririvan.totalk.vo.RoomVO;

import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class GroupChatActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set by getRoom's callback and null until the room request succeeds, which onClick checks
     * before sharing.
     */
    private String mRoomId;
    /**
     * First number of the fetched list, set only when the list is non-empty, which is also when
     * the share button becomes visible.
     */
    private String mNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat);
        findViewById(R.id.btn_share).setOnClickListener(this);
        // Both requests start without waiting on each other, so their callbacks may arrive in
        // either order.
        getRoom();
        getPhoneNumbers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_room) {
            // The room menu action opens a server page in a web view rather than a native screen.
            String msgUrl = ApiUrls.getVoiceRoomUrl();
            ApiHelper.openWebView(this, msgUrl);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void getPhoneNumbers() {
        // Hidden first so the user cannot share before a number has loaded; only a non-empty
        // result shows it again.
        findViewById(R.id.btn_share).setVisibility(View.GONE);
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        String url = ApiUrls.getFetchPhoneNumbersUrl();
        PostRequest builder = ApiHelper.newRequestBuilder().setUrl(url);
        PostRequest request = builder.setSecurityParams(params);

        request.enqueue(new ResultCallback() {

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onSuccess(String data) {
                // A null body leaves the share button hidden and the number list empty.
                if (data == null) return;

                List<PhoneNumberVO> phoneNumbers = JSON.parseArray(data, PhoneNumberVO.class);

                if (phoneNumbers != null && phoneNumbers.size() > 0) {
                    findViewById(R.id.btn_share).setVisibility(View.VISIBLE);

                    LinearLayout parent = findViewById(R.id.phone_number_layout);
                    // Only the first number goes into the share text, while every number still
                    // gets its own row below.
                    mNumber = phoneNumbers.get(0).getPhoneNumber();

                    for (int i = 0; i < phoneNumbers.size(); i++) {
                        View itemView = View.inflate(GroupChatActivity.this, R.layout.item_phone_number, null);
                        // Held in a per-iteration final so each copy button's lambda captures its
                        // own number.
                        final String text = phoneNumbers.get(i).getPhoneNumber();
                        TextView textView = itemView.findViewById(R.id.phone_number_tv);
                        ImageButton button = itemView.findViewById(R.id.copy_phone_number);
                        parent.addView(itemView);
                        textView.setText(text);
                        button.setOnClickListener(view -> {
                            ClipboardAssistance.copyToClipboard(GroupChatActivity.this, text);
                            ToastUtils.showResId(R.string.copy_success);
                        });
                    }
                }
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }
        });
    }

    void getRoom() {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        String url = ApiUrls.getFetchRoomIdUrl();
        PostRequest builder = ApiHelper.newRequestBuilder().setUrl(url);
        PostRequest request = builder.setSecurityParams(params);

        request.enqueue(new ObjectHttpCallback<RoomVO>(RoomVO.class) {
            @Override
            public void onBodyParsed(RoomVO body) {
                ((TextView) findViewById(R.id.room_id_tv)).setText(body.getRoomId());
                mRoomId = body.getRoomId();
                final TextView expireTv = findViewById(R.id.expire_tv);
                // Expiry arrives in seconds and is shown as whole hours plus leftover minutes,
                // with remaining seconds dropped: 7384 seconds gives 7384 / 3600 = 2 hours and
                // 7384 % 3600 / 60 = 184 / 60 = 3 minutes.
                long s = body.getExpireSeconds();
                String expireTime = String.format(Locale.getDefault(), getString(R.string.room_id_expire_time), s / 3600, s % 3600 / 60);
                expireTv.setText(expireTime);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_share) {
            // The share button's visibility depends only on the phone-number request, so it can be
            // tapped before the room request finishes; this guard ignores such taps.
            if (mRoomId == null) return;
            // share
            String content = String.format(getString(R.string.room_share_content), mNumber, mRoomId);
            // The text goes to both the clipboard and the share sheet, so the user can still paste
            // it if they cancel the share.
            ClipboardAssistance.copyToClipboard(this, content);
            ToastUtils.showResId(R.string.message_for_sharing_copied);

            ShareHelper shareHelper = new ShareHelper.Builder(this)
                    .setContentType("text/plain")
                    .setTextContent(content)
                    .build();

            shareHelper.share();
        }
    }
}
