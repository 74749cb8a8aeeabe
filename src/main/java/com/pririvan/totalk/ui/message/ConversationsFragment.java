/*
 * Shows the message conversation list inside the main screen's parent fragment and routes taps to
 * the screen that fits each conversation's address. A loader with id 1 fills mData and is
 * restarted on each resume and on a local message-change broadcast; onLoadFinished then refreshes
 * the empty view, the adapter, the parent's tab icon and the delete button. Row titles come from
 * fixed strings for special ad, missed-call and team addresses, or from a number-to-name cache
 * that a contacts observer empties. Long press offers thread deletion for every address except the
 * three ad addresses.
 */
package com.pririvan.totalk.ui.message;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.pririvan.tkmob.RewardAd;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.AdMessageHandler;
import com.pririvan.totalk.ad.InterstitialAd;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.database.ContactsDao;
import com.pririvan.totalk.database.ConversationsLoader;
import com.pririvan.totalk.database.DatabaseSchema;
import com.pririvan.totalk.database.MessageStore;
import com.pririvan.totalk.ui.ad.NativeAdActivity;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.ui.main.MainFragment;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.DateUtil;
import com.pririvan.totalk.vo.CoversationListVO;
import com.pririvan.totalk.vo.MessageInfoVO;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConversationsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<CoversationListVO>> {

    private View mEmptyView;
    private ConversationAdapter mAdapter;
    /**
     * Replaced wholesale by each loader result and read directly by the adapter, so getView always
     * shows the latest list handed to onLoadFinished.
     */
    private List<CoversationListVO> mData;//短信会话列表
    /**
     * Created in onCreateView; getDisplayName only reads it after that, so it must not be called
     * before the view exists.
     */
    private HashMap<String, String> mNumberNameMap; //电话-联系人 缓存
    private ImageView mTitleImg;

    /**
     * Created with a Handler on the thread that builds the fragment, so onChange runs there. It
     * only drops cached names; rows pick up new contact names the next time getView resolves them.
     */
    private ContentObserver mContactObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            AppLogger.debug("    ConversationsFragment onChange, initData");
            if (mNumberNameMap != null) {
                mNumberNameMap.clear();
            }
        }
    };

    /**
     * Broadcasts that arrive while the fragment is not resumed are dropped; this loses nothing
     * because onResume restarts the same loader anyway.
     */
    private BroadcastReceiver mMsgChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug("    ConversationsFragment onReceive, restartLoader");
            Lifecycle.State state = getLifecycle().getCurrentState();
            AppLogger.debug("    ConversationsFragment onReceive, state: " + state);
            if (state != Lifecycle.State.RESUMED) {
                return;
            }

            String action = intent.getAction();
            // A null action becomes an empty string because switching on a null String throws
            // NullPointerException.
            if (action == null) {
                action = "";
            }
            switch (action) {
                case "com.pririvan.totalk.MSG_CHANGED":
                    // Uses the same loader id as onResume, so this replaces the running load
                    // rather than starting a second one.
                    LoaderManager.getInstance(ConversationsFragment.this).restartLoader(1, null, ConversationsFragment.this);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppLogger.debug("ConversationsFragment onCreateView");
        View view = inflater.inflate(R.layout.fragment_conversations, container, false);
        ListView listView = view.findViewById(R.id.list_conversation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listView.setNestedScrollingEnabled(true);
        }

        mEmptyView = view.findViewById(R.id.text_empty);
        mNumberNameMap = new HashMap<>();
        //接收短信变化广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pririvan.totalk.MSG_CHANGED");
        // Registered here and removed in onDestroyView, so the receiver lives exactly as long as
        // the fragment's view.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMsgChangeReceiver, filter);
        // Starts empty so the list and the adapter's count work before the first load result
        // arrives.
        mData = new ArrayList<>();
        listView.setAdapter(mAdapter = new ConversationAdapter());
        // The second argument true also reports changes to descendant URIs of contactUpdatedUri.
        mContext.getContentResolver().registerContentObserver(DatabaseSchema.contactUpdatedUri, true, mContactObserver);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLogger.debug("    ConversationsFragment onDestroyView");
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMsgChangeReceiver);
        mContext.getContentResolver().unregisterContentObserver(mContactObserver);
    }

    @NonNull
    @Override
    public Loader<List<CoversationListVO>> onCreateLoader(int id, Bundle args) {
        return new ConversationsLoader(mContext);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<CoversationListVO>> loader, List<CoversationListVO> data) {
        // The loader result may be null; notifyList and getCount both treat null as an empty list.
        mData = data;
        notifyList();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<CoversationListVO>> loader) {
        // Keeps the current mData and only redraws, so rows stay visible until a new result
        // arrives.
        notifyList();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.debug("    ConversationsFragment onResume");
        // Restarting instead of initLoader forces a fresh query each time the fragment returns to
        // the foreground.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
        setActionDeleteVisibility();
    }

    /**
     * Returns a cached value whenever the key exists, including a null name stored by an earlier
     * lookup, so a number is queried at most once until the contacts observer clears the map.
     */
    private String getDisplayName(String number) {
        //内存中取
        if (mNumberNameMap.containsKey(number)) {
            return mNumberNameMap.get(number);
        }
        //数据库取
        String name = ContactsDao.getInstance(mContext).getDisplayName(number);
        mNumberNameMap.put(number, name);
        return name;
    }

    //刷新UI
    private void notifyList() {
        AppLogger.debug("ConversationsFragment notifyList");
        // Runs before the adapter check so the delete button follows mData even when no adapter
        // exists.
        setActionDeleteVisibility();
        if (mData == null || mData.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }

        if (null == mAdapter) {
            AppLogger.debug("ConversationsFragment mAdapter is null");
            return;
        }
        mAdapter.notifyDataSetChanged();
        // The cast assumes the parent is a MainFragment; with no parent the tab icon step is
        // skipped.
        MainFragment fragMain = (MainFragment) getParentFragment();
        if (fragMain != null) {
            fragMain.setMsgTabIcon();
        }
    }

    public void deleteAllSms() {
        // The broadcast restarts the loader only if this fragment is resumed; notifyList redraws
        // with the current mData and the reloaded list arrives through onLoadFinished.
        MessageStore.getInstance(mContext).deleteAllMsg();
        //发送广播更新 UI
        App.sendMsgChangeBroadcast();
        notifyList();
    }

    private void deleteThread(int id) {
        // Same refresh path as deleteAllSms, limited to the thread with the given id.
        MessageStore.getInstance(mContext).deleteMsgThread(id);
        //发送广播更新 UI
        App.sendMsgChangeBroadcast();
        notifyList();
    }

    private class ConversationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // getCount guards against a null list, which keeps the ListView empty between a null
            // result and the next load.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ConversationViewHolder holder;
            // Recycles row views; the holder stored as the tag avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.item_list_conversation, null);
                holder = new ConversationViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ConversationViewHolder) convertView.getTag();
            }

            CoversationListVO item = mData.get(position);
            // Only the value 1 shows the dot; any other value hides it, which also resets a
            // recycled row.
            if (item.getRead() == 1) {
                //消息未读
                holder.dotImg.setVisibility(View.VISIBLE);
            } else {
                holder.dotImg.setVisibility(View.GONE);
            }

            String address = item.getAddress();

            String title = "";
            String content = item.getBody();

            // The address decides both the title and the shown body. For missed calls the body
            // holds a number that is turned into a contact name; for native ads the body is JSON
            // parsed into MessageInfoVO, and the title is ad_tip formatted with that object's
            // title.
            switch (address) {
                case "totalk.address.ad_interstitial":
                    title = getString(R.string.ad_interstitial_title);
                    content = getString(R.string.ad_interstitial_content);
                    break;
                case "totalk.address.missed_call":
                    title = getString(R.string.missed_call);
                    content = getDisplayName(content);
                    break;
                case "totalk.address.ad_reward":
                    title = getString(R.string.ad_reward_title);
                    content = getString(R.string.ad_reward_content);
                    break;
                case "totalk.address.ad_native":
                    MessageInfoVO infoVO = JSON.parseObject(content, MessageInfoVO.class);
                    title = String.format(getString(R.string.ad_tip), infoVO.getTitle());
                    content = infoVO.getBody();
                    break;
                case "totalk.address.dct_assistant":
                    title = getString(R.string.dct_assistant);
                    break;
                case "totalk.address.totalk_team":
                    title = getString(R.string.totalk_team);
                    break;
                case "totalk.address.dhn_team":
                    title = getString(R.string.dhn_team);
                    break;
                default:
                    // Ordinary conversations use the contact name for the address, or whatever the
                    // contacts lookup returns if none is found.
                    title = getDisplayName(address);
                    break;
            }
            holder.titleText.setText(title);
            // Newlines are stripped so each preview body shows as one run of text.
            holder.bodyText.setText(null != content ? content.replaceAll("\n","") : "");
            holder.dateText.setText(DateUtil.formatMessageTime(item.getDate()));

            final CoversationListVO msgThread = item;
            // Listeners are set again on every bind because the row may be recycled from another
            // conversation.
            convertView.setOnClickListener((v) -> {
                handleItemClick(msgThread, v);
            });

            convertView.setOnLongClickListener((view) -> {
                return handleItemLongClick(msgThread, view);
            });

            return convertView;
        }

        private void handleItemClick(final CoversationListVO c, View v) {
            onItemClick(c);
        }

        private boolean handleItemLongClick(final CoversationListVO c, View v) {
            onItemLongClick(c);
            // Returning true consumes the long press so no click fires after it.
            return true;
        }
    }

    private void onItemClick(final CoversationListVO c) {
        if (null == c) {
            return;
        }

        //单聊窗口跳转
        int id = c.getThreadId();
        String address = c.getAddress();

        Intent intent;
        switch (address) {
            // Both ad cases remove the ad conversation before showing the ad, so the entry
            // disappears from the list after the next reload.
            case "totalk.address.ad_interstitial":
                //插屏广告
                AdMessageHandler.deleteAdConversationForAddress("totalk.address.ad_interstitial");
                // The cast requires the fragment's context to be an Activity.
                InterstitialAd.tryShowInterstitial((Activity) mContext);
                break;
            case "totalk.address.ad_reward":
                //激励广告
                RewardAd.getInstance().showAd((Activity) mContext, null);
                break;
            case "totalk.address.missed_call":
                //未接来电
                intent = new Intent(mContext, MissedCallActivity.class);
                intent.putExtra("id", id);
                startActivitySafely(this, intent);
                break;

            case "totalk.address.ad_native":
                //原生广告
                AdMessageHandler.deleteAdConversationForAddress("totalk.address.ad_native");
                // The native ad screen opens only when an ad is loaded; the conversation is
                // removed either way.
                if (LocalNativeAdManager.hasAd()) {
                    intent = new Intent(mContext, NativeAdActivity.class);
                    startActivitySafely(this, intent);
                }
                break;

            // The three team addresses share one screen, which gets the address to tell them apart
            // and the thread id.
            case "totalk.address.dct_assistant":
            case "totalk.address.totalk_team":
            case "totalk.address.dhn_team":
                intent = new Intent(mContext, SystemMsgActivity.class);
                intent.putExtra("address", address);
                intent.putExtra("id", id);
                startActivitySafely(this, intent);
                break;
            default:
                // Any other address is treated as a phone number conversation.
                intent = new Intent(mContext, ComposeActivity.class);
                intent.putExtra("address", address);
                intent.putExtra("id", id);
                startActivitySafely(this, intent);
                break;
        }
    }

    private void onItemLongClick(final CoversationListVO c) {
        //提示删除此丛消息
        if (c == null) {
            return;
        }

        // The three ad addresses cannot be deleted here; their long press does nothing, matching
        // the ad rows skipped in setActionDeleteVisibility.
        if (TextUtils.equals(c.getAddress(), "totalk.address.ad_reward")) {
            return;
        }
        if (TextUtils.equals(c.getAddress(), "totalk.address.ad_native")) {
            return;
        }
        if (TextUtils.equals(c.getAddress(), "totalk.address.ad_interstitial")) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.dialog_msg_delete);
        // Deletion runs only from the positive button; cancel just closes the dialog.
        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> deleteThread(c.getThreadId()));
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    private class ConversationViewHolder {
        private ImageView dotImg;
        private TextView titleText;
        private TextView dateText;
        private TextView bodyText;

        private ConversationViewHolder(View theView) {
            dotImg = theView.findViewById(R.id.img_dot);
            titleText = theView.findViewById(R.id.text_title);
            dateText = theView.findViewById(R.id.text_date);
            bodyText = theView.findViewById(R.id.text_body);
        }
    }

    public void setTitleImg(ImageView img) {
        // Stores the image and refreshes its visibility at once, since data may already be loaded.
        mTitleImg = img;
        setActionDeleteVisibility();
    }

    private void setActionDeleteVisibility() {
        // Acts only when an image is set and the main activity's mLastFgIndex is 0; the cast
        // requires mContext to be a MainActivity.
        if (mTitleImg != null && ((MainActivity) mContext).mLastFgIndex == 0) {
            try {
                Drawable src = ContextCompat.getDrawable(mContext, R.drawable.vector_delete);
                Drawable dest = mTitleImg.getBackground();
                // Stops when the image's background is not the delete drawable, so other icons in
                // that spot are not hidden or shown; if the comparison throws, the error is logged
                // and visibility is still updated.
                if (!src.getConstantState().equals(dest.getConstantState())) {
                    return;
                }
            } catch (Exception e) {
                AppLogger.debug("ConversationsFragment setActionDeleteVisibility e: " + e);
            }

            if (mData == null || mData.size() == 0) {
                mTitleImg.setVisibility(View.INVISIBLE);
                return;
            }
            // Hidden first, then shown as soon as one non-ad conversation is found; for example a
            // list holding only a reward ad and a native ad leaves it invisible.
            mTitleImg.setVisibility(View.INVISIBLE);
            for (int i=0; i<mData.size(); i++) {
                CoversationListVO vo = mData.get(i);
                String address = vo.getAddress();
                if(TextUtils.equals(address, "totalk.address.ad_reward")) {
                    continue;
                }
                if(TextUtils.equals(address, "totalk.address.ad_native")) {
                    continue;
                }
                if(TextUtils.equals(address, "totalk.address.ad_interstitial")) {
                    continue;
                }

                AppLogger.debug("ConversationsFragment setActionDeleteVisibility4");
                mTitleImg.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    // Logs the call and starts the activity only when an intent is given
    public static void startActivitySafely(Fragment fragment, Intent intent) {
        // Logs a fixed marker string before the call.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored rather than passed on to the fragment.
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}
