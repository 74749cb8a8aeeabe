/*
 * Covers `MyDeviceActivity` across its states. Which fragment the container holds depends on
 * whether the signed-in account has a device in the backend's "goipDevice" table:
 * `DeviceEmptyFragment` with none, `MyDeviceDetailFragment` once one is bound. `bound` signs in
 * with a device object placed in that table and returns the object, and the tests later change it
 * and read it. Adding a device goes through an email prompt, then a notice dialog, then the
 * separately built `DeviceBindActivity`. Resuming the device screen then shows the bound serial.
 * Other tests cover refreshing an offline device, sharing, and the repeat limit on checks.
 * `detail` waits for the detail fragment's view before it is used.
 */
package com.pririvan.totalk.ui.goip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.DeviceBindActivity;
import com.pririvan.totalk.ui.DeviceEmptyFragment;
import com.pririvan.totalk.ui.me.EmailBindActivity;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.DeviceTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.view.HorizontalView2;
import com.pririvan.totalk.view.SnInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The GoIP device screen: with no device it offers to add one (an email bound first, then the
 * notice), the bind screen binds the serial number at the backend and shows its success step, and
 * on return the screen shows the bound device; an offline device can't be rebooted or have its SIM
 * opened, but can be remarked and removed, and can be rebooted once a refresh finds it back online;
 * an online one is shared once the sharing agreement is accepted (/account/device/sharing/set); a
 * faulty one can be checked (/account/device/check) at most once in ten minutes.
 */
public class MyDeviceActivityTest extends DeviceTestBase {

    @Test
    public void addsAndShowsADevice() {
        // Each test uses its own account id, so the backend entries of different tests don't mix.
        signIn("goip1");
        // The static flag is set first so the add button shows the notice; a value left over from
        // another test would change this path.
        DeviceEmptyFragment.sIsShow = true;
        ActivityController<MyDeviceActivity> screen = Robolectric.buildActivity(MyDeviceActivity.class,
                new Intent(app, MyDeviceActivity.class)).setup();
        Fragment shown = until(() -> screen.get().getSupportFragmentManager().findFragmentById(R.id.container));
        assertTrue(shown instanceof DeviceEmptyFragment);

        // With no email saved, adding a device asks for one; accepting opens the email-binding
        // screen.
        shown.requireView().findViewById(R.id.btn_add_device).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(lastStarted(EmailBindActivity.class));
        // An email is set directly, so the next attempt gets past the email check.
        AppConfig.getInstance().setEmailAddress("goip1@mail.example");

        shown.requireView().findViewById(R.id.btn_add_device).performClick();
        idle();
        // The notice is a child fragment of the empty-device fragment and is found by its tag.
        DialogFragment notice = (DialogFragment) shown.getChildFragmentManager()
                .findFragmentByTag("BeforeBindDeviceDialogFragment");
        notice.requireDialog().findViewById(R.id.btn_confire).performClick();
        idle();
        // Confirming the notice clears the flag, so the third click goes straight to the bind
        // screen.
        assertFalse(DeviceEmptyFragment.sIsShow);
        shown.requireView().findViewById(R.id.btn_add_device).performClick();
        Intent bind = Screens.started(screen.get(), DeviceBindActivity.class);
        assertNotNull(bind);

        DeviceBindActivity binding = Robolectric.buildActivity(DeviceBindActivity.class, bind).setup().get();
        SnInputLayout sn = binding.findViewById(R.id.layout_sn_input);
        String[] groups = {"AB12", "CD34", "EF56", "GH78"};
        for (int i = 0; i < groups.length; i++) {
            // Box positions are 1-based: groups 1 to 4.
            sn.setEdit(groups[i], i + 1);
        }
        binding.findViewById(R.id.btn_add_device).performClick();
        // The OK button appears only in the success step, so waiting for it waits for the bind
        // reply.
        View done = until(() -> binding.findViewById(R.id.btn_ok));
        done.performClick();
        assertTrue(binding.isFinishing());
        JSONObject device = (JSONObject) backend.store().table("goipDevice").get("goip1");
        assertEquals("AB12-CD34-EF56-GH78", device.getString("sn"));

        // Pausing and resuming makes the screen load the device again and replace the empty
        // fragment with the detail view.
        screen.pause().resume();
        HorizontalView2 state = detail(screen).requireView().findViewById(R.id.device_state_hv2);
        assertEquals("AB12-CD34-EF56-GH78", state.getContentTextLeft().getText().toString());
        screen.pause().stop().destroy();
    }

