package ly.persona.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Request data filled from the device and from the app. Every reader swallows its own errors, so a
 * failed read leaves the field at its default.
 */
public final class RequestData {
    private Integer age;
    private String appId;
    private String userId;
    private int screenWidth;
    private String packageName;
    private int screenHeight;
    private String birthday;
    private String gender;
    private final String dateFormat;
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
        try {
            // AdvertisingIdClient blocks and throws on the main thread. That error is caught and
            // advertisingId stays "".
            AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
            advertisingId = advertisingIdInfo.getId();
            Log.w("TEST_MODE_ID", "Add TEST_MODE_ID: " + advertisingId + " to admin panel in order to use TEST_MODE");
        } catch (Throwable e) {
            SdkLogger.logException("retrieveAdvertising", e);
        }
        return this;
    }

    private void readScreenSize(Context context) {
        try {
            int[] screenSize = DeviceUtils.getScreenSize(context);
            // The array holds width first, then height.
            screenWidth = screenSize[0];
            screenHeight = screenSize[1];
        } catch (Throwable e) {
            SdkLogger.logThrowable(e);
        }
    }

    private void readVersionName(Context context) {
        try {
            appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            SdkLogger.logException("No package info: ", e);
        }
    }

    private void readVersionCode(Context context) {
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
        // The id is resolved once. A stored id is reused. Otherwise a random UUID is generated and
        // saved. If the store fails, the result may be null or an id that was never saved.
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

    RequestData setAppId(String str) {
        this.appId = str;
        return this;
    }

    public final RequestData setAge(int i) {
        // Only ages 1 to 199 are accepted. Other values keep the previous age.
        if (i > 0 && i < 200) {
            this.age = i;
        }
        return this;
    }

    public RequestData setBirthday(int i, int i2, int i3) {
        try {
            Calendar instance = Calendar.getInstance();
            // Calendar months are zero-based, so (1990, 0, 15) gives "1990/01/15".
            instance.set(Calendar.YEAR, i);
            instance.set(Calendar.MONTH, i2);
            instance.set(Calendar.DAY_OF_MONTH, i3);
            instance.set(Calendar.HOUR_OF_DAY, 0);
            instance.set(Calendar.MINUTE, 0);
            instance.set(Calendar.SECOND, 0);
            instance.set(Calendar.MILLISECOND, 0);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
            Date time = instance.getTime();
            this.birthday = simpleDateFormat.format(time);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return this;
    }

    public RequestData setGender(String str) {
        // Accepts "male" or "female" in any case and stores the text as given. Anything else keeps
        // the previous value.
        if (!TextUtils.isEmpty(str) && (str.equalsIgnoreCase("male") || str.equalsIgnoreCase("female"))) {
            this.gender = str;
        }
        return this;
    }

    public final RequestData setBirthday(String str) {
        if (!TextUtils.isEmpty(str)) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
                // The text is stored as given, and only if parsing does not throw. A failed parse
                // keeps the previous birthday.
                simpleDateFormat.parse(str);
                this.birthday = str;
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        return this;
    }

    public RequestData setUserId(String str) {
        if (!TextUtils.isEmpty(str)) {
            this.userId = str;
        }
        return this;
    }

    // The runnable runs whether or not collecting succeeded.
    void collectDeviceInfo(Context context, Runnable runnable) {
        // Each reader catches its own errors, so a failure in one does not stop the readers after
        // it.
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
                // If even the logging throws, the runnable still runs before the error is
                // rethrown.
                runnable.run();
                throw th2;
            }
        }
        runnable.run();
    }
}
