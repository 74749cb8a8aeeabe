/*
 * Gathers user and device attributes into one holder. Chained setters quietly ignore invalid
 * input. collectDeviceInfo fills screen, package, advertising id and version fields. Each device
 * read catches its own errors, so a failure leaves that field at its default while the others
 * still run. The user id is resolved lazily, and a generated id is saved to the session store on
 * first use.
 */
package ly.persona.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

public final class RequestData {
    private Integer age;
    private String appId;
    private String userId;
    private int screenWidth;
    private String packageName;
    private int screenHeight;
    private String birthday;
    private String gender;
    /**
     * Pattern shared by both birthday setters, so the string setter checks the same form the
     * numeric one writes.
     */
    private final String dateFormat;
    /**
     * These defaults, an empty string and version code 0, remain when the matching read fails.
     */
    private String advertisingId;
    private String appVersionName;
    private int appVersionCode;

    public RequestData() {
        dateFormat = "yyyy/MM/dd";
        advertisingId = "";
        appVersionName = "";
        appVersionCode = 0;
    }

    private void readPackageName(Context context) {
        try {
            packageName = context.getPackageName();
        } catch (Throwable e) {
            SdkLogger.logThrowable(e);
        }
    }

    private RequestData fetchAdvertisingId(Context context) {
        // Blocking lookup through the advertising id client. On the main thread it throws, which
        // the catch absorbs, leaving the previous id. The id is logged at warning level for
        // registering test mode.
        try {
            AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
            advertisingId = advertisingIdInfo.getId();
            Log.w("TEST_MODE_ID", "Add TEST_MODE_ID: " + advertisingId + " to admin panel in order to use TEST_MODE");
        } catch (Throwable e) {
            SdkLogger.logException("retrieveAdvertising", e);
        }
        return this;
    }

    private void readScreenSize(Context context) {
        // Expects width at index 0 and height at index 1; on error both stay 0.
        try {
            int[] screenSize = DeviceUtils.getScreenSize(context);
            screenWidth = screenSize[0];
            screenHeight = screenSize[1];
        } catch (Throwable e) {
            SdkLogger.logThrowable(e);
        }
    }

    private void readVersionName(Context context) {
        // Looks up package info separately from the version code; a failure keeps the empty
        // default.
        try {
            appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            SdkLogger.logException("No package info: ", e);
        }
    }

    private void readVersionCode(Context context) {
        // Its own package info lookup; a failure keeps 0.
        try {
            appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable e) {
            SdkLogger.logException("No package info: ", e);
        }
    }

    String getAppVersionName() {
        return this.appVersionName;
    }

    String getAdvertisingId() {
        return this.advertisingId;
    }

    public Integer getAge() {
        return this.age;
    }

    public String getAppId() {
        return this.appId;
    }

    int getAppVersionCode() {
        return this.appVersionCode;
    }

    public String getBirthday() {
        return this.birthday;
    }

    String getGender() {
        return this.gender;
    }

    int getScreenHeight() {
        return this.screenHeight;
    }

    String getPackageName() {
        return this.packageName;
    }

    int getScreenWidth() {
        return this.screenWidth;
    }

    public String getUserId() {
        // Resolution order: an id from setUserId or an earlier call, then the stored "userId",
        // then a new random UUID written back to the store. If the read throws, null is returned
        // and the next call tries again.
        if (userId == null) {
            try {
                userId = SessionManager.getInstance().getStore().getString("userId", null);
                if (TextUtils.isEmpty(userId)) {
                    userId = UUID.randomUUID().toString();
                    SessionManager.getInstance().getStore().putString("userId", userId);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        return userId;
    }

    RequestData setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public final RequestData setAge(int age) {
        // Only 1 to 199 is kept; for example 0 or 250 leaves age unchanged, which is null if never
        // set.
        if (age > 0 && age < 200) {
            this.age = age;
        }
        return this;
    }

    public RequestData setBirthday(int year, int month, int day) {
        // month goes to Calendar.MONTH, which is zero-based, so setBirthday(1990, 0, 15) stores
        // "1990/01/15". The Calendar is lenient by default, so an out-of-range day such as 32
        // rolls into the next month instead of failing.
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
            this.birthday = simpleDateFormat.format(calendar.getTime());
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return this;
    }

    public RequestData setGender(String gender) {
        // Only "male" or "female" in any letter case is kept, stored exactly as given, so "MALE"
        // stays upper case; anything else keeps the previous value.
        if (!TextUtils.isEmpty(gender) && (gender.equalsIgnoreCase("male") || gender.equalsIgnoreCase("female"))) {
            this.gender = gender;
        }
        return this;
    }

    public final RequestData setBirthday(String birthday) {
        // The parse result is discarded and only decides whether the text is stored unchanged.
        // DateFormat.parse needs just a leading date in the pattern and may ignore trailing text.
        if (!TextUtils.isEmpty(birthday)) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
                simpleDateFormat.parse(birthday);
                this.birthday = birthday;
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        return this;
    }

    public RequestData setUserId(String userId) {
        // Null or empty ids are ignored, keeping any set, stored or generated id.
        if (!TextUtils.isEmpty(userId)) {
            this.userId = userId;
        }
        return this;
    }

    // The runnable runs whether or not collecting succeeded.
    void collectDeviceInfo(Context context, Runnable runnable) {
        // Runs on the caller's thread, including the blocking advertising id lookup, so the
        // runnable is called only after every read has finished or failed.
        try {
            readScreenSize(context);
            readPackageName(context);
            fetchAdvertisingId(context);
            readVersionName(context);
            readVersionCode(context);
        } catch (Throwable th) {
            try {
                SdkLogger.logException("builder setup: ", th);
            } catch (Throwable th2) {
                // If logging itself throws, the runnable still runs before that error is rethrown.
                runnable.run();
                throw th2;
            }
        }
        runnable.run();
    }
}
