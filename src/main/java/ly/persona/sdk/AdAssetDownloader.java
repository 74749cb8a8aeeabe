/*
 * Downloads and caches ad creatives on disk so they can be shown from local files: popup offer
 * pages, video ads with an end card, native ad images and video, and playable HTML ads with their
 * assets or a zip. The video, native and playable methods each make a per-ad directory and run
 * downloads on a three-thread pool. Each task adds its outcome to a shared set that starts holding
 * true, so the result is true only when no task added false. Single files go through
 * ResourceDownloader, which maps a remote URL to a path under the ad directory, refuses paths that
 * leave it, and passes the transfer to downloadFile and the session loader. HTML templates get
 * their placeholders or asset URLs swapped for local file URLs and are written as index.html.
 */
package ly.persona.sdk;

import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class AdAssetDownloader {

    /**
     * Asks the session loader for the rewarded popup template at the configured endpoint with
     * /rewardedPopup appended.
     */
    static String getPopupUrl() {
        return SessionManager.getInstance().loader.getEndCardHtml(SdkConfig.ENDPOINT.getUrl() + "/rewardedPopup");
    }

    /**
     * Returns false without any network call when url or fileName is empty; a malformed URL or any
     * throw inside the loader is reported and also gives false, so failures surface only as a
     * boolean.
     */
    static boolean downloadFile(String url, File dir, String fileName) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName)) {
            return false;
        }

        try {
            URL fileUrl = new URL(url);
            SdkLogger.logDebugTagged("DownloadManager", "Downloading file " + url);
            return SessionManager.getInstance().loader.downloadFile(fileUrl, dir, fileName);
        } catch (Throwable t) {
            SessionManager.getInstance().loader.reportError(t, "File downloading failed");
        }
        return false;
    }

    static boolean downloadPopupOffers(String template, OfferResponse offerResponse) {
        if (!OfferResponse.hasOffer(offerResponse)) {
            return false;
        }
        if (TextUtils.isEmpty(template)) {
            return false;
        }

        boolean allFilesDownloaded = false;
        try {

            OfferResponse.Offer offer = offerResponse.offer;

            // Each offer gets its own directory under the popup cache, named by the offer id.
            File dir = new File(CacheFiles.popupOffersDir(), offer.getId());
            if (!dir.exists()) {
                dir.mkdirs();
            }

            for (OfferResponse.KeyValue item : offer.entries) {
                // Pattern.quote makes the braces and any regex characters in the key literal, and
                // quoteReplacement keeps $ or \ in the value from being read as group references;
                // for key title and value Win $5, every {{title}} becomes Win $5.
                String key = Pattern.quote("{{" + item.key + "}}");
                template = template.replaceAll(key, Matcher.quoteReplacement(item.value));
            }

            // The token is read back from the written index.html only when the write succeeded;
            // otherwise the offer keeps its previous token and false is returned.
            allFilesDownloaded = CacheFiles.overwriteInDir(template, dir, "index.html");
            if (allFilesDownloaded) {
                offer.setToken(CacheFiles.readIndexHtml(dir));
            }


        } catch (Throwable t) {
            SessionManager.getInstance().loader.reportError(t, "Downloading Popup Offers failed");
        }

        return allFilesDownloaded;
    }

    /**
     * A non-empty zippedUrl selects the single-zip path; otherwise each listed asset is fetched. A
     * null campaign takes the second path, where the throw from dereferencing it is caught and
     * reported inside that method, giving false.
     */
    static boolean downloadPlayableAd(CampaignResponse.Campaign campaign) {
        boolean allFilesDownloaded;
        if (campaign != null && !TextUtils.isEmpty(campaign.zippedUrl)) {
            allFilesDownloaded = downloadPlayableFile(campaign);
        } else {
            allFilesDownloaded = downloadPlayableFiles(campaign);
        }

        return allFilesDownloaded;
    }

    static boolean downloadVideoAd(final CampaignResponse.Campaign campaign) {
        if (campaign == null) {
            return false;
        }


        boolean allFilesDownloaded = false;

        try {
            // The directory is named by the campaign's hash file name, while the video file inside
            // it is named by getHash.
            final File dir = new File(CacheFiles.videosDir(), campaign.getHashFileName());
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Downloads only happen when there is at least one end card; with none the method
            // returns false without fetching the video.
            if (CollectionUtils.isNotEmpty(campaign.endCards)) {
                // The set can only ever hold true and false, so it ends at size 1 exactly when no
                // task added false; a task that adds nothing counts as success. Copy-on-write lets
                // both pool threads add without locking.
                final Set<Boolean> results = new CopyOnWriteArraySet<>();
                results.add(true);

                ExecutorService pool = Executors.newFixedThreadPool(3);
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean isDownloaded;
                        try {
                            //download video
                            isDownloaded = downloadFile(campaign.videoUrl, dir, campaign.getHash());
                        } catch (Throwable t) {
                            SessionManager.getInstance().loader.reportError(t, "Download video is failed");
                            isDownloaded = false;
                        }

                        results.add(isDownloaded);
                    }
                });

                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only the first end card is used; with none the task returns without
                            // adding a result, so the video outcome alone decides.
                            CampaignResponse.EndCard endCard = CollectionUtils.firstOrNull(campaign.endCards);
                            if (endCard == null) {
                                return;
                            }

                            //download endCard
                            String endCardTemplate = SessionManager.getInstance().loader.getEndCardHtml(endCard.url);

                            // With no assets or an empty template the task adds nothing, so the
                            // video result alone decides success.
                            if (CollectionUtils.isNotEmpty(endCard.assets) && !TextUtils.isEmpty(endCardTemplate)) {

                                // customImage is fetched first; when that succeeds every
                                // {{customImage}} in the template points at the local copy.
                                ResourceDownloader resourceDownloader = new ResourceDownloader(campaign.customImage, dir);
                                boolean isDownloaded = resourceDownloader.download();
                                if (isDownloaded) {
                                    endCardTemplate = endCardTemplate.replaceAll(Pattern.quote("{{customImage}}"), resourceDownloader.localUrl());
                                }

                                // Each asset's remote URL text in the template is replaced with
                                // its file URL. After the loop isDownloaded holds only the last
                                // asset's result, so that result alone decides whether index.html
                                // is written and what is recorded.
                                for (String urlStr : endCard.assets) {
                                    //create resource downloader
                                    ResourceDownloader downloader = new ResourceDownloader(urlStr, dir);
                                    isDownloaded = downloader.download();
                                    if (isDownloaded) {
                                        endCardTemplate = endCardTemplate.replaceAll(Pattern.quote(urlStr), downloader.localUrl());
                                    }
                                }

                                if (isDownloaded) {
                                    isDownloaded = CacheFiles.overwriteInDir(endCardTemplate, dir, "index.html");
                                }
                                results.add(isDownloaded);
                            }
                        } catch (Throwable t) {
                            results.add(false);
                            SessionManager.getInstance().loader.reportError(t, "Download end cards is failed");
                        }


                    }
                });

                // shutdown stops new tasks and awaitTermination with Long.MAX_VALUE nanoseconds
                // blocks this caller until both tasks finish, so results is complete before it is
                // read.
                pool.shutdown();
                pool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);

                // Example: video true and end card true leave {true}, size 1, giving true; a
                // failed video adds false, giving {true, false}, size 2, so the result is false.
                if (results.size() == 1) {
                    allFilesDownloaded = true;
                }
            }

        } catch (Throwable t) {
            SessionManager.getInstance().loader.reportError(t, "Download video is failed");
        }

        return allFilesDownloaded;
    }

    static boolean downloadNativeAd(final AdResponse.Ad ad) {
        if (AdResponse.isInvalid(ad)) {
            return false;
        }
        boolean allFilesDownloaded = false;

        try {
            // Native assets go under a directory named by the ad's app ad id.
            final File nativeDir = new File(CacheFiles.nativeDir(), ad.getAppAdId());
            if (!nativeDir.exists()) {
                nativeDir.mkdirs();
            }

            final Set<Boolean> results = new CopyOnWriteArraySet<>();
            results.add(true);

            //download icon, image, video
            ExecutorService pool = Executors.newFixedThreadPool(3);
            // The icon task is always queued; a null appInfo throws inside the task and is
            // recorded as false.
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    boolean isDownloaded;
                    try {
                        //create resource downloader
                        ResourceDownloader downloader = new ResourceDownloader(ad.appInfo.appIcon, nativeDir);
                        isDownloaded = downloader.download();
                        if (isDownloaded) {
                            // On success the ad's field is filled with the local file URL; on
                            // failure it keeps its previous value.
                            ad.appInfo.appIconFilePath = downloader.localUrl();
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        isDownloaded = false;
                        SessionManager.getInstance().loader.reportError(t, "Downloading of native icon is failed");
                    }
                    results.add(isDownloaded);
                }
            });

            // The image, privacy image and video tasks are queued only when their URL is present,
            // so a missing optional asset never counts as a failure.
            if (ad.imageAsset != null && !TextUtils.isEmpty(ad.imageAsset.url)) {
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean isDownloaded;
                        try {
                            //create resource downloader
                            ResourceDownloader downloader = new ResourceDownloader(ad.imageAsset.url, nativeDir);
                            isDownloaded = downloader.download();
                            if (isDownloaded) {
                                ad.imageAsset.filePath = downloader.localUrl();
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                            isDownloaded = false;
                            SessionManager.getInstance().loader.reportError(t, "Downloading of native image is failed");
                        }
                        results.add(isDownloaded);
                    }
                });
            }

            if (ad.privacyPolicy != null &&
                    !TextUtils.isEmpty(ad.privacyPolicy.imageUrl)) {
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean isDownloaded;
                        try {
                            //create resource downloader
                            ResourceDownloader downloader =
                                    new ResourceDownloader(ad.privacyPolicy.imageUrl, nativeDir);
                            isDownloaded = downloader.download();
                            if (isDownloaded) {
                                ad.privacyPolicy.filePath = downloader.localUrl();
                            }
                        } catch (Throwable t) {
                            isDownloaded = false;
                            SessionManager.getInstance().loader.reportError(t, "Downloading of privacy policy image is failed");
                        }
                        results.add(isDownloaded);
                    }
                });

            }


            if (ad.videoAsset != null && !TextUtils.isEmpty(ad.videoAsset.url)) {
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean isDownloaded;
                        try {
                            //create resource downloader
                            ResourceDownloader downloader = new ResourceDownloader(ad.videoAsset.url, nativeDir);
                            isDownloaded = downloader.download();
                            if (isDownloaded) {
                                ad.videoAsset.filePath = downloader.localUrl();
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                            isDownloaded = false;
                            SessionManager.getInstance().loader.reportError(t, "Downloading of native video is failed");
                        }
                        results.add(isDownloaded);
                    }
                });
            }

            pool.shutdown();
            // Blocks until every queued task has finished, so all file paths on the ad are set
            // before the result is judged.
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);

            if (results.size() == 1) {
                allFilesDownloaded = true;
            }

            // The ad is enabled only when every queued download succeeded, and updateCreativeType
            // runs after the file paths are filled in. If anything earlier throws, enabled is left
            // unchanged.
            ad.enabled = allFilesDownloaded;
            ad.updateCreativeType();

            SdkLogger.logDebugTagged("DownloadManager", "allFilesDownloaded: " + allFilesDownloaded);
        } catch (Throwable t) {
            SessionManager.getInstance().loader.reportError(t, "Downloading of native ad data is failed");
        }

        return allFilesDownloaded;
    }

    //Playable ZIP file url
    private static boolean downloadPlayableFile(final CampaignResponse.Campaign campaign) {
        boolean allFilesDownloaded = false;
        try {
            final String html = campaign.tag;
            if (TextUtils.isEmpty(html)) {
                return false;
            }

            final File dir = new File(CacheFiles.webCacheDir(), campaign.getHashFileName());
            if (!dir.exists()) {
                dir.mkdirs();
            }

            if (!TextUtils.isEmpty(campaign.zippedUrl)) {
                final Set<Boolean> results = new CopyOnWriteArraySet<>();
                results.add(true);

                ExecutorService pool = Executors.newFixedThreadPool(3);
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //create resource downloader
                            ResourceDownloader downloader = new ResourceDownloader(campaign.zippedUrl, dir);
                            // downloadAndExtract reports true once the zip is saved, even if
                            // extraction is skipped or fails.
                            boolean isDownloaded = downloader.downloadAndExtract();
                            results.add(isDownloaded);
                        } catch (Throwable t) {
                            results.add(false);
                            SessionManager.getInstance().loader.reportError(t, "Download playable file is failed");
                        }
                    }
                });

                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The wrapping uses the tag captured before the tasks started, and
                        // campaign.tag is replaced with the same wrapped markup that goes to
                        // index.html.
                        String newHtml = "<html><body>" + html + "</body></html>";
                        campaign.tag = newHtml;

                        boolean isDownloaded = CacheFiles.overwriteInDir(newHtml, dir, "index.html");
                        results.add(isDownloaded);
                    }
                });

                pool.shutdown();
                pool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);

                if (results.size() == 1) {
                    allFilesDownloaded = true;
                }
            }


        } catch (Throwable t) {
            SessionManager.getInstance().loader.reportError(t, "Download playable files are failed");
        }
        return allFilesDownloaded;
    }

    /**
     * Fetches every URL in playableAssetsUrls, mirroring each one's path under the campaign
     * directory, and writes the wrapped tag as index.html. With no listed assets nothing is
     * downloaded or written and false is returned.
     */
    private static boolean downloadPlayableFiles(final CampaignResponse.Campaign campaign) {
        boolean allFilesDownloaded = false;
        try {
            final String html = campaign.tag;
            if (TextUtils.isEmpty(html)) {
                return false;
            }

            final File dir = new File(CacheFiles.webCacheDir(), campaign.getHashFileName());
            if (!dir.exists()) {
                dir.mkdirs();
            }

            final List<String> urlSet = campaign.playableAssetsUrls;
            if (CollectionUtils.isNotEmpty(urlSet)) {
                final Set<Boolean> results = new CopyOnWriteArraySet<>();
                results.add(true);

                ExecutorService pool = Executors.newFixedThreadPool(3);
                // One task per asset URL; with three threads at most three transfers run at once
                // and the rest wait in the queue.
                for (final String urlStr : urlSet) {
                    pool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //create resource downloader
                                ResourceDownloader downloader = new ResourceDownloader(urlStr, dir);
                                boolean isDownloaded = downloader.downloadFrom(campaign.baseUrl);
                                results.add(isDownloaded);
                            } catch (Throwable t) {
                                results.add(false);
                                SessionManager.getInstance().loader.reportError(t, "Download playable file is failed");
                            }
                        }
                    });
                }

                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        String newHtml = "<html><body>" + html + "</body></html>";
                        campaign.tag = newHtml;

                        boolean isDownloaded = CacheFiles.overwriteInDir(newHtml, dir, "index.html");
                        results.add(isDownloaded);
                    }
                });

                pool.shutdown();
                pool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);

                if (results.size() == 1) {
                    allFilesDownloaded = true;
                }

            }
        } catch (Throwable t) {
            SessionManager.getInstance().loader.reportError(t, "Download playable files are failed");
        }
        return allFilesDownloaded;
    }

    //image, video, h5, zip file
    private static final class ResourceDownloader {
        //param
        String url;
        File directory;

        //result
        String fileName;
        /**
         * relativePath is set only by download(), and localUrl appends it to directory.
         */
        String relativePath;
        /**
         * Stays false until a download is attempted; download() returns it unchanged for
         * non-network URLs.
         */
        boolean succeeded;

        ResourceDownloader(String urlStr,
                           File directory) {
            this.url = urlStr;
            this.directory = directory;
        }

        /**
         * Download file defined by {@link #url} to {@link #directory}.
         * Use file name for storing locally taken from url.
         * If failed saves download flag is set to <code>false</code>.
         */
        boolean download() throws Throwable {
            // Only http or https URLs are attempted; anything else returns the current succeeded
            // flag, which is false on a fresh instance.
            if (URLUtil.isNetworkUrl(url)) {
                URL url = new URL(this.url);
                fileName = CacheFiles.getLastPathSegment(this.url);
                String query = url.getQuery();

                String baseUrl = url.getProtocol() + "://" + url.getHost();
                // The path between host and file name becomes a subdirectory: if the URL's path is
                // /a/b/img.png and its last segment is img.png, shortUrl is /a/b/ and the file is
                // saved as directory/a/b/img.png.
                String shortUrl = this.url.replace(fileName, "").replace(baseUrl, "");

                File customDir = new File(directory, shortUrl);

                // A query string attached to the segment is stripped so it does not end up in the
                // stored file name.
                if (!TextUtils.isEmpty(query)) {
                    fileName = fileName.replace("?" + query, "");
                }

                // Canonical paths resolve any .. segments taken from the URL, so a file that would
                // land outside directory is refused with false before any network call.
                if (!isInside(directory, new File(customDir, fileName))) {
                    return false;
                }

                succeeded = downloadFile(this.url, customDir, fileName);
                relativePath = shortUrl + fileName;
            }

            return succeeded;
        }

        /**
         * Download file defined by {@link #url} to {@link #directory}.
         * Use file name for storing locally taken from url.
         * If failed saves download flag is set to <code>false</code>.
         */
        boolean downloadFrom(String baseUrl) throws Throwable {
            // The URL is percent-decoded and stored back into url before parsing, so encoded
            // characters become real path characters on disk.
            url = URLDecoder.decode(this.url, "UTF-8");
            URL url = new URL(this.url);
            String fileName = CacheFiles.getLastPathSegment(this.url);
            String query = url.getQuery();

            String domain = url.getProtocol() + "://" + url.getHost();
            // When baseUrl is missing or not part of this URL, the scheme and host are used as the
            // prefix to strip.
            if (TextUtils.isEmpty(baseUrl) || !this.url.contains(baseUrl)) {
                baseUrl = domain;
            }

            // For a baseUrl B and an asset at B/img/a.png with last segment a.png, shortUrl is
            // /img/ and the file goes to directory/img/a.png.
            String shortUrl = this.url.replace(fileName, "").replace(baseUrl, "");
            File customDir = new File(directory, shortUrl);

            if (!TextUtils.isEmpty(query)) {
                fileName = fileName.replace("?" + query, "");
            }

            if (!isInside(directory, new File(customDir, fileName))) {
                return false;
            }

            succeeded = downloadFile(this.url, customDir, fileName);
            return succeeded;
        }

        /**
         * Download zip file defined by {@link #url} to {@link #directory} and extract it there.
         * Use file name for storing locally taken from url.
         * If failed saves download flag is set to <code>false</code>.
         */
        boolean downloadAndExtract() throws Throwable {
            url = URLDecoder.decode(this.url, "UTF-8");
            URL url = new URL(this.url);
            String fileName = CacheFiles.getLastPathSegment(this.url);
            String query = url.getQuery();
            if (!TextUtils.isEmpty(query)) {
                fileName = fileName.replace("?" + query, "");
            }

            // The zip itself is saved directly in directory, not in a mirrored subpath.
            if (!isInside(directory, new File(directory, fileName))) {
                return false;
            }

            succeeded = downloadFile(this.url, directory, fileName);
            if (succeeded) {
                try {
                    //Extracts zip file
                    File zip = new File(directory, fileName);
                    // Extraction runs only when every entry name resolves inside directory;
                    // otherwise the zip stays packed and the method still returns true because the
                    // download succeeded. Errors while unzipping are printed and not rethrown.
                    if (entriesStayInside(zip, directory)) {
                        ZipUtils.unzip(zip.getAbsolutePath(), directory.getAbsolutePath());
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            return succeeded;
        }

        /**
         * @return custom url to downloaded file like {@code file:///path/to/img.png}
         */
        String localUrl() {
            return "file://" + directory + relativePath;
        }

        /**
         * Appending the separator keeps out a sibling that shares the prefix: with base /cache/ad,
         * /cache/ad2/f fails while /cache/ad/f passes.
         */
        private static boolean isInside(File dir, File file) throws IOException {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        }

        /**
         * Every entry name is checked before anything is written; the first escaping entry returns
         * false, and the finally block closes the zip on every path.
         */
        private static boolean entriesStayInside(File zip, File dir) throws IOException {
            ZipFile zipFile = new ZipFile(zip);
            try {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    if (!isInside(dir, new File(dir, entries.nextElement().getName()))) {
                        return false;
                    }
                }
            } finally {
                zipFile.close();
            }
            return true;
        }
    }
}
