/*
 * Makes the SDK's HTTP calls to the configured endpoint: session init, campaign and native ad
 * fetches, impression events, reward and view checks, offers, the app wall, end-card HTML and file
 * downloads. Each request method builds an ApiRequest with the endpoint's base URL, headers
 * carrying the session token and a tag, then runs it synchronously on one HttpClient created when
 * first needed, and parses the result. Each request method catches every Throwable and returns
 * null or false instead of throwing. Parsed responses go through processResponse, which queues a
 * POST to /logError when the response carries an error. initSession has to run first, because it
 * stores the token that later requests put in their headers.
 */
package ly.persona.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.safedk.android.internal.partials.PersonalyFilesBridge;
import com.safedk.android.internal.partials.PersonalyNetworkBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import ly.persona.sdk.model.QueryParams;

final class RestClient {

    private Endpoint config;
    /**
     * This stays null until initSession parses a response, and every later request passes it to
     * buildHeaders.
     */
    private String sessionToken;
    /**
     * Created on first use by getHttpClient, then reused by every request in this class.
     */
    private HttpClient httpClient;

    protected RestClient() {
        config = SdkConfig.ENDPOINT;
        sessionToken = null;
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active, and that counts as
            // offline.
            return networkInfo != null && networkInfo.isConnected();
        }
        return false;
    }

    void logError(Throwable t, String message) {
        // This runs on the background task queued by reportError: the error is logged locally
        // first, and the error JSON is posted only when online. A failure while sending the report
        // is only logged locally, never reported again.
        if (t == null) return;

        SdkLogger.logException("RestClient", t);

        try {
            if (RestClient.isNetworkAvailable(AdSdk.getAppContext())) {
                ApiRequest errorData = createLogRequest();
                String json = ErrorReportBuilder.buildErrorJson(t, message);
                errorData.setJsonBody(json);

                HttpClient restClient = getHttpClient();
                restClient.execute(errorData);
            }
        } catch (Throwable tt) {
            SdkLogger.logException("RestClient", tt);
        }
    }

    // Reports the response to the backend when it carries an error
    private final void processResponse(BaseResponse response, ApiRequest request) {
        boolean failed = BaseResponse.hasError(response);

        if (failed) {
            // reportErrorResponse queues the log POST on BackgroundExecutor, so the request method
            // returns without waiting for it.
            reportErrorResponse(response, request);
        }

    }

    private void sendErrorLog(BaseResponse response, ApiRequest request) {
        try {
            if (response != null && request != null && RestClient.isNetworkAvailable(AdSdk.getAppContext())) {
                ApiRequest errorData = createLogRequest();
                String json = ErrorReportBuilder.buildBackendErrorJson(response, request);
                errorData.setJsonBody(json);

                HttpClient restClient = getHttpClient();
                restClient.execute(errorData);
            }
        } catch (Throwable tt) {
            SdkLogger.logException("RestClient", tt);
        }
    }

    private ApiRequest createLogRequest() {
        // Both error paths use this: a POST to /logError with the current session token, which is
        // still null before initSession.
        ApiRequest errorData = new ApiRequest("POST", "/logError");
        errorData.setBaseUrl(config.getUrl());
        errorData.buildHeaders(sessionToken);
        errorData.setTag("LOG_ERROR");
        return errorData;
    }

    @Nullable
    CampaignResponse fetchCampaigns(String placementId, int sizeCache, List<String> cachedCampaigns) {
        CampaignResponse result = null;
        try {
            // The network class, the cache size and the ids of campaigns already cached all go
            // into the URL parameters that CampaignRequest.toParams builds.
            String bestConnection = DeviceUtils.getNetworkClass();

            CampaignRequest campaignData = new CampaignRequest(bestConnection, placementId, sizeCache, cachedCampaigns);

            ApiRequest request = new ApiRequest("GET", "/campaigns");
            request.setBaseUrl(config.getUrl());
            request.buildHeaders(sessionToken);
            request.setTag("CAMPAIGNS");
            request.setUrlParams(campaignData.toParams());

            HttpClient restClient = getHttpClient();
            HttpClient.RestResponse response = restClient.execute(request);

            // If parsing or execute throws, the catch queues a report and the method returns null;
            // if processResponse throws after this assignment, the parsed result is still
            // returned.
            result = CampaignResponse.fromResponse(response);
            processResponse(result, request);
        } catch (Throwable t) {
            reportError(t, "Request of get campaign failed");
        }

        return result;
    }

    final HttpClient getHttpClient() {
        // There is no lock here, so the single shared client comes from whichever call gets here
        // first.
        if (httpClient == null) {
            httpClient = new HttpClient();
        }
        return httpClient;
    }

    @Nullable
    AdResponse getNative(String placementId, int sizeCache, String type, List<String> cachedCampaigns) {
        AdResponse result = null;
        try {
            String bestConnection = DeviceUtils.getNetworkClass();

            // CreativeAdRequest adds the ad type to the same campaign parameters.
            CampaignRequest campaignData = new AdResponse.CreativeAdRequest(bestConnection, placementId, sizeCache, type, cachedCampaigns);

            ApiRequest request = new ApiRequest("GET", "/sdk/native");
            request.setBaseUrl(config.getUrl());
            request.buildHeaders(sessionToken);
            request.setTag("NATIVE");
            request.setUrlParams(campaignData.toParams());

            HttpClient restClient = getHttpClient();
            HttpClient.RestResponse queryResult = restClient.execute(request);

            result = AdResponse.fromResponse(queryResult);
            processResponse(result, request);
        } catch (Throwable t) {
            reportError(t, "Request of get native failed");
        }

        return result;
    }

    @Nullable
    BaseResponse postImpressionStarted(String impressionID) {
        // An empty impression id returns null without making any request.
        if (TextUtils.isEmpty(impressionID)) {
            return null;
        }

        BaseResponse result = null;
        try {
            ApiRequest request = new ApiRequest("POST", "/impressions/%s", impressionID);
            request.setBaseUrl(config.getUrl());
            request.buildHeaders(sessionToken);
            request.setTag("IMPRESSIONS_STARTED");

            HttpClient restClient = getHttpClient();
            HttpClient.RestResponse response = restClient.execute(request);
            result = BaseResponse.parse(response);
            processResponse(result, request);
        } catch (Throwable t) {
            reportError(t, "Post of impression started failed");
        }

        return result;
    }

    @Nullable
    BaseResponse postImpression(String impressionId, QueryParams<String, Object> params) {
        // A null campaign id keeps the campaign parameters out of the query.
        return postImpressionClick(null, impressionId, params);
    }

    @Nullable
    BaseResponse postImpressionClick(String campaignId, String impressionID, QueryParams<String, Object> params) {
        if (TextUtils.isEmpty(impressionID)) {
            return null;
        }

        BaseResponse result = null;
        try {
            ApiRequest request = new ApiRequest("POST", "/impressions/%s/click", impressionID);
            request.setBaseUrl(config.getUrl());
            request.buildHeaders(sessionToken);

            if (!TextUtils.isEmpty(campaignId)) {
                // Campaign parameters are added to the caller's params only when a campaign id is
                // given; with no campaign id, the click is posted with params alone.
                params.addAll(AdMarkup.Campaign.buildCampaignParams(campaignId));
            }

            request.setUrlParams(params);

            request.setTag("IMPRESSIONS_CLICK");

            HttpClient restClient = getHttpClient();
            HttpClient.RestResponse response = restClient.execute(request);

            result = BaseResponse.parse(response);
            processResponse(result, request);
        } catch (Throwable t) {
            reportError(t, "Post of impression click failed");
        }

        return result;
    }

    public void reportError(final Throwable t, final String message) {
        if (t == null) return;

        // A null throwable is ignored; otherwise logging is queued on a background task, so the
        // request method that failed returns without waiting for the log POST.
        BackgroundExecutor.enqueue(new BackgroundExecutor.Task("postErrorAsync", 0, "") {

            @Override
            public void doWork() {
                logError(t, message);
            }
        });
    }

    public void reportErrorResponse(final BaseResponse response, final ApiRequest request) {
        // Nothing is queued unless both the response and the request are present, which
        // sendErrorLog checks again before it posts.
        if (response == null || request == null) return;

        BackgroundExecutor.enqueue(new BackgroundExecutor.Task("postErrorAsync", 0, "") {

            @Override
            public void doWork() {
                sendErrorLog(response, request);
            }
        });
    }

    boolean downloadFile(URL url, File folder, String fileName) {
        SdkLogger.debug("Starting file downloading...");
        boolean downloadingFinished = false;
        try {
            // If the folder is missing it is created. A failed mkdirs is accepted when the folder
            // exists by the time of the recheck, and the method returns false only when the folder
            // is still absent.
            if (!folder.exists()) {
                SdkLogger.debug("check folder");
                boolean isDirectoryCreated = folder.mkdirs();
                if (!isDirectoryCreated) {
                    SdkLogger.debug("Can't create cache directory. " + "File: " + folder + "\nexists: " + folder.exists());
                    if (!folder.exists()) {
                        return false;
                    }
                }
            }

            HttpClient restClient = getHttpClient();
            HttpURLConnection connection = restClient.openConnection(url);

            File outputFile = new File(folder, fileName);
            long downloadedLength = 0L;

            // An existing file is compared by length with the server's Content-Length to decide
            // whether to resume the download or to keep the file and return true.
            if (outputFile.exists()) {
                downloadedLength = outputFile.length();
                long contentLength = connection.getContentLength();
                SdkLogger.debug("Downloaded: " + downloadedLength + "    Size: " + contentLength);
                // Example: 3000 bytes on disk and a Content-Length of 10000 lead to a new request
                // with the header Range: bytes=3000-. A Content-Length of -1, meaning unknown, is
                // never larger, so any existing file counts as complete.
                if (downloadedLength < contentLength) {
                    // Resume a partial download
                    PersonalyNetworkBridge.httpUrlConnectionDisconnect(connection);
                    // A new connection is needed because getContentLength has already connected
                    // the first one, and HttpURLConnection rejects request properties once
                    // connected.
                    connection = restClient.openConnection(url);
                    try {
                        connection.setRequestProperty("Range", "bytes=" + outputFile.length() + "-");
                        SdkLogger.debug("Resuming from :" + outputFile.length());
                    } catch (Throwable e) {
                        // If the Range header can't be set, the partial file is deleted and the
                        // download goes on without it.
                        outputFile.delete();
                    }
                } else {
                    SdkLogger.debug("Wiping file");
                    PersonalyNetworkBridge.httpUrlConnectionDisconnect(connection);
                    return true;
                }
            }

            int responseCode = PersonalyNetworkBridge.httpUrlConnectionGetResponseCode(connection);
            // Only 200 and 206 (partial content) go on; any other code becomes an error response,
            // reported with the file URL as its base URL.
            if (! (responseCode == HttpURLConnection.HTTP_OK || responseCode == 206)) {
                SdkLogger.debug("Server returned HTTP " + responseCode + " "  + connection.getResponseMessage());

                BaseResponse errorResponse = new BaseResponse("error", connection.getResponseMessage(), responseCode);
                ApiRequest request = new ApiRequest();
                request.setBaseUrl(url.toString());

                processResponse(errorResponse, request);
                PersonalyNetworkBridge.httpUrlConnectionDisconnect(connection);
                return false;
            }

            SdkLogger.debug("Total Length" + (float) (connection.getContentLength() + downloadedLength));

            // Reading the response code has already connected, so HttpURLConnection ignores this
            // call.
            connection.connect();

            InputStream inputStream = PersonalyNetworkBridge.urlConnectionGetInputStream(connection);
            FileOutputStream outputStream = null;
            boolean interrupted = false;
            try {
            // Only a 206 opens the file in append mode, so the ranged bytes follow the ones
            // already on disk.
            if (responseCode != 206) {
                outputStream = PersonalyFilesBridge.fileOutputStreamCtor(outputFile);
            } else {
                outputStream = new FileOutputStream(outputFile, true);
            }
            byte[] data = new byte[8192];
            int count;

            // read returns -1 at the end of the stream. An interrupt of the worker thread stops
            // the copy, and Thread.interrupted clears the flag as it checks it.
            while ((count = inputStream.read(data)) >= 0L) {
                if (Thread.interrupted()) {
                    SdkLogger.warn("Caching interrupted.");
                    interrupted = true;
                    break;
                } else {
                    outputStream.write(data, 0, count);
                }
            }

            } finally {
                // The nested finally blocks close the input stream, then the output stream, then
                // disconnect, and each step runs even if the one before it throws.
                try {
                    inputStream.close();
                } finally {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } finally {
                        PersonalyNetworkBridge.httpUrlConnectionDisconnect(connection);
                    }
                }
            }

            SdkLogger.debug("Downloading finished: " + outputFile.getPath());
            // An interrupted copy returns false and leaves a shorter file, which a later call will
            // try to resume with a Range request.
            downloadingFinished = !interrupted;
        } catch (Throwable t) {
            reportError(t, "Caching file is failed");
        }

        return downloadingFinished;
    }

    @Nullable
    BaseResponse postImpressionFinished(String impressionID) {
        if (TextUtils.isEmpty(impressionID)) {
            return null;
        }

        BaseResponse result = null;
        try {
            ApiRequest request = new ApiRequest("POST", "/impressions/%s/finished", impressionID);
            request.setBaseUrl(config.getUrl());
            request.buildHeaders(sessionToken);
            request.setTag("IMPRESSIONS_FINISHED");

            HttpClient restClient = getHttpClient();
            HttpClient.RestResponse response = restClient.execute(request);

            result = BaseResponse.parse(response);
            processResponse(result, request);
        } catch (Throwable t) {
            reportError(t, "Post of impression finished failed");
        }

        return result;
    }

    Initialization initSession() {
        Initialization initialization = null;
        try {
            ApiRequest request = new ApiRequest("POST", "/init");
            request.setBaseUrl(config.getUrl());
            // Default headers are used because this request carries no session token; the body is
            // the device-info JSON.
            request.buildDefaultHeaders();
            String json = Initialization.buildDeviceInfoJson();
            request.setJsonBody(json);
            request.setTag("INIT");

            HttpClient restClient = getHttpClient();
            HttpClient.RestResponse response = restClient.execute(request);

            initialization = Initialization.fromResponse(response);
            if (initialization != null) {
                // The token is stored whenever parsing produced an object, before processResponse
                // checks that object for an error.
                sessionToken = initialization.token;
            }

            processResponse(initialization, request);
        } catch (Throwable t) {
            // Unlike the other requests, a failure here is only logged locally and is not sent to
            // /logError.
            SdkLogger.logException("RestClient", t);
        }

        return initialization;
    }

    boolean canView(String campaignId) {
        if (TextUtils.isEmpty(campaignId)) {
            return false;
        }

        boolean result = false;
        try {
            ApiRequest request = new ApiRequest("GET", "/canView/%s", campaignId);
            request.setBaseUrl(config.getUrl());
            request.buildHeaders(sessionToken);
            request.setTag("CAN_VIEW");

            HttpClient restClient = getHttpClient();
            HttpClient.RestResponse response = restClient.execute(request);

            // Boolean.valueOf gives true only for a body equal to "true", ignoring case; any other
            // body, null included, gives false. This check does not go through processResponse.
            result = Boolean.valueOf(response.getBody());
        } catch (Throwable t) {
            reportError(t, "Check CanView of campaign failed");
        }

        return result;
    }

    @Nullable
    OfferResponse getPopupOffers(String placementId) {
        if (TextUtils.isEmpty(placementId)) return null;

        OfferResponse result = null;
        try {
            ApiRequest request = new ApiRequest("GET", "/offers/%s", placementId);
            request.setBaseUrl(config.getUrl());
            request.buildHeaders(sessionToken);
            request.setTag("POPUP_OFFERS");

            HttpClient restClient = getHttpClient();
            HttpClient.RestResponse response = restClient.execute(request);

            result = OfferResponse.fromResponse(response);
            processResponse(result, request);
        } catch (Throwable t) {
            reportError(t, "Download Popup Offers failed");
        }

        return result;
    }

    boolean canReward(String campaignId) {
        if (TextUtils.isEmpty(campaignId)) {
            return false;
        }

        boolean result = false;
        try {
            ApiRequest request = new ApiRequest("GET", "/canReward/%s", campaignId);
            request.setBaseUrl(config.getUrl());
            request.buildHeaders(sessionToken);
            request.setTag("CAN_REWARD");

            HttpClient restClient = getHttpClient();
            HttpClient.RestResponse response = restClient.execute(request);

            // Same parsing as canView: only a body equal to "true", ignoring case, grants the
            // reward.
            result = Boolean.valueOf(response.getBody());
        } catch (Throwable t) {
            reportError(t, "Check CanReward of campaign failed");
        }

        return result;
    }

    @Nullable
    AdMarkup getAppWall(String placementId) {

        if (TextUtils.isEmpty(placementId)) return null;

        AdMarkup markup = null;
        try {
            ApiRequest request = new ApiRequest("GET", "/appWall/");
            request.setBaseUrl(config.getUrl());
            request.buildHeaders(sessionToken);
            request.setTag("APP_WALL");
            // The placement id goes in the query parameters, not in the path.
            request.setUrlParams(AdMarkup.buildPlacementParams(placementId));

            HttpClient restClient = getHttpClient();
            HttpClient.RestResponse response = restClient.execute(request);

            markup = AdMarkup.parseMarkup(response);
            processResponse(markup, request);
        } catch (Throwable t) {
            reportError(t, "Download App Wall failed");
        }

        return markup;
    }

    @Nullable
    public String getEndCardHtml(String url) {

        if (TextUtils.isEmpty(url)) return null;

        String result = null;
        try {
            ApiRequest request = new ApiRequest();
            // The whole address comes from url, with the base URL left empty.
            request.setBaseUrl("");
            request.setUrl(url);
            request.buildHeaders(sessionToken);
            request.setTag("END_CARD");

            HttpClient restClient = getHttpClient();
            HttpClient.RestResponse response = restClient.execute(request);

            // The raw body is returned even when the response is not successful; only a successful
            // response is parsed and checked for an error payload.
            result = response.getBody();

            if (HttpClient.RestResponse.isSuccessful(response)) {
                BaseResponse baseResponse = BaseResponse.fromResult(response);
                processResponse(baseResponse, request);
            }
        } catch (Throwable t) {
            reportError(t, "HTML downloading is failed");
        }

        return result;
    }
}
