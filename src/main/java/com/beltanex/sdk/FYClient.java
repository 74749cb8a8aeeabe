/*
 * Connects the app to a SIP service through a chain of server requests and reports the outcome to
 * registered listeners. init must run first because it stores the application context that every
 * later call uses. connect stores the credentials, checks permissions and parameters, sets the
 * state to connecting and starts the chain with this object as callback. onTaskSuccess then moves
 * the chain forward until registerSip writes the SIP account and calls notifyConnected. Every
 * failure goes through notifyConnectionFailed, which sets the state back to disconnected. The
 * static state value and listener list are shared by all callers; disconnect clears the proxies
 * and stops the TCP service.
 */
package com.beltanex.sdk;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.beltanex.base.FYSipManager;
import com.beltanex.base.SipAccountManager;
import com.beltanex.base.ThreadUtil;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipCoreException;
import com.beltanex.core.FYSipCoreFactoryImpl;
import com.beltanex.core.FYSipProxyConfig;
import com.beltanex.sdk.task.AccountTaskResult;
import com.beltanex.sdk.task.CallCallback;
import com.beltanex.sdk.task.CallRequests;
import com.beltanex.sdk.task.TaskNames;
import com.beltanex.sdk.task.TaskResult;
import com.beltanex.sdk.util.AccountConfig;
import com.beltanex.sdk.util.AppForeground;
import com.beltanex.sdk.tcp.FYTcpService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Callback for every request in the connection chain; one shared instance is reached through
 * instance().
 */
public class FYClient implements CallCallback {

    private String appId;
    private String appToken;
    /**
     * Package-private so code in the same package can read it; set by connect and checked again in
     * registerSip before an account is written.
     */
    String accountId;
    String accountPwd;
    String sipDomain;
    /**
     * Filled from the account result in onTaskSuccess and used as the SIP username when
     * registering.
     */
    String phoneId;
    /**
     * Holds the value from the account result until registerSip replaces it with the output of
     * FYNativeHelper.decryptPwd.
     */
    String phonePwd;

    private String channelId;
    Context context;
    String lastAccount;

    private FYClient() {
    }

    /**
     * Holder idiom: the JVM creates the instance when instance() first touches this class, and
     * class initialization makes that creation thread-safe without explicit locking.
     */
    private static class InstanceHolder {
        static final FYClient instance = new FYClient();
    }

    /**
     * Guarded by synchronizing on the list itself. Notifications loop over a copy, so a listener
     * may add or remove listeners inside its callback without disturbing the loop.
     */
    private static List<FYClientListener> listeners = new ArrayList<FYClientListener>();

    /**
     * Removes every proxy config from the core. If the manager is not ready or the list is null,
     * it only logs. registerSip calls it before writing the account, and disconnect calls it
     * during teardown.
     */
    static void clearProxyConfigs() {
        if(!FYSipManager.isReady()) {
            FYSdkLogger.warn();
            return;
        }
        FYSipCore lc = FYSipManager.getLc();
        FYSipProxyConfig[] configs = lc.getProxyConfigList();
        if(configs != null) {
            for (FYSipProxyConfig config : configs) {
                lc.removeProxyConfig(config);
            }
        }else {
        	FYSdkLogger.warn();
        }
    }

	// 7: disconnected, 8: connecting, 9: connected
	private static int state = 7;
	/**
	 * connect checks these in array order on API 23 and above, and stops at the first one that is
	 * missing.
	 */
	public static final String[] PERMISSIONS = new String[] {
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.ACCESS_WIFI_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};

	private static void setState(int s) {
		if(state != s) {
			state = s;
		}
	}
	/**
	 * Every error passes through notifyConnectionFailed, so reporting one also resets the state to
	 * 7.
	 */
	private static void reportError(int errorCode, int subCode) {
		FYError error = new FYError(errorCode, subCode);
		notifyConnectionFailed(error);
	}

	private static void notifyConnectionFailed(FYError error) {
		// The state is reset before listeners run, so a listener that calls connect from
		// onConnectionFailed passes the connecting guard.
		setState(7);
		FYSdkLogger.info("FYClient", "Connected failed:"+ error);
		synchronized (listeners) {
			for (FYClientListener listener : new ArrayList<FYClientListener>(listeners)) {
				if (listener != null) {
					listener.onConnectionFailed(error);
				}
			}
		}
	}

