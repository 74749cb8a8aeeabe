/*
 * Shows one user's profile screen with name, nickname and avatar from the local database, plus
 * actions to chat, call, edit the note, send a friend request and block or unblock. The user comes
 * in as a serializable intent extra; initView reads mUser, so it relies on initIntent having
 * stored it first. Block and unblock results flip mIsBlack, repaint the buttons through
 * setBlackBtn and post a contact change on the event bus. Contact add and delete events re-run
 * setAddBtn, which recomputes mIsFriend from the stored contact list.
 */
package com.pririvan.totalk.chat.section.contact.activity;

import callback.ResourceCallback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.UserDao;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.chat.section.base.BaseInitActivity;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;
import com.pririvan.totalk.chat.section.chat.views.UpNickNameDialogFragment;
import com.pririvan.totalk.chat.section.contact.viewmodels.AddContactViewModel;
import com.pririvan.totalk.chat.section.contact.viewmodels.ContactBlackViewModel;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.ToastUtils;
import com.hyphenate.chat.EMUserInfo;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.model.EaseEvent;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.widget.CircleTextImageView;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.safedk.android.utils.Logger;

import java.util.List;

public class ContactDetailActivity extends BaseInitActivity
    implements EaseTitleBar.OnBackPressListener, View.OnClickListener {
  private EaseTitleBar mEaseTitleBar;
  private CircleTextImageView mAvatarUser;
  private TextView mTvName;
  private TextView mTvNick;
  private TextView mTvNote;
  private TextView mBtnChat;
  private TextView mBtnVoice;
  private Group mGroupFriend;
  private TextView mBtnBlack;
  /**
   * Set from the "user" extra in initIntent; the click handlers and database lookups all read its
   * username.
   */
  private EaseUser mUser;
  private TextView mAddFriend;
  private EMUserInfo userInfo;
  /**
   * Starts true when the user's contact field is 1, then follows block and unblock successes.
   */
  private boolean mIsBlack;
  /**
   * Assigned only in setAddBtn and stays false while the user DAO is null; onPrepareOptionsMenu
   * reads it.
   */
  private boolean mIsFriend;
  private ContactBlackViewModel blackViewModel;
  private AddContactViewModel addContactViewModel;
  private LiveDataBus contactChangeLiveData;

  /**
   * A null user starts nothing, so no intent is built.
   */
  public static void actionStart(Context context, EaseUser user) {
    if (user == null) {
      return;
    }
    Intent intent = new Intent(context, ContactDetailActivity.class);
    intent.putExtra("user", user);
    intent.putExtra("isFriend", true);
    safeStartActivity(context, intent);
  }

  /**
   * Here a null user still goes into the intent, and initIntent then finishes the screen.
   */
  public static void actionStart(Context context, EaseUser user, boolean isFriend) {
    Intent intent = new Intent(context, ContactDetailActivity.class);
    intent.putExtra("user", user);
    intent.putExtra("isFriend", true);
    safeStartActivity(context, intent);
  }

  // Logs the call and skips a null intent before starting the activity
  public static void safeStartActivity(Context context, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }
    context.startActivity(intent);
  }

  @Override protected int getLayoutId() {
    return R.layout.demo_activity_friends_contact_detail;
  }

  private void getDetailInfo() {
    // The local name only decides whether the nickname line is shown; the nick lookup fills the
    // title and the avatar.
    String name = DatabaseManager.getInstance(mContext).getLocalName(mUser.getUsername());
    String nick = DatabaseManager.getInstance(this).getUserNickname(mUser.getUsername());
    if (TextUtils.isEmpty(name)) {
      mTvNick.setVisibility(View.GONE);
    } else {
      mTvNick.setVisibility(View.VISIBLE);
      UserDao userDao = DatabaseManager.getInstance(mContext).getUserDao();
      // The text shown here is the nickname from the DAO's full user record, not the nick value
      // read above.
      mTvNick.setText(String.format(getString(R.string.user_nick),
          userDao.getUser(mUser.getUsername()).getNickname()));
    }
    mTvName.setText(nick);
    EaseUserUtils.showUserAvatar(this, nick, mAvatarUser);
  }

  private void setAddBtn() {
    if (mAddFriend == null) return;
    // If the DAO is null, contacts stays null and time stays 0, so the add button ends up hidden.
    List<String> contacts = null;
    long time = 0L;
    if (DatabaseManager.getInstance(mContext).getUserDao() != null) {
      contacts = DatabaseManager.getInstance(mContext).getUserDao().getContacts();
      // Example: contacts ["a", "b"] with username "b" gives mIsFriend true.
      mIsFriend = (contacts != null) && contacts.contains(mUser.getUsername());
      time = DatabaseManager.getInstance(mContext).getUserDao().getUserTimestamp(mUser.getUsername());
    }

    AppLogger.debug("setAddBtn: " + mIsFriend);
    // Shown only to non-friends with a stored timestamp above zero; a friend, or a time of 0,
    // hides it.
    if (!mIsFriend && time > 0) {
      mAddFriend.setVisibility(View.VISIBLE);
    } else {
      mAddFriend.setVisibility(View.GONE);
    }
  }

  /**
   * Despite its name this toggles the block state: a blocked user is removed from the list, any
   * other user is added with the flag true.
   */
  private void removeBlack() {
    showLoading();
    if (mIsBlack) {
      blackViewModel.removeUserFromBlackList(mUser.getUsername());
    } else {
      blackViewModel.addUserToBlackList(mUser.getUsername(), true);
    }
  }

  /**
   * 设置黑名单按钮状态：
   * 在黑名单中时隐藏好友操作，否则显示
   */
  private void setBlackBtn() {
    if (mIsBlack) {
      mBtnBlack.setText(R.string.unblock);
      mBtnBlack.setTextColor(getColor(R.color.em_friends_contact_detail_text_brand));
      // A blocked user gets no friend actions, and neither the friend group nor the add button
      // appears.
      mGroupFriend.setVisibility(View.GONE);
      mAddFriend.setVisibility(View.GONE);
    } else {
      mBtnBlack.setText(R.string.block_user);
      mBtnBlack.setTextColor(getColor(R.color.red));
      mGroupFriend.setVisibility(View.VISIBLE);
      // Visibility of the add button is recomputed, not simply restored, because friendship may
      // have changed meanwhile.
      setAddBtn();
    }
  }

  @Override protected void initData() {
    super.initData();
    contactChangeLiveData = LiveDataBus.getInstance();
    getDetailInfo();
    // Any non-null event on this channel reloads the name, nickname and avatar.
    LiveDataBus.getInstance().with("nick_name_change", EaseEvent.class).observe(this, new Observer<EaseEvent>() {
      @Override public void onChanged(EaseEvent it) {
        if (it != null) {
          getDetailInfo();
        }
      }
    });
    addContactViewModel = new ViewModelProvider(mContext).get(AddContactViewModel.class);
    addContactViewModel.getAddContact().observe(this, response -> {
      parseResource(response, new ResourceCallback<Boolean>() {
        @Override public void onError(int code, String message) {
          dismissLoading();
          ToastUtils.showShort(message);
        }

        @Override public void onSuccess(Boolean data) {
          dismissLoading();
          // Disabling the button after a sent request keeps the same request from being sent
          // again.
          mAddFriend.setEnabled(false);
          ToastUtils.showResId(R.string.em_add_contact_send_successful);
        }
      });
    });

    blackViewModel = new ViewModelProvider(this).get(ContactBlackViewModel.class);
    blackViewModel.removeObservable().observe(this, response -> {
      parseResource(response, new ResourceCallback<Boolean>() {
        @Override public void onLoading() {
          dismissLoading();
        }

        @Override public void onError(int code, String message) {
          ToastUtils.showShort("Failed");
        }

        @Override public void onSuccess(Boolean data) {
          // Other observers of "contact_change" learn of the change before the local state flips
          // and the buttons repaint.
          LiveDataBus.getInstance().with("contact_change").postValue(EaseEvent.create("contact_change", EaseEvent.TYPE.CONTACT));
          mIsBlack = false;
          setBlackBtn();
        }
      });
    });

    blackViewModel.addObservable().observe(this, response -> {
      parseResource(response, new ResourceCallback<Boolean>() {
        @Override public void onLoading() {
          dismissLoading();
        }

        @Override public void onError(int code, String message) {
          ToastUtils.showShort("Failed");
        }

        @Override public void onSuccess(Boolean data) {
          LiveDataBus.getInstance().with("contact_change").
              postValue(EaseEvent.create("contact_change", EaseEvent.TYPE.CONTACT));
          // Setting the flag before setBlackBtn makes the repaint hide the friend actions.
          mIsBlack = true;
          setBlackBtn();
        }
      });
    });

    // A contact deleted or added while this screen is open changes mIsFriend, so the add button is
    // recomputed.
    LiveDataBus.getInstance().with("contact_delete", EaseEvent.class).observe(this, event -> {
      if (event == null) {
        return;
      }
      setAddBtn();
    });

    LiveDataBus.getInstance().with("contact_add", EaseEvent.class).observe(this, event -> {
      if (event == null) {
        return;
      }
      setAddBtn();
    });
  }

  @Override protected void initIntent(Intent intent) {
    super.initIntent(intent);
    // Reads from getIntent() rather than the intent parameter.
    mUser = (EaseUser) getIntent().getSerializableExtra("user");
    if (mUser == null) {
      // finish() only schedules closing, so later hooks still run; initView checks mUser for null
      // for this reason.
      finish();
    }
  }

  @Override protected void initListener() {
    super.initListener();
    mEaseTitleBar.setOnBackPressListener(this);
    mTvNote.setOnClickListener(this);
    mBtnChat.setOnClickListener(this);
    mBtnVoice.setOnClickListener(this);
    mAddFriend.setOnClickListener(this);
    mBtnBlack.setOnClickListener(this);
  }

  @Override protected void initView(Bundle savedInstanceState) {
    super.initView(savedInstanceState);
    mEaseTitleBar = findViewById(R.id.title_bar_contact_detail);
    mAvatarUser = findViewById(R.id.avatar_user);
    mTvName = findViewById(R.id.tv_name);
    mTvNick = findViewById(R.id.tv_nick);
    mTvNote = findViewById(R.id.tv_note);
    mBtnChat = findViewById(R.id.btn_chat);
    mBtnVoice = findViewById(R.id.btn_voice);
    mGroupFriend = findViewById(R.id.group_friend);
    mBtnBlack = findViewById(R.id.btn_black);
    mAddFriend = findViewById(R.id.add_friend_btn);
    // A contact value of 1 marks the user as blocked; any other value leaves mIsBlack false.
    if (mUser != null && mUser.getContact() == 1) {
      mIsBlack = true;
    }
    // Must come after the lookups above, since setBlackBtn writes to these views.
    setBlackBtn();
  }

  @Override public void onBackPress(View view) {
    onBackPressed();
  }

  @Override public void onClick(View v) {
    int id = v.getId();
    // Dispatches on the clicked view's id; ids not matched here do nothing.
    if (id == R.id.tv_note) {
      Bundle bundle = new Bundle();
      // The note dialog gets the username under the key "id".
      bundle.putString("id", mUser.getUsername());
      UpNickNameDialogFragment.showUpNickDialog(getSupportFragmentManager(), bundle);
    } else if (id == R.id.btn_chat) {
      ChatActivity.actionStart(mContext, mUser.getUsername(), EaseCommonUtils.CHAT_TYPE_SINGLE);
    } else if (id == R.id.btn_voice) {
      if (mUser != null) {
        String nickName = mUser.getNickname();
        String phone = mUser.getPhone();
        // Passes the username, nickname and phone number from the EaseUser straight to the call
        // manager.
        CallManager.getInstance().startImOutgoingCall(mContext, mUser.getUsername(),
            nickName, phone);
      }
    } else if (id == R.id.add_friend_btn) {
      if (mUser != null) {
        // The loading indicator is dismissed by the add-contact observer in initData, on both
        // success and error.
        showLoading();
        // reason
        addContactViewModel.addContact(mUser.getUsername(),
            getResources().getString(R.string.em_add_contact_add_a_friend));
      }
    } else if (id == R.id.btn_black) {
      // Blocks or unblocks depending on the current mIsBlack.
      removeBlack();
    }
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    // Returning false keeps the options menu from showing, so it appears only for a friend who is
    // not blocked.
    return mIsFriend && !mIsBlack;
  }
}
