/*
 * Logs the user into the Hyphenate chat SDK and syncs their data once logged in. loginToIm logs in
 * directly when the SDK reports an earlier session. Otherwise it creates the account on a
 * background thread and then logs in. Every login is skipped while the account is unavailable or
 * the launcher lock is set. On success LoginCallback runs fetchContactLists and getOwnerInfo,
 * which reconcile the user's own profile between AppConfig, the local UserDao and the server, then
 * start the phone-upload chain PhoneNumberUpdater → UpdatePhoneCallback → updateExtInfo. Outcomes
 * reach the UI as LoginVM states and LiveDataBus events; register and logout return LiveDataTask
 * resources.
 */
package com.pririvan.totalk.chat.common.repositories;

import callback.ImValueCallBack;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pririvan.tkmob.TkMobManager;
import com.pririvan.totalk.App;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.chat.DemoApplication;
import com.pririvan.totalk.chat.LoginVM;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.UserDao;
import com.pririvan.totalk.chat.common.db.entity.UserEntity;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.chat.common.net.Resource;
import com.pririvan.totalk.chat.common.utils.AppUserManager;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.ui.main.LauncherActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.vo.ExtraVO;
import com.pririvan.totalk.vo.ImExtJsonVO;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMUserInfo;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.model.EaseEvent;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.vo.UpImSignVO;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.EMLog;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class IMRepository extends BaseRepository {
	private final static String TAG = "IMRepository";
	/**
	 * App-scoped LoginVM; LoginCallback and LogoutCallback post IM_DISCONNECT or IM_LOG_SUCCESS
	 * through this package-visible field.
	 */
	LoginVM loginVM = App.instance().getAppViewModelProvider().get(LoginVM.class);
	/**
	 * Set just before each EMClient login call; LoginCallback.onSuccess subtracts it from the
	 * current time to choose a timing event.
	 */
	long loginStartTime;

	private void clearDb() {
		DatabaseManager.getInstance(DemoApplication.getInstance()).closeDatabase();
	}

	/**
	 * Fetches groups through GroupFetcher and on success posts a group_change event so observers
	 * reload their group lists; a failure posts nothing.
	 */
	private void syncGroups() {
		new GroupFetcher().fetchGroups(new ImValueCallBack<List<EMGroup>>() {
			@Override
			public void onSuccess(List<EMGroup> value) {
				EMLog.i("IM--> ChatPresenter", "login isGroupsSyncedWithServer success");
				EaseEvent groupChange = EaseEvent.create("group_change", EaseEvent.TYPE.GROUP);
				LiveDataBus.getInstance().with("group_change").postValue(groupChange);
			}

			@Override
			public void onError(int error, String errorMsg) {

			}
		});
	}

	/**
	 * Fetches profile info for the given ids and merges it into the local user table, then
	 * refreshes conversations. isFriend selects the flag: true sets isFriend=1 (contacts list),
	 * false sets contact=1 (blacklist path in fetchContactLists). Existing rows only get their
	 * flag updated; missing rows are built from the fetched EaseUser with the flag set. A null
	 * list returns before any request.
	 */
	private void fetchAndSaveUsers(List<String> usernames, boolean isFriend) {
		if (usernames == null) return;
		String[] myList = new String[usernames.size()];
		usernames.toArray(myList);
		// Captured before the async call; the callback checks it for null rather than fetching it
		// again.
		UserDao userDao = DatabaseManager.getInstance(App.instance()).getUserDao();
		EMClient.getInstance().userInfoManager().fetchUserInfoByUserId(myList, new EMValueCallBack<Map<String, EMUserInfo>>() {

			@Override
			public void onSuccess(Map<String, EMUserInfo> value) {
				List<EaseUser> contacts = EaseUser.parseUserInfo(value);
				// An empty result or a missing DAO skips both the merge and the conversation
				// refresh.
				if (contacts.isEmpty() || userDao == null) {
					return;
				}

				for (EaseUser user : contacts) {
					EaseUser easeUser = userDao.getUser(user.getUsername());
					if (easeUser != null) {
						if (isFriend) {
							userDao.updateIsFriend(1, user.getUsername());
						} else {
							userDao.updateContact(1, user.getUsername());
						}
					} else {
						UserEntity user2 = UserEntity.parseParent(user);
						if (isFriend) {
							user2.setIsFriend(1);
						} else {
							user2.setContact(1);
						}
						userDao.insertUser(user2);
					}
				}

				// Runs after all rows are written so conversation entries pick up the merged user
				// data.
				ChatManager.getInstance().refreshConversations();
			}

			@Override
			public void onError(int error, String errorMsg) {

			}
		});
	}

	/**
	 * Runs after login succeeds. The order is fixed: prepare the session, make sure the own user
	 * has a local row, load cached conversations and groups, start the group sync, then fetch the
	 * own attributes from the server and reconcile them field by field in the callback.
	 */
	final void getOwnerInfo(final String username) {
		prepareSession();

		UserDao userDao = DatabaseManager.getInstance(App.instance()).getUserDao();
		// Inserts a row holding only the username, so later updates keyed by this username (phone,
		// ext) have a row to act on.
		if (userDao != null) {
			EaseUser easeUser = userDao.getUser(username);
			if (easeUser == null) {
				UserEntity user = new UserEntity();
				user.setUsername(username);
				userDao.insertUser(user);
			}
		}

		loadConversations();

		syncGroups();

		AppLog.debug("IM--> getOwnerInfo getCurrentUserNick: " + DatabaseManager.getInstance(App.instance()).getCurrentUserNickname());
		String[] userids = new String[]{username};
		// Only these six attributes are requested, and the callback reads only these fields.
		EMUserInfo.EMUserInfoType[] types = new EMUserInfo.EMUserInfoType[]{
				EMUserInfo.EMUserInfoType.NICKNAME,
				EMUserInfo.EMUserInfoType.PHONE,
				EMUserInfo.EMUserInfoType.BIRTH,
				EMUserInfo.EMUserInfoType.GENDER,
				EMUserInfo.EMUserInfoType.SIGN,
				EMUserInfo.EMUserInfoType.EXT};

		EMClient.getInstance().userInfoManager().fetchUserInfoByAttribute(userids, types, new ImValueCallBack<Map<String, EMUserInfo>>() {
			@Override
			public void onSuccess(Map<String, EMUserInfo> value) {
				if (value.get(username) != null) {
					EMUserInfo emUserInfo = value.get(username);
					if (emUserInfo == null) {
						return;
					}
					AppLog.debug("IM--> getOwnerInfo onSuccess Nickname: " + emUserInfo.getNickname());
					AppLog.debug("IM--> getOwnerInfo onSuccess Signature: " + emUserInfo.getSignature());
					// Nickname and signature both pass through EaseUserUtils.getBase4Str; the
					// converted signature is later parsed as UpImSignVO JSON.
					String nickName = EaseUserUtils.getBase4Str(emUserInfo.getNickname());
					String phoneNumber = emUserInfo.getPhoneNumber();
					String birth = emUserInfo.getBirth();
					String ext = emUserInfo.getExt();
					int gender = emUserInfo.getGender();
					String signature = EaseUserUtils.getBase4Str(emUserInfo.getSignature());
					String content = "nickName: " + nickName + "  PhoneNumber: " + phoneNumber
							+ "  birth: " + birth
							+ "  gender: " + gender
							+ "  signature: " + signature
							+ "  Ext: " + ext;
					// Gender is stored first because the ext object built below reads it back from
					// AppConfig.
					AppConfig.getInstance().setGender(String.valueOf(gender));

					AppLog.debug("IM--> getOwnerInfo onSuccess emUserInfo, " + content);
					// Only when no decoded ext is stored locally and an IM id is known; gender and
					// nickname are sent to the backend with a null callback, so the result is not
					// observed.
					if (TextUtils.isEmpty(AppConfig.getInstance().getDecodedImExt()) && (!TextUtils.isEmpty(AppConfig.getInstance().getImId()))) {
						ImExtJsonVO extVO = new ImExtJsonVO();
						extVO.setGender(AppConfig.getInstance().getGender());
						extVO.setNickName(nickName);
						ApiHelper.updateChatExt(AppConfig.getInstance().getImId(), JSON.toJSONString(extVO), null);
					}

					// An empty server nickname leaves the local nickname and conversations
					// untouched.
					if (!TextUtils.isEmpty(nickName)) {
						AppUserManager.getInstance().setNickname(nickName);
						ChatManager.getInstance().refreshConversations();
					}

					// A parse failure is logged and leaves upImSignVO null, which the next block
					// treats as needing a new signature.
					UpImSignVO upImSignVO = null;
					try {
						upImSignVO = JSON.parseObject(signature, UpImSignVO.class);
					} catch (Exception e) {
						AppLog.error("parse upImSignVO e: " + e);
					}
					String imsId = AppConfig.getInstance().getImId();
					// The local IM id wins. When it is set and the signature's chatId is missing
					// or different, the signature is rewritten. Example: local id "a", parsed
					// chatId "b" → chatId becomes "a", the JSON is saved to AppConfig and uploaded
					// through setBase4Str. Any other parsed fields are kept.
					if ((upImSignVO == null || !TextUtils.equals(upImSignVO.getChatId(), imsId)) && !TextUtils.isEmpty(imsId)) {
						if (upImSignVO == null) {
							upImSignVO = new UpImSignVO();
						}
						upImSignVO.setChatId(imsId);
						String json = JSON.toJSONString(upImSignVO);
						AppConfig.getInstance().setImSign(json);
						EMClient.getInstance().userInfoManager().updateOwnInfoByAttribute(EMUserInfo.EMUserInfoType.SIGN, EaseUserUtils.setBase4Str(json), null);
					}

					// The reverse case: the local IM id is empty but the signature carries a
					// chatId, so the id is adopted locally and a nick_chat_id event is posted.
					if (upImSignVO != null && !TextUtils.isEmpty(upImSignVO.getChatId())) {
						if (TextUtils.isEmpty(imsId)) {
							AppConfig.getInstance().setImId(upImSignVO.getChatId());
							EaseEvent nickChange = EaseEvent.create("nick_chat_id", EaseEvent.TYPE.CONTACT);
							LiveDataBus.getInstance().with("nick_chat_id").postValue(nickChange);
						}
					}

					// A non-empty local birthday wins and is pushed to the server when it differs
					// from the server value.
					if (!TextUtils.equals(birth, AppConfig.getInstance().getBirthday()) && !TextUtils.isEmpty(AppConfig.getInstance().getBirthday())) {
						EMClient.getInstance().userInfoManager().updateOwnInfoByAttribute(EMUserInfo.EMUserInfoType.BIRTH, AppConfig.getInstance().getBirthday(), null);
					}

					// Exclusive with the block above: the server birthday fills the local one only
					// while the local one is empty, then goes to TkMobManager and raises a
					// contact_birth event.
					if (!TextUtils.isEmpty(birth) && TextUtils.isEmpty(AppConfig.getInstance().getBirthday())) {
						AppConfig.getInstance().setBirthday(birth);
						TkMobManager.getInstance().setBirthday(birth);
						EaseEvent nickChange = EaseEvent.create("contact_birth", EaseEvent.TYPE.CONTACT);
						LiveDataBus.getInstance().with("contact_birth").postValue(nickChange);
					}

					// The server phone is copied only when the database has no current-user phone,
					// and it is stored after EaseUserUtils.encodeNumber.
					if (userDao != null && TextUtils.isEmpty(DatabaseManager.getInstance(App.instance()).getCurrentUserPhone())) {
						String phone = phoneNumber;
						if (!TextUtils.isEmpty(phone)) {
							userDao.updateUserPhone(EaseUserUtils.encodeNumber(phone), username);
						}
					}

					// The phone fetch from the backend always runs here; upExt is true when the
					// server ext is empty, so the ext upload follows the phone update.
					uploadPhone(username, TextUtils.isEmpty(ext));
				}
			}

			@Override
			public void onError(int error, String errorMsg) {
				AppLog.debug("IM--> getOwnerInfo onError: " + errorMsg);
			}
		});
	}

	/**
	 * Starts two independent async requests, blacklist and contacts, whose callbacks may finish in
	 * either order. A non-empty list is merged by fetchAndSaveUsers. An empty list clears the
	 * matching flag on every local user, e.g. an empty blacklist sets contact=0 on all rows.
	 */
	final void fetchContactLists() {
		getContactManager().aysncGetBlackListFromServer(new EMValueCallBack<List<String>>() {
			@Override
			public void onSuccess(List<String> value) {
				if (value != null && value.size() > 0) {
					fetchAndSaveUsers(value, false);
				} else {
					UserDao userDao = DatabaseManager.getInstance(App.instance()).getUserDao();
					List<EaseUser> easeUsers = userDao.getAllUsers();
					if (easeUsers != null) {
						for (EaseUser user : easeUsers) {
							userDao.updateContact(0, user.getUsername());
						}
					}
				}
			}

			@Override
			public void onError(int error, String errorMsg) {
				AppLog.debug("insertBank onError: " + errorMsg);
			}
		});

		getContactManager().aysncGetAllContactsFromServer(new EMValueCallBack<List<String>>() {
			@Override
			public void onSuccess(List<String> value) {
				if (value != null && value.size() > 0) {
					fetchAndSaveUsers(value, true);
				} else {
					UserDao userDao = DatabaseManager.getInstance(App.instance()).getUserDao();
					List<EaseUser> easeUsers = userDao.getAllUsers();
					if (easeUsers != null) {
						for (EaseUser user : easeUsers) {
							userDao.updateIsFriend(0, user.getUsername());
						}
					}
				}
			}

			@Override
			public void onError(int error, String errorMsg) {

			}
		});
	}

	/**
	 * Sends the account id as both accountId and callerAccountId to the caller-mobile endpoint;
	 * PhoneNumberUpdater receives the body along with username and upExt.
	 */
	private void uploadPhone(String username, boolean upExt) {
		TreeMap<String, String> param = new TreeMap<>();
		param.put("accountId", AppConfig.getInstance().getAccountId());
		param.put("callerAccountId", AppConfig.getInstance().getAccountId());
		ApiHelper.newRequestBuilder()
				.setUrl(ApiUrls.getFetchCallerMobileNoUrl())
				.setSecurityParams(param)
				.enqueue(new PhoneNumberUpdater(this, username, upExt));
	}

	/**
	 * Loads the SDK's locally stored conversations and groups into memory before the server group
	 * sync starts.
	 */
	private void loadConversations() {
		getConversationManager().loadAllConversations();
		getGroupManager().loadAllGroups();
	}

	private void loginAfterCreate(String userName, String pwd) {
		loginHyphenate(userName, pwd);
	}

	private void loginAfterExists(String userName, String pwd) {
		loginHyphenate(userName, pwd);
	}

	/**
	 * createAccount blocks, so this runs inside runInBackground. It uses the same guard as
	 * loginHyphenate. Success and USER_ALREADY_EXIST both go on to login on the login thread; any
	 * other error posts IM_DISCONNECT.
	 */
	private void createAccountAndLogin(final String userName, final String pwd) {
		try {
			if (!AppConfig.getInstance().isAccountAvailable() || LauncherActivity.sIsHasLock) {
				AppLog.debug("IM--> createAccount is not AccountAvailable, return");
				return;
			}
			EMClient.getInstance().createAccount(userName, pwd);
			AppLog.debug("IM--> createAccount success");
			runOnLoginThread(() -> loginAfterCreate(userName, pwd));
		} catch (HyphenateException e) {
			if (e.getErrorCode() == EMError.USER_ALREADY_EXIST) {
				AppLog.debug("IM--> USER_ALREADY_EXIST createAccount success");
				runOnLoginThread(() -> loginAfterExists(userName, pwd));
			} else {
				loginVM.getEmLoginSate().postValue(LoginVM.IM_DISCONNECT);
				AppLog.debug("IM--> createAccount e==》 " + e.getErrorCode() + " message: " + e.getDescription());
			}
		}
	}

	/**
	 * The guard returns without posting any state. Otherwise the start time is recorded and the
	 * async login begins; LoginCallback handles the result, including a retry after a forced
	 * logout.
	 */
	final void loginHyphenate(final String userName, final String pwd) {
		if (!AppConfig.getInstance().isAccountAvailable() || LauncherActivity.sIsHasLock) {
			AppLog.debug("IM--> login is not AccountAvailable, return");
			return;
		}

		AppLog.debug("IM--> start login EMClient");
		loginStartTime = System.currentTimeMillis();
		EMClient.getInstance().login(userName, pwd, new LoginCallback(this, userName, pwd));
	}

	/**
	 * Fetches extra info from the backend and wraps the wallet address as {"walletAddress": …}. It
	 * uploads that JSON as the EXT attribute and writes the same JSON to the local row. The local
	 * write does not wait for the upload result.
	 */
	final void updateExtInfo(String username) {
		TreeMap<String, String> param = new TreeMap<>();
		param.put("accountId", AppConfig.getInstance().getAccountId());
		ApiHelper.newRequestBuilder()
				.setUrl(ApiUrls.getExtraInfoUrl())
				.setSecurityParams(param)
				.enqueue(new ObjectHttpCallback<ExtraVO>(ExtraVO.class) {
					@Override
					public void onBodyParsed(ExtraVO extraVO) {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("walletAddress", extraVO.getWalletAddress());
						EMClient.getInstance().userInfoManager().updateOwnInfoByAttribute(EMUserInfo.EMUserInfoType.EXT, jsonObject.toJSONString(), new ImValueCallBack<String>() {
							@Override
							public void onSuccess(String value) {
								AppLog.debug("IM--> upExt, value: " + value);
							}

							@Override
							public void onError(int error, String errorMsg) {
								AppLog.error("IM--> upExt, errorMsg: " + errorMsg);
							}
						});

						UserDao userDao = DatabaseManager.getInstance(App.instance()).getUserDao();
						if (userDao != null) {
							userDao.updateExt(jsonObject.toJSONString(), username);
						}
					}
				});
	}

	/**
	 * Entry point for IM login; it makes sure ChatManager is initialized before any EMClient call.
	 */
	public void loginToIm(String userName) {
		final String pwd = "IM_PASSWORD_PLACEHOLDER";
		// make sure the chat manager is initialized
		if (!ChatManager.getInstance().isImInitialized()) {
			ChatManager.getInstance().init(DemoApplication.getInstance());
		}

		// logged in before: log in directly, otherwise create the account first
		boolean isLoggedIn = EMClient.getInstance().isLoggedInBefore();
		AppLog.debug("loginToIM  isLoggedInBefore: " + isLoggedIn);
		// A direct login can start on the caller's thread because EMClient.login reports through a
		// callback; only the blocking account creation is moved to the background.
		if (isLoggedIn) {
			loginHyphenate(userName, pwd);
		} else {
			runInBackground(() -> createAccountAndLogin(userName, pwd));
		}
	}

	/**
	 * USER_ALREADY_EXIST counts as success, so registering an existing name still yields that
	 * username. Other errors pass on the SDK code and message.
	 */
	public LiveData<Resource<String>> register(final String username, final String password) {
		return new LiveDataTask<String>() {
			private void doRegister(String username, String password, ImValueCallBack<LiveData<String>> callback) {
				try {
					EMClient.getInstance().createAccount(username, password);
					callback.onSuccess(IMRepository.this.toLiveData(username));
				} catch (HyphenateException e) {
					Log.d("registerToHx", "e==》 " + e.getErrorCode());
					if (e.getErrorCode() == EMError.USER_ALREADY_EXIST) {
						callback.onSuccess(IMRepository.this.toLiveData(username));
					} else {
						callback.onError(e.getErrorCode(), e.getMessage());
					}
				}
			}

			@Override
			protected void fetchData(@NonNull ImValueCallBack<LiveData<String>> callback) {
				if (!ChatManager.getInstance().isImInitialized()) {
					ChatManager.getInstance().init(DemoApplication.getInstance());
				}

				IMRepository.this.runInBackground(() -> doRegister(username, password, callback));
			}
		}.asLiveData();
	}

	/**
	 * On success ChatManager.handleLogout runs before true is reported; unbindToken is passed to
	 * the SDK unchanged.
	 */
	public LiveData<Resource<Boolean>> logout(final boolean unbindToken) {
		return new LiveDataTask<Boolean>() {

			@Override
			protected void fetchData(@NonNull ImValueCallBack<LiveData<Boolean>> callback) {
				EMClient.getInstance().logout(unbindToken, new EMCallBack() {
					@Override
					public void onSuccess() {
						ChatManager.getInstance().handleLogout();
						callback.onSuccess(IMRepository.this.toLiveData(true));
					}

					@Override
					public void onError(int code, String error) {
						callback.onError(code, error);
					}

					@Override
					public void onProgress(int progress, String status) {

					}
				});
			}
		}.asLiveData();
	}

	public void setAutoLogin(boolean autoLogin) {
		AppUserManager.getInstance().setAutoLogin(autoLogin);
	}
}