	static void notifyConnected() {
		// A repeated success is dropped, so listeners hear onConnectionSuccessful once until the
		// state changes again.
		if (state == 9) {
			FYSdkLogger.info("FYClient", "Already connected, not feedback");
		}else {
            FYSdkLogger.info("FYClient", "Connected success, feedback.");
            setState(9);
			synchronized (listeners) {
				for (FYClientListener listener : new ArrayList<FYClientListener>(listeners)) {
					if (listener != null) {
						listener.onConnectionSuccessful();
					}
				}
			}
		}
	}

    /**
     * Changes the default proxy only when the value differs; registerSip uses it to switch
     * registration off after saving the account.
     */
    static void setRegisterEnabled(boolean enable) {
        if (!FYSipManager.isReady()) {
            FYSdkLogger.warn("FYSipManager not ready, cannot setRegisterEnabled to " + enable);
            return;
        }
        FYSipCore lc = FYSipManager.getLc();
        FYSipProxyConfig proxyConfig = lc.getDefaultProxyConfig();
        if (proxyConfig == null) {
            FYSdkLogger.warn("ProxyConfig is null, cannot edit registerEnabled to " + enable);
        }else {
            boolean oldValue = proxyConfig.registerEnabled();
            FYSdkLogger.info("FYClient", "Cur registerEnabled:"+ oldValue +", set to " + enable);
            if (oldValue != enable) {
                proxyConfig.edit().enableRegister(enable).done();
            }
        }
    }

