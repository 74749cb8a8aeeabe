/*
 * Manages calling over the local network. Discovery starts when the screen opens and again on each
 * pull-to-refresh, and each peer found or lost changes mData, keyed by tkId, before the list of
 * rows is rebuilt on the UI thread. Tapping a row's call icon opens InCallActivity aimed at that
 * peer's IP on port 5070. The switch row turns the feature on or off: turning it on needs Wi-Fi
 * and a nickname, then registers a network service and sets up a SIP account on this device's IP
 * and port 5070; turning it off unregisters the service. The static sIsOpen keeps the switch state
 * across instances of the screen, and onDestroy stops the discovery client.
 */
package com.pririvan.totalk.ui.me;

import callbacks.ClientCallBack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltanex.base.FYSipManager;
import com.beltanex.base.FYSipPreferences;
import com.beltanex.core.FYSipAddress;
import com.beltanex.core.FYSipCore;
import com.pririvan.tkmob.core.util.NetworkHelper;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.common.utils.AppUserManager;
import com.pririvan.totalk.chat.section.chat.views.UpNickNameDialogFragment;
import com.pririvan.totalk.connect.ServiceRegistry;
import com.pririvan.totalk.connect.client.NsdClient;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.dial.InCallActivity;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.vo.IpCallRegistrationVO;
import com.safedk.android.utils.Logger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class IpCallActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SwitchCompat mIpCallSwitch;
    private TextView mIpNameTv;

    private LinearLayout mDeviceLl;
    /**
     * Static, so it outlives this activity; onCreate copies it into the switch, and only the
     * register and unregister callbacks change it.
     */
    public static boolean sIsOpen = false;

    /**
     * Stays null until the first discovery event. It holds at most one entry per tkId, because
     * setDiscoverIpCallData removes entries with a matching tkId before it adds one.
     */
    List<IpCallRegistrationVO> mData;

    private void discovery() {
        // Every call hands ServiceRegistry a new NsdClient, so a refresh starts a fresh discovery
        // instead of reusing the old one.
        ServiceRegistry.getInstance().startService(new NsdClient(new ClientCallBack() {
            @Override
            public void onStop() {
                AppLog.debug("nsd--->discoverServer startDiscover ");
                // Ends the pull-to-refresh spinner. The guard makes this a no-op when no refresh
                // is showing, such as after the first discovery run from onCreate.
                if (mSwipeRefreshLayout != null) {
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }

            @Override
            public void onDeviceFound(InetAddress address, HashMap<String, String> map) {
                AppLog.debug("nsd--->discoverServer onServiceFound map: " + map);
                // Keeps this device out of its own list: a peer is dropped when it has no tkId,
                // when its tkId is the signed-in account, or when its advertised ip equals the
                // local address. For example, an entry whose ip is the local address is dropped
                // even if its tkId differs.
                if (map != null && !TextUtils.isEmpty(map.get("tkId"))
                        && (!TextUtils.equals((map.get("tkId")), AppConfig.getInstance().getAccountId()))
                        && !TextUtils.equals((map.get("ip")), ApiHelper.getLocalIpAddress(App.instance()))) {

                    IpCallRegistrationVO vo = new IpCallRegistrationVO();
                    vo.setChatid(map.get("chatid"));
                    vo.setTkId(map.get("tkId"));
                    vo.setName(map.get("nick"));
                    vo.setIp(map.get("ip"));

                    setDiscoverIpCallData(vo, true);

                }
            }

            @Override
            public void onDeviceLost(InetAddress address, HashMap<String, String> map) {
                AppLog.debug("nsd--->discoverServer onServiceLost map: " + map);
                // Only tkId is needed here, since removal matches on tkId alone and the other
                // fields go unused when isAdd is false.
                if (map != null && !TextUtils.isEmpty(map.get("tkId"))) {
                    IpCallRegistrationVO vo = new IpCallRegistrationVO();
                    vo.setChatid(map.get("chatid"));
                    vo.setTkId(map.get("tkId"));
                    vo.setName(map.get("nick"));
                    vo.setIp(map.get("ip"));

                    setDiscoverIpCallData(vo, false);
                }

            }

            @Override
            public boolean onFound(HashMap<String, String> map) {
                return true;
            }
        }));

    }

    private void initViews() {
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mIpCallSwitch = findViewById(R.id.ip_call_switch);
        mIpNameTv = findViewById(R.id.ip_name_tv);
        mDeviceLl = findViewById(R.id.device_ll);

        findViewById(R.id.ip_call_view).setOnClickListener(this);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
    }

    private void setData() {

        // Every view change is posted to the UI thread, whichever thread calls this. The list is
        // rebuilt in full, clearing every row and inflating one row per entry, so it always shows
        // the current mData.
        runOnUiThread(() -> {
            mDeviceLl.removeAllViews();
            if (mData == null || mData.size() == 0) {
                return;
            }
            for (IpCallRegistrationVO vo : mData) {
                View view = View.inflate(IpCallActivity.this, R.layout.ip_call_item, null);
                TextView nicknameTv = view.findViewById(R.id.nickname_tv);
                TextView chatidTv = view.findViewById(R.id.chatid_tv);
                AppLog.debug("addview tkId: " + vo.getTkId());
                nicknameTv.setText(vo.getName());
                // A peer that advertises no chat id gets no chat id line, rather than an empty
                // label.
                if (TextUtils.isEmpty(vo.getChatid())) {
                    chatidTv.setVisibility(View.GONE);
                } else {
                    chatidTv.setVisibility(View.VISIBLE);
                    chatidTv.setText(getString(R.string.chat_id) + ":" + vo.getChatid());
                }

                mDeviceLl.addView(view);
                view.findViewById(R.id.img_call_icon).setOnClickListener(v -> {

                    // Port 5070 is the same port this device sets for its own SIP transports and
                    // account domain in onClick, so peers running this screen listen there.
                    InCallActivity.startInCallActivity(IpCallActivity.this, null, vo.getName(), vo.getIp() + ":5070", 2, false, false,false);

                });
            }
        });

    }

    private void registerService() {
        AppLog.debug("nsd--->registerService");

        // The result arrives asynchronously. The progress dialog is dismissed on both outcomes,
        // and on failure the switch goes back to off.
        ServiceRegistry.getInstance().registerService(result -> {
            if (result) {
                dismissProgress();
                mIpCallSwitch.setChecked(true);
                sIsOpen = true;
            } else {
                ToastUtils.showShort("Register Failed");
                dismissProgress();
                mIpCallSwitch.setChecked(false);
                sIsOpen = false;
            }
        });

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ip_call_view) {
            AppLog.debug("nsd--->mIpCallSwitch.isChecked(): " + mIpCallSwitch.isChecked());
            // The switch's current state picks the direction: unchecked means turn the feature on,
            // checked means turn it off. A click does not flip the switch directly; only the
            // register and unregister callbacks change it.
            if (!mIpCallSwitch.isChecked()) {
                // With no Wi-Fi, the only action offered is opening Wi-Fi settings. Nothing is
                // registered, and the user must tap again after connecting.
                if (!NetworkHelper.isWifiConnected()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.warning);
                    builder.setCancelable(false);
                    builder.setMessage(getString(R.string.turn_on_wifi));
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                        try {
                            safeStartActivity(IpCallActivity.this, new Intent(Settings.ACTION_WIFI_SETTINGS));
                        } catch (Exception ex) {
                            AppLog.error("has no vpn set " + ex.getMessage());
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

                    builder.create().show();
                } else {

                    // An empty nickname opens the nickname dialog and stops there, so the user has
                    // to tap again once it is set.
                    if (TextUtils.isEmpty(AppUserManager.getInstance().getNickName())) {
                        UpNickNameDialogFragment.show(getSupportFragmentManager());
                    } else {
                        showProgress();

                        // Registration is asynchronous, so the SIP setup below runs right away and
                        // does not wait for its result.
                        registerService();

                        CallManager.getInstance().createRtcEngine(App.instance());
                        // UDP and TCP both listen on 5070, and TLS is turned off by the -1 port.
                        FYSipCore.Transports transports = FYSipManager.getLc().getSignalingTransportPorts();
                        transports.udp = 5070;
                        transports.tcp = 5070;
                        transports.tls = -1;

                        FYSipManager.getLc().setSignalingTransportPorts(transports);
                        FYSipPreferences.AccountBuilder builder = new FYSipPreferences.AccountBuilder(FYSipManager.getLc());
                        builder.setUsername(AppConfig.getInstance().getAccountId());
                        builder.setPassword("<sip-password>");
                        builder.setDomain(ApiHelper.getLocalIpAddress(App.instance()) + ":5070");
                        try {
                            // Any exception from saving the account or from the invite below is
                            // only logged. The switch state still depends only on the
                            // registerService callback.
                            builder.saveNewAccount();
                            FYSipCore lc = FYSipManager.getLc();
                            // Dummy invite, terminated right away
                            FYSipAddress lAddress = lc.interpretUrl(AppConfig.getInstance().getAccountId());
                            lAddress.setDomain("192.168.168.168");
                            FYSipManager.getLc().inviteAddressWithParams(lAddress, lc.createCallParams(null), "");
                            lc.terminateAllCalls();

                        } catch (Exception e) {
                            AppLog.debug("saveNewAccount e: " + e);
                        }
                    }

                }
            } else {

                // This undoes only the service registration. If it fails, the switch and sIsOpen
                // stay on.
                ServiceRegistry.getInstance().unregisterService(result -> {
                    if (result) {
                        mIpCallSwitch.setChecked(false);
                        sIsOpen = false;
                    } else {
                        ToastUtils.showShort("Unregister Failed");
                        mIpCallSwitch.setChecked(true);
                        sIsOpen = true;
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ip_call);
        initViews();
        mIpNameTv.setText(AppUserManager.getInstance().getNickName());
        mIpCallSwitch.setChecked(sIsOpen);
        discovery();
    }

    @Override
    protected void onDestroy() {
        AppLog.debug("IpCall onDestroy");
        // Stops discovery when the screen goes away, so no callbacks keep writing to this
        // activity's views.
        if (ServiceRegistry.getInstance() != null) {
            ServiceRegistry.getInstance().stopClient();
        }
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        discovery();
    }

    /**
     * Replaces any entry with the same tkId and then appends it when isAdd is true. For example,
     * with [A(tk1), B(tk2)], adding a new tk1 gives [B, tk1], and losing tk2 then gives [tk1]. The
     * own-account check here repeats the discovery filter because the method is public.
     */
    public void setDiscoverIpCallData(IpCallRegistrationVO vo, boolean isAdd) {
        if (TextUtils.equals(AppConfig.getInstance().getAccountId(), vo.getTkId())) {
            return;
        }

        if (mData == null) {
            mData = new ArrayList<>();
        }

        Iterator<IpCallRegistrationVO> iterator = mData.iterator();
        while (iterator.hasNext()) {
            IpCallRegistrationVO ipCallRegistrationVO = iterator.next();
            if (TextUtils.equals(ipCallRegistrationVO.getTkId(), vo.getTkId())) {
                iterator.remove();
            }
        }
        if (isAdd) {
            mData.add(vo);
        }

        setData();
    }

    /**
     * Returns without doing anything when intent is null. An exception from startActivity reaches
     * the caller, and the Wi-Fi dialog's OK button catches and logs it.
     */
    public static void safeStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
