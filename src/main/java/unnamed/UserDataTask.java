/*
 * Fetches user data in the background from a caller-chosen endpoint, sending the extra parameters
 * unchanged, parses the reply into SdkUserData, and reports it to one UserDataCallback. The
 * callback gets true with the data only when the status is "success"; otherwise, and on
 * cancellation, it gets false with null.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.ayetstudios.publishersdk.messages.SdkUserData;

public class UserDataTask extends AsyncTask<UserDataCallback, Void, Boolean> {

    private Context context;
    private UserDataCallback listener = null;
    private SdkUserData userData;
    private String endpoint = "";
    private String extraParams = "";

    public UserDataTask(Context context, String endpoint, String extraParams) {
        this.context = context;
        this.endpoint = endpoint;
        this.extraParams = extraParams;
    }

    @Override
    protected Boolean doInBackground(UserDataCallback... callbacks) {
        // With no callback or several, nothing is fetched and the listener stays null, so no
        // result is ever reported.
        if (callbacks.length == 1) {
            listener = callbacks[0];
            try {
                String params = "";
                // Null or empty extra parameters send an empty parameter string.
                if (extraParams != null && extraParams.length() > 0) {
                    params += extraParams;
                }

                String json = ApiClient.request(context,
                        endpoint, params);
                JsonConverter converter = new JsonConverter();
                userData = converter.fromJson(json, SdkUserData.class);
                // This check is case-sensitive, so a status such as "SUCCESS" already returns
                // false here, although the later check ignores case.
                if (userData != null && userData.getStatus().equals("success")) {
                    return true;
                }
            } catch (Exception e) {
                // Any failure, including a null status, ends as false.
                e.getMessage();
                return false;
            }
        }

        return false;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (listener != null) {
            if (success && userData != null && userData.getStatus() != null && userData.getStatus().equalsIgnoreCase("success")) {
                listener.onUserData(true, userData);
            } else {
                listener.onUserData(false, null);
            }
        }
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onUserData(false, null);
        }
    }
}