    /**
     * Adds a connection listener; a listener added twice is kept once.
     */
    public static void addListener(FYClientListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                // Removing and then adding moves a listener that is already present to the end of
                // the list, so it is called last and never twice.
                if (listeners.contains(listener)) {
                    FYSdkLogger.debug();
                    listeners.remove(listener);
                }
                listeners.add(listener);
            }
        } else {
            FYSdkLogger.info("FYClientListener can not be null.");
        }
    }

	/**
	 * @return The version of the SDK.
	 */
	public static String getVersion() {
		return "2.0.2";
	}

	/**
	 * @return Whether fy sip account has registered successfully.
	 */
	public static boolean isConnected() {
		// Needs both the state flag and a ready manager, so the result is false if the manager is
		// not ready even when the state is 9.
		return state==9 && FYSipManager.isReady();
	}

	/**
	 * Is used to get the only instance of FYClient.
	 */
	public static FYClient instance() {
		return InstanceHolder.instance;
	}

	/**
	 * Removes a connection listener.
	 */
	public static void removeListener(FYClientListener listener) {
		synchronized (listeners) {
			// A null listener or one that is not in the list leaves the list unchanged.
			listeners.remove(listener);
		}
	}

    @Override
    public final void onTaskFailed(int taskName, FYError error) {
        new StringBuilder().append(TaskNames.getName(taskName)).append(", onTaskFaied:").append(error);
        FYSdkLogger.debug();
        // A failure at any step of the chain reaches listeners as onConnectionFailed and resets
        // the state.
        notifyConnectionFailed(error);
    }

    @Override
    public final void onTaskSuccess(int taskName, TaskResult result) {
        new StringBuilder().append(TaskNames.getName(taskName)).append(", onTaskSuccess");
        FYSdkLogger.debug();
        switch (taskName) {
        case 61:
            // Continues the chain by requesting the SIP account, again with this object as
            // callback.
            CallRequests.fetchSipAccount(context, this);
            break;
        case 63: {
            // Assumes that the result for this task is an AccountTaskResult; any other type would
            // throw ClassCastException.
            AccountTaskResult accountResult = (AccountTaskResult) result;
            sipDomain = accountResult.getSipDomain();
            phoneId = accountResult.getPhoneId();
            phonePwd = accountResult.getPhonePwd();
            // Posted through ThreadUtil, so starting the manager and registering run there instead
            // of on the callback's thread.
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    // Starts the manager only if needed, so registerSip can rely on a core from
                    // FYSipManager.getLc().
                    if (!FYSipManager.isReady()) {
                        FYSdkLogger.verbose();
                        FYSipManager.start(context);
                    }
                    registerSip();
                }
            });
            break;
        }
        case 67:
            // This task's success leads to a token request that uses the same callback.
            CallRequests.fetchToken(context, this);
            break;
        default:
            FYSdkLogger.warn();
            break;
        }
    }

    /**
     * Decrypts the password, checks the account fields, clears old proxies, then updates the
     * single stored account or creates one. It reports success without waiting for a SIP
     * registration result. Each failure is reported with main code 300000 and its own subcode.
     */
    private void registerSip() {
        FYCall.instance().init(context);
        try {
            // Encodes with the platform default charset and decodes as UTF-8, which is a round
            // trip on Android because the default there is UTF-8. Encoding and decryption failures
            // are told apart as 30001 and 30002.
            phonePwd = FYNativeHelper.decryptPwd(new String(phonePwd.getBytes(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            FYSdkLogger.info("FYClient", "sip_encoding_error", e);
            reportError(300000, 30001);
            return;
        } catch (Exception e) {
            FYSdkLogger.info("FYClient", "sip_decryptPwd_error", e);
            reportError(300000, 30002);
            return;
        }
        // An empty accountId or accountPwd reports 30003 or 30004, and nothing is registered or
        // started.
        if (TextUtils.isEmpty(accountId)) {
            reportError(300000, 30003);
        } else if (TextUtils.isEmpty(accountPwd)) {
            reportError(300000, 30004);
        } else {
            try {
                clearProxyConfigs();
                try {
                    SipAccountManager accountManager = SipAccountManager.getInstance();
                    accountManager.initialize();
                    accountManager.loadAccounts();
                    int accountCount = SipAccountManager.getAccountCount();
                    String accountInfo = "phoneId:" + phoneId + ", sip domain:" + sipDomain;
                    FYSdkLogger.info("FYClient", "Register sip, " + accountInfo);
                    new StringBuilder("======>mPhoneId:").append(phoneId).append(", mPhonePwd:").append(phonePwd);
                    FYSdkLogger.verbose();
                    // If any account is already loaded, its fields are overwritten; otherwise a
                    // new account is built and bound to the current core.
                    if (accountCount > 0) {
                        // update the existing account
                        SipAccountManager.setAccountUsername(phoneId);
                        SipAccountManager.setAccountPassword(phonePwd);
                        SipAccountManager.setAccountDomain(sipDomain);
                    } else {
                        SipAccountManager.AccountBuilder builder = new SipAccountManager.AccountBuilder(FYSipManager.getLc());
                        builder.setUsername(phoneId);
                        builder.setPassword(phonePwd);
                        builder.setDomain(sipDomain);
                        builder.saveNewAccount();
                    }
                    SipAccountManager.saveAccountChanges();
                    // Registration is switched off on the default proxy, and then the state goes
                    // straight to 9 through notifyConnected.
                    setRegisterEnabled(false);
                    notifyConnected();
                } catch (FYSipCoreException e) {
                    FYSdkLogger.info("FYClient", "sip, save new account error", e);
                    reportError(300000, 30007);
                } catch (Exception e) {
                    FYSdkLogger.info("FYClient", "sip, register error", e);
                    reportError(300000, 30005);
                }
                // Runs after the inner try, so the TCP service starts whether the account was
                // saved or not.
                FYTcpService.start(context);
            } catch (Exception e) {
                FYSdkLogger.info("register sip deleteAccount error", e);
            }
        }
    }

    /**
     * @return the appId passed to {@link FYClient#connect(String appId,String appToken,String accountId,String accountPwd)}
     */
    public String getAppId() {
        return appId;
    }

    /**
     * @return the appToken passed to {@link FYClient#connect(String appId,String appToken,String accountId,String accountPwd)}
     */
    public String getAppToken() {
        return appToken;
    }

    /**
     * @return the accountId passed to {@link FYClient#connect(String appId,String appToken,String accountId,String accountPwd)}
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * @return the accountPwd passed to {@link FYClient#connect(String appId,String appToken,String accountId,String accountPwd)}
     */
    public String getAccountPwd() {
        return accountPwd;
    }

    /**
     * @return the channelId passed to {@link FYClient#init(Context context, String channelId,
     * boolean d_isTest)}
     */
    public String getChannelId() {
        return channelId;
    }

    /**
     * Does nothing if the manager is not ready or a call is in progress; otherwise it sets the
     * prepareCall flag and then starts the call flow.
     */
    final void prepareReceiveCall2() {
        if(!FYSipManager.isReady()) {
            FYSdkLogger.warn("Prepare Call, FYSipManager not ready, return");
            return;
        }

        if(FYCall.instance().isInCall()) {
            FYSdkLogger.warn();
            return;
        }

        SdkConfig.prepareCall = true;
        CallFlowManager.instance(context).start();
    }

	/**
	 * @return the current ring set by {@link FYClient#setRing(Uri uri)}
	 */
	public String getRing() {
		FYSdkLogger.debug("FYClient", "invoke getRing()");
		// Reads from AccountConfig through the stored context, so init must have run first.
		return AccountConfig.getRing(context);
	}

	/**
	 * @return the current ringback for {@link FYClient#setRingback(String)}
	 */
	public String getRingback() {
		FYSdkLogger.debug("FYClient", "invoke getRingback()");
		return AccountConfig.getRingback(context);
	}

    /**
     * Set Client's  'Init' .
     *
     * @param context Application Context
     * @param channelId channel id required by connect
     * @param d_isTest passed to the SDK logger setup
     */
	public void init(Context context, String channelId, boolean d_isTest) {
		init(context, channelId, d_isTest, true);
	}

    /**
     * Set Client's  'Init' .
     *
     * @param context       Application Context
     * @param channelId     channel id required by connect
     * @param d_isTest      passed to the SDK logger setup
     * @param recordEnabled Set the default state of record/play during a call
     */
    public void init(Context context, String channelId, boolean d_isTest, boolean recordEnabled) {
        // Keeps the application context so the singleton does not hold on to an Activity; a null
        // context throws NullPointerException here.
        this.context = context.getApplicationContext();
        this.channelId = channelId;

        SdkConfig.recordEnabled = recordEnabled;
        // Each init clears the flag that prepareReceiveCall2 sets.
        SdkConfig.prepareCall = false;

        FYSdkLogger.init(this.context, d_isTest);
        FYSipCoreFactoryImpl.init();
        FYSdkLogger.info("Acme SDK init"
                +", version:"+getVersion()
                +", release:true");
    }

	/**
	 * Connects with the given app credentials and account.
     *
	 * @param fy_appId    app id.
	 * @param fy_appToken app token.
	 * @param fy_account  sip account.
	 * @param fy_pwd      sip account password.
	 */
	public synchronized void connect(String fy_appId, String fy_appToken, String fy_account, String fy_pwd) {
		// Only a connection in progress is rejected; from state 7 or 9, connect starts a new
		// cycle.
		if (state == 8) {
			FYSdkLogger.info("Can not connect when connecting.");
			return;
		}
        // The credentials are stored before any check, so the getters return them even when
        // validation fails.
        this.appId = fy_appId;
        this.appToken = fy_appToken;
        this.accountId = fy_account;
        this.accountPwd = fy_pwd;

		setState(8);
        ConnectionManager.getInstance().start(context);
		FYSdkLogger.debug("FYClient", "invoke connect()");
		// Below API 23 the check is skipped and grantPermission stays true.
		boolean grantPermission = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String per : PERMISSIONS) {
                // Each result overwrites the flag, so the loop stops at the first missing
                // permission after reporting 301006.
                grantPermission = AppForeground.hasPermission(context, per);
                if(!grantPermission) {
                	reportError(301006, 0);
                    FYSdkLogger.info("Acme SDK need permission: "+per);
                    break;
                }
            }
        }
		if (grantPermission) {
			// Only the first failed check is reported. For example, with appId and appToken both
			// empty, only 301001 is sent.
			boolean isParamsValid = true;
			if (context == null) {
				reportError(301000, 0);
				isParamsValid = false;
			} else if (TextUtils.isEmpty(this.appId)) {
				reportError(301001, 0);
				isParamsValid = false;
			} else if (TextUtils.isEmpty(this.appToken)) {
				reportError(301002, 0);
				isParamsValid = false;
			} else if (TextUtils.isEmpty(this.accountId)) {
				reportError(301003, 0);
				isParamsValid = false;
			} else if (TextUtils.isEmpty(this.accountPwd)) {
				reportError(301004, 0);
				isParamsValid = false;
			} else if (TextUtils.isEmpty(this.channelId)) {
				reportError(301005, 0);
				isParamsValid = false;
			}
			if (isParamsValid) {
				// Starts the chain; the results come back in onTaskSuccess and onTaskFailed.
				CallRequests.authorize(
                        context,
                        this);
			}
		}
			// Runs on every connect whatever the outcome, with false and no listener, unlike the
			// public uploadLog.
			CallRequests.uploadLog(context, false, null);
	}

	/**
	 * Unregisters the sip account and stops the connection.
	 */
	public void disconnect() {
		FYSdkLogger.debug("FYClient", "invoke disconnect()");
        // The state is set to disconnected first; disconnect does not notify any listener.
        setState(7);
        ConnectionManager.getInstance().stop(context);
        try {
            FYSdkLogger.verbose();
            if (!FYSipManager.isReady()) {
            	FYSdkLogger.warn("FYSipManager is not ready, can not stopSipService.");
            } else {
                clearProxyConfigs();
                // Asks the core to refresh its registrations after every proxy config has been
                // removed.
                FYSipManager.getLc().refreshRegisters();
            }
        } catch (Exception e) {
            if (context == null) {
                FYSdkLogger.info();
            }else {
                FYSdkLogger.info("FYClient", "stopSipService error", e);
            }
        }
        if(context!=null) {
            // Runs outside the try, so the TCP service stops even when the SIP teardown threw.
            FYTcpService.stop(context);
        }
    }

	/**
	 * Send query about whether the fySipAccount is online request.
	 *
	 * @param fyAccountId String.Use to represent the only fySipAccount String.
	 * @param fyOnlineStateCallback  receives the online state.
	 */
	public void getFyAccountOnlineState(String fyAccountId, FyOnlineStateCallback fyOnlineStateCallback) {
		FYSdkLogger.debug("FYClient", "invoke getFyAccountOnlineState()");
		// param check
		if (TextUtils.isEmpty(fyAccountId)) {
			FYSdkLogger.info("fyAccountId can not be empty.");
			return;
		}else if(fyOnlineStateCallback==null) {
			// null do nothing
			FYSdkLogger.info("FyAccountOnlineStateCallback can not be null.");
			return;
		}
		
		// An empty id or a null callback returns early, and the callback is never called.
		CallRequests.getOnlineState(context, fyAccountId, fyOnlineStateCallback);
	}

	/**
	 * Sets the calling ring.
     *
	 * @param uri Represents the calling ring, null for no ring
	 */
	public void setRing(Uri uri) {
		FYSdkLogger.debug("FYClient", "invoke setRing(): " + uri);
		String ringPath;
		if (uri == null) {
			// A null uri is stored as the marker string "no_ring", not as null.
			ringPath = "no_ring";
		} else {
			ringPath = uri.toString();
		}
		AccountConfig.setRing(context, ringPath);
	}

	/**
	 * Set Ringback setting which you want.
     *
	 * @param ringback ringback name.
	 * @return true if success,false if fail or not connected.
	 */
	public boolean setRingback(String ringback) {
		boolean result = false;
		FYSdkLogger.debug("FYClient", "invoke setRingback()");
		// Only stores the ringback while connected; the running manager is updated only if storing
		// succeeded.
		if (isConnected()) {
			result = AccountConfig.setRingback(context, ringback);
            if(result) {
                FYSipManager.getInstance().updateRingback();
            }
		}
        return result;
	}

    /**
     * Get vibration settings for incoming call.
     *
     * @return True means it will prompt this call by vibration while coming.
     * @see FYClient#setVibratorEnabled(boolean)
     */
    public boolean isVibratorEnabled() {
        FYSdkLogger.debug("FYClient", "invoke isVibratorEnabled()");
        return AccountConfig.isVibratorEnabled(context);
    }

    /**
     * In the foreground the work runs on the caller's thread; otherwise it is posted through
     * ThreadUtil.
     */
    public void prepareReceiveCall() {
        FYSdkLogger.debug("FYClient", "invoke prepareReceiveCall()");
        if( AppForeground.isForeground() ) {
            prepareReceiveCall2();
        }else {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    prepareReceiveCall2();
                }
            });
        }
    }

    /**
     * Set Vibration settings for incoming call.
     *
     * @param vibratorEnable True means it will prompt this call by vibration while coming.
     * @see FYClient#isVibratorEnabled()
     */
    public void setVibratorEnabled(boolean vibratorEnable) {
        FYSdkLogger.debug("FYClient", "invoke setVibratorEnabled():"+vibratorEnable);
        AccountConfig.setVibratorEnabled(context, vibratorEnable);
    }

    /**
     * Starts echo canceller calibration when connected and needed.
     * @return True if started.
     */
    public boolean startEcCalibration() {
        FYSdkLogger.debug("FYClient", "invoke startEcCalibration()");
        try {
            // Returns true only when connected and the core reports that echo cancelling is
            // needed; any exception is logged, and the method returns false.
            if(isConnected()){
                FYSipCore lc = FYSipManager.getLc();
                if(lc.needsEchoCanceler()) {
                    FYSipManager.getInstance().startEchoCalibration();
                    return true;
                }
            }
        } catch (Exception e) {
            FYSdkLogger.info("startEcCalibration error", e);
        }
        return false;
    }

    public void uploadLog(FYUploadLogListener listener) {
        FYSdkLogger.debug("FYClient", "invoke uploadLog()");
        // Passes true and the caller's listener, while connect passes false and null.
        CallRequests.uploadLog(context, true, listener);
    }

}
