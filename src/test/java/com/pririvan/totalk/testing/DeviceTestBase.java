package com.pririvan.totalk.testing;

import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.database.DatabaseManager;
import com.pririvan.totalk.vo.RegisterVO;

import java.util.function.Supplier;

/**
 * Base of the device part's tests: signs an account in as the log-in screens do, and waits for
 * work that ends off the main thread (stand-in replies, executors) and lands on the main looper.
 */
public abstract class DeviceTestBase extends AppTestBase {

    /** Stores the account as a log-in does and makes its tables as MainActivity does on entry. */
    protected void signIn(String accountId) {
        RegisterVO account = new RegisterVO();
        account.setAccountId(accountId);
        account.setLocalMobileNo("+15550000");
        account.setNick(accountId);
        AppConfig.getInstance().saveRegisterInfo(account);
        DatabaseManager.upgradeDatabase(app);
    }

    /** Forgets the account as a log-out does (the stored fields are removed). */
    protected void signOut() {
        AppConfig.getInstance().saveRegisterInfo(new RegisterVO());
    }

    /** Runs what is due on the main looper now. */
    protected static void idle() {
        Await.idle();
    }

    /** Idles the main looper until the supplier gives a value (not null), for at most 10 s. */
    protected static <T> T until(Supplier<T> value) {
        return Await.until(value);
    }
}
