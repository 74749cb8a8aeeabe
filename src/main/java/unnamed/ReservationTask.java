/*
 * Runs the offer reservation request off the UI thread and reports the outcome to one
 * SettingsCallback. doInBackground builds form parameters from the offer data, calls the
 * reservation endpoint through ApiClient, and parses the reply with JsonConverter into the
 * response field. onPostExecute then reads that field to fill the callback's arguments. The
 * callback is captured inside doInBackground, so onPostExecute and onCancelled reach it only once
 * the background step has started.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.ayetstudios.publishersdk.messages.RequestOfferData;
import com.ayetstudios.publishersdk.messages.ReservationResponseMessage;

public class ReservationTask extends AsyncTask<SettingsCallback, Void, Boolean> {

    private Context context;
    private SettingsCallback listener = null;
    private RequestOfferData offerData;
    private ReservationResponseMessage response;

    public ReservationTask(Context context, RequestOfferData offerData) {
        this.context = context;
        this.offerData = offerData;
    }

    @Override
    protected Boolean doInBackground(SettingsCallback... callbacks) {
        // Exactly one callback is required; with none or several, no request is made, the listener
        // stays null, and no callback is invoked.
        if (callbacks.length == 1) {
            listener = callbacks[0];
            try {
                String params = "";
                params += ApiClient.formatParam("campaign_id", Integer.toString(offerData.getCampaignId()));
                // A null redirect URL or identifier is sent as an empty string, so every request
                // carries all three parameters.
                params += ApiClient.formatParam("redirect_url", offerData.getRedirectionUrl() != null ? offerData.getRedirectionUrl() : "");
                params += ApiClient.formatParam("offer_identificator", offerData.getOfferIdentifier() != null ? offerData.getOfferIdentifier() : "");

                String json = ApiClient.request(context, "Offers/sdk_reservation", params);
                JsonConverter converter = new JsonConverter();
                response = converter.fromJson(json, ReservationResponseMessage.class);
                // Success needs a parsed response whose status is exactly "success"; a null status
                // throws here, is caught, and gives false.
                if (response != null && response.getStatus().equals("success")) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (listener != null) {
            String data = null;
            boolean linkCheck = false;
            String packageName = null;
            int checkerTimeout = 0;
            int campaignId = 0;
            // The response is null after a failed request or parse, so the fields fall back to
            // null, false or zero.
            if (response != null) {
                data = response.getData();
            }
            if (response != null) {
                linkCheck = response.isLinkCheck();
            }
            if (response != null) {
                packageName = response.getPackageName();
            }
            if (response != null) {
                checkerTimeout = response.getCheckerTimeout();
            }
            if (response != null) {
                campaignId = response.getCampaignId();
            }

            // Positionally these fill the callback's status, appEnabled, deviceBlockedData and
            // productVersion parameters with data, linkCheck, packageName and checkerTimeout.
            listener.onSettingsChanged(success, data, linkCheck, packageName, checkerTimeout, campaignId);
        }
    }

    @Override
    protected void onCancelled() {
        // Cancellation reports failure with empty defaults, so OfferLauncher takes its failure
        // path.
        if (listener != null) {
            listener.onSettingsChanged(false, null, false, null, 0, 0);
        }
    }
}