    @Test
    public void anOfflineDeviceCanBeRemarkedAndRemoved() {
        // Later edits and reads go through this object, so the test relies on the backend table
        // holding this same instance.
        JSONObject bound = bound("goip2", "OFFLINE");
        ActivityController<MyDeviceActivity> screen = Robolectric.buildActivity(MyDeviceActivity.class,
                new Intent(app, MyDeviceActivity.class)).setup();
        View view = detail(screen).requireView();
        // An offline device has its SIM row and reboot action disabled.
        assertFalse(view.findViewById(R.id.sim_info_hv2).isEnabled());
        assertFalse(view.findViewById(R.id.reboot_device_tv).isEnabled());
        // back online, a pull to refresh offers the reboot again
        bound.put("deviceState", "OK");
        ((MyDeviceDetailFragment) detail(screen)).onRefresh();
        until(() -> view.findViewById(R.id.sim_info_hv2).isEnabled() ? true : null);
        assertTrue(view.findViewById(R.id.reboot_device_tv).isEnabled());

        HorizontalView2 remark = view.findViewById(R.id.device_sim_remark_hv2);
        remark.performClick();
        AlertDialog input = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_et)).setText("office line");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> "office line".equals(remark.getContentTextLeft().getText().toString()) ? true : null);
        // The remark reaches the backend's device entry as "simMark".
        assertEquals("office line", bound.getString("simMark"));

        view.findViewById(R.id.delete_device_tv).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> screen.get().isFinishing() ? true : null);
        assertNull(backend.store().table("goipDevice").get("goip2"));
        // After removal, the local flag for having a VoIP device reads "N".
        assertEquals("N", AppConfig.getInstance().getHasVoipDevice());
        screen.pause().stop().destroy();
    }

    @Test
    public void sharesAnOnlineDeviceOnceTheAgreementIsAccepted() {
        JSONObject bound = bound("goip3", "OK");
        ActivityController<MyDeviceActivity> screen = Robolectric.buildActivity(MyDeviceActivity.class,
                new Intent(app, MyDeviceActivity.class)).setup();
        View view = detail(screen).requireView();
        SwitchCompat shared = view.findViewById(R.id.device_share_state_switch);

        // The click goes to the view laid over the switch, not to the switch itself.
        view.findViewById(R.id.device_share_switch_top_view).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog minutes = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) minutes.findViewById(R.id.dialog_et)).setText("030");
        minutes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> shared.isChecked() ? true : null);
        assertEquals("Y", bound.getString("isShared"));
        assertEquals(30, bound.getIntValue("sharedCallMinutes"));

        // Once accepted, the agreement is not asked again; turning sharing off asks to confirm.
        view.findViewById(R.id.device_share_switch_top_view).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returns true only once the switch is off, so this waits for sharing to be turned off.
        until(() -> shared.isChecked() ? null : true);
        assertEquals("N", bound.getString("isShared"));
        assertFalse(AppConfig.getInstance().isDeviceShareAgreed());
        screen.pause().stop().destroy();
    }

    @Test
    public void aFaultyDeviceIsCheckedAtMostOnceInTenMinutes() {
        bound("goip4", "ERROR");
        ActivityController<MyDeviceActivity> screen = Robolectric.buildActivity(MyDeviceActivity.class,
                new Intent(app, MyDeviceActivity.class)).setup();
        View check = detail(screen).requireView().findViewById(R.id.device_check_hv);
        // The check row is shown for a device in the "ERROR" state.
        assertEquals(View.VISIBLE, check.getVisibility());

        check.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first check is confirmed, and its reply shows the success toast.
        until(() -> app.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        // A second check right away, inside the ten-minute window, shows the too-frequent toast
        // instead.
        check.performClick();
        idle();
        assertEquals(app.getString(R.string.operating_frequency), ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
    }

    /** Signs the account in with a device bound at the backend, in the given state. */
    private JSONObject bound(String accountId, String deviceState) {
        signIn(accountId);
        JSONObject bound = new JSONObject();
        bound.put("sn", "ZX90-0000-1111-2222");
        bound.put("carrier", "GoIP ZX90");
        bound.put("deviceState", deviceState);
        bound.put("simState", "READY");
        bound.put("signal", 2);
        bound.put("simMark", "");
        bound.put("isShared", "N");
        bound.put("sharedCallMinutes", 0);
        // Stored under the account id, which is the key the screen's requests are answered from.
        backend.store().table("goipDevice").put(accountId, bound);
        return bound;
    }

    private static Fragment detail(ActivityController<MyDeviceActivity> screen) {
        return until(() -> {
            Fragment f = screen.get().getSupportFragmentManager().findFragmentById(R.id.container);
            // Waits for a detail fragment whose view exists, since the container may hold another
            // fragment first or have none yet.
            return f instanceof MyDeviceDetailFragment && f.getView() != null ? f : null;
        });
    }
}
