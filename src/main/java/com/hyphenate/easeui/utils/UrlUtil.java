package com.hyphenate.easeui.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.hutool.core.map.MapUtil;
import cn.hutool.http.HttpRequest;

import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.modules.interfaces.IParseURl;
import com.hyphenate.easeui.vo.UrlParseVO;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class UrlUtil {
    public static String redirectUrl(String shortUrl) {
        return HttpRequest.get(shortUrl).addHeaders(headers()).execute().header("Location");
    }

    public static final String TikTok_API = "https://api.tiktokv.com/aweme/v1/aweme/detail/?aweme_id=";

    public static final String DouYin_API = "https://www.iesdouyin.com/web/api/v2/aweme/iteminfo/?item_ids=";

    /** A platform API address on the host that the "video_link_domain" setting of common_config names, when one is stored. */
    private static String onApiHost(String url) {
        String domain = EaseIM.getInstance().getContext().getSharedPreferences("common_config", Context.MODE_PRIVATE)
                .getString("video_link_domain", null);
        return domain == null ? url : domain + url.substring(url.indexOf('/', "https://".length()));
    }

    public static String createRandomStr(String seed, int len) {
        Random rn = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(seed.charAt(rn.nextInt(seed.length())));
        }
        return sb.toString();
    }

    public static UrlParseVO startTikParseUrl(String url) {
        String itemId = "";
        if (url.contains("/video/")) {
            itemId = parseItemIdFromUrl(url);
        }
        if (TextUtils.isEmpty(itemId)) {
            itemId = parseItemIdFromUrl(redirectUrl(url));
        }
        String buri = "https://api-h2.tiktokv.com/aweme/v1/feed/?&" +
                "version_name=26.1.3&version_code=2613&build_number=26.1.3&manifest_version_code=2613&update_version_code=2613&" +
                "device_brand=" + Build.BRAND + "&device_type=" + Build.MODEL + "&device_platform=android&resolution=1080*1920&dpi=420&os_version=10&os_api=29&" +
                "carrier_region=US&sys_region=US%C2%AEion=US&app_name=trill&app_language=en&language=en&timezone_name=America/New_York&timezone_offset=-14400&channel=googleplay&ac=wifi&mcc_mnc=310260&" +
                "is_my_cn=0&aid=1180&ssmix=a&as=a1qwert123&cp=cbfhckdckkde1&" +
                "aweme_id=" + itemId;
        String openUdid = UrlUtil.createRandomStr("0123456789abcdef", 16);
        String uuid = UrlUtil.createRandomStr("01234567890123456", 16);
        long currentTimeMillis = System.currentTimeMillis();
        long ts = currentTimeMillis / 100;
        buri += "&openudid=" + openUdid + "&uuid=" + uuid + "&_rticket=" + currentTimeMillis + "&ts=" + ts;
        String result = HttpRequest.get(onApiHost(buri)).addHeaders(tiktokHeaders()).execute().body();
        Log.d("tt", "result: " + result);
        String playAddr = JsonUtil.getJsonValue(result, "aweme_list[0].video.play_addr.url_list[0]");
        String downAddr = JsonUtil.getJsonValue(result, "aweme_list[0].video.download_addr.url_list[0]");
        String cover = JsonUtil.getJsonValue(result, "aweme_list[0].video.cover.url_list[0]");
        String desc = JsonUtil.getJsonValue(result, "aweme_list[0].desc");
        String nickName = JsonUtil.getJsonValue(result, "aweme_list[0].author.nickname");
        String coverWidthStr = JsonUtil.getJsonValue(result, "aweme_list[0].video.play_addr.width");
        String coverHeightStr = JsonUtil.getJsonValue(result, "aweme_list[0].video.play_addr.height");

        UrlParseVO urlParseVO = new UrlParseVO();
        urlParseVO.setUrlFrom("TikTok");
        urlParseVO.setNickName(nickName);
        urlParseVO.setParseTime(System.currentTimeMillis());
        urlParseVO.setDesc(desc);
        urlParseVO.setCover(cover);
        urlParseVO.setCoverHeight(Integer.parseInt(coverHeightStr));
        urlParseVO.setCoverWidth(Integer.parseInt(coverWidthStr));
        urlParseVO.setPlayAddr(playAddr);
        urlParseVO.setDownAddr(downAddr);
        return urlParseVO;
    }

    public static UrlParseVO startParseDoyYinUrl(String url) {
        String itemId = "";
        if (url.contains("/video/")) {
            itemId = parseItemIdFromUrl(url);
        }
        if (TextUtils.isEmpty(itemId)) {
            itemId = parseItemIdFromUrl(redirectUrl(url));
        }
        Log.d("tt", " itemId: " + itemId);
        String apiUrl = DouYin_API + itemId;
        String result = HttpRequest.get(onApiHost(apiUrl)).addHeaders(headers()).execute().body();
        Log.d("tt", " result: " + result);
        UrlParseVO urlParseVO = new UrlParseVO();
        urlParseVO.setUrlFrom("DouYin");
        String tempPlayAddr = JsonUtil.getJsonValue(result, "item_list[0].video.play_addr.url_list[0]").replace("playwm", "play");
        urlParseVO.setParseTime(System.currentTimeMillis());
        urlParseVO.setDesc(JsonUtil.getJsonValue(result, "item_list[0].desc"));
        urlParseVO.setNickName(JsonUtil.getJsonValue(result, "item_list[0].author.nickname"));
        urlParseVO.setPlayAddr(UrlUtil.redirectUrl(tempPlayAddr));
        urlParseVO.setDownAddr(JsonUtil.getJsonValue(result, "item_list[0].video.play_addr.url_list[0]"));
        urlParseVO.setCoverWidth(Integer.valueOf(JsonUtil.getJsonValue(result, "item_list[0].video.width")));
        urlParseVO.setCoverHeight(Integer.valueOf(JsonUtil.getJsonValue(result, "item_list[0].video.height")));
        urlParseVO.setCover(JsonUtil.getJsonValue(result, "item_list[0].video.cover.url_list[0]"));
        return urlParseVO;
    }

    /**
     * Reads the video and cover addresses from the share page; the cover image is
     * only opened to read its size. Returns null if the page lacks either element.
     */
    public static UrlParseVO startParseVsKitUrl(String url) {
        UrlParseVO urlParseVO = new UrlParseVO();
        String realUrl = redirectUrl(url);
        Document document = null;
        try {
            document = Jsoup.connect(realUrl).timeout(15000).get();
            Element dowNElement = document.getElementById("videoUrl");
            Element coverElement = document.getElementById("pictureUrl");
            if (dowNElement != null && coverElement != null) {
                String downUrl = dowNElement.attr("data-url");
                Log.d("vm", "downUrl : " + downUrl);
                String playNameLast = downUrl.split("_")[0];
                String[] strs = downUrl.split("\\.");
                String playUrl = playNameLast + "." + strs[strs.length - 1];
                Log.d("vm", "playUrl : " + playUrl);
                String imageUrl = coverElement.attr("data-url");
                Log.d("vm", "imageUrl : " + imageUrl);
                URL picUrl = new URL(imageUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) picUrl.openConnection();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                InputStream in = null;
                try {
                    in = urlConnection.getInputStream();
                    BitmapFactory.decodeStream(in, null, options);
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } finally {
                        urlConnection.disconnect();
                    }
                }
                Log.d("vm", "outWidth : " + options.outWidth);
                Log.d("vm", "outHeight : " + options.outHeight);
                urlParseVO.setDesc("");
                urlParseVO.setParseTime(System.currentTimeMillis());
                urlParseVO.setCover(imageUrl);
                urlParseVO.setCoverWidth(options.outWidth);
                urlParseVO.setCoverHeight(options.outHeight);
                urlParseVO.setDownAddr(downUrl);
                urlParseVO.setPlayAddr(playUrl);
                return urlParseVO;
            } else {
                return null;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final String UA = "Mozilla/5.0 (Linux; U; Android 2.3.7; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

    public static HashMap<String, String> tiktokHeaders() {
        HashMap<String, String> headers = MapUtil.newHashMap();
        String ua = "com.ss.android.ugc.trill/2613 (Linux; U; Android 10; en_US; Pixel 4; Build/QQ3A.200805.001; Cronet/58.0.2991.0)";
        headers.put("user-agent", ua);
        return headers;
    }

    public static HashMap<String, String> headers() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("User-Agent", UA);
        return headers;
    }


    public static boolean isVideoUrl(String url) {
        return isTikTokUrl(url) || isDouYinUrl(url) || isVsKitUrl(url);
    }

    public static boolean isTikTokUrl(String url) {
        String temp = extractUrl(url);
        return temp.startsWith("http") && temp.contains("tiktok.com");
    }

    public static boolean isDouYinUrl(String url) {
        String temp = extractUrl(url);
        return temp.startsWith("http") && temp.contains("douyin.com");
    }

    public static boolean isVsKitUrl(String url) {
        String temp = extractUrl(url);
        return temp.startsWith("http") && temp.contains("vskit.");
    }

    public static void parse(String url, final IParseURl iParseURl) {

        String realUrl = extractUrl(url);

        if (isVideoUrl(realUrl)) {
            // Parsing runs off the main thread; the result is delivered on the main thread.
            Observable.create(new ObservableOnSubscribe<UrlParseVO>() {
                @Override
                public void subscribe(ObservableEmitter<UrlParseVO> emitter) throws Exception {
                    UrlParseVO urlParseVO;
                    if (isDouYinUrl(realUrl)) {
                        urlParseVO = startParseDoyYinUrl(realUrl);
                    } else if (isVsKitUrl(realUrl)) {
                        urlParseVO = startParseVsKitUrl(realUrl);
                    } else {
                        urlParseVO = startTikParseUrl(realUrl);
                    }
                    emitter.onNext(urlParseVO);
                    emitter.onComplete();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<UrlParseVO>() {
                @Override
                public void onSubscribe(Disposable s) {

                }

                @Override
                public void onNext(UrlParseVO urlParseVO) {
                    Log.d("tt", "parse urlParseVO: " + urlParseVO);
                    if (iParseURl != null) {
                        iParseURl.success(urlParseVO);
                    }
                }

                @Override
                public void onError(Throwable t) {
                    Log.e("tt", "parse e: " + t);
                    if (iParseURl != null) {
                        iParseURl.failed();
                    }
                }

                @Override
                public void onComplete() {

                }
            });
        } else {
            iParseURl.failed();
        }


    }

    public static String extractUrl(String message) {
        if (TextUtils.isEmpty(message)) return "";
        if (message.contains("http")) {
            String temp = message.substring(0, message.indexOf("http"));
            message = message.substring(temp.length());
            String[] strings = message.split(" ");
            for (String string : strings) {
                if (string.startsWith("http")) {
                    return string;
                }
            }
        }
        return "";
    }


    public static String getSubString(String text, String left, String right) {
        int start = 0;
        if (left != null && !left.isEmpty()) {
            int index = text.indexOf(left);
            if (index > -1) {
                start = index + left.length();
            }
        }
        int end = text.indexOf(right, start);
        return text.substring(start, (end < 0 || right.isEmpty()) ? text.length() : end);
    }

    private static boolean isNumeric(String text) {
        return !TextUtils.isEmpty(text) && text.matches("[0-9]+");
    }

    public static String parseItemIdFromUrl(String url) {
        String itemId = "";
        if (url.contains("?")) {
            String[] temp = url.split("\\?");
            url = temp[0];
        }
        String[] strings = url.split("/");
        for (String string : strings) {
            boolean numeric = isNumeric(string);
            if (numeric) {
                itemId = string;
                break;
            }
        }
        return itemId;
    }


    /**
     * Returns the URL the connection ends up at once the headers have been read.
     */
    @Deprecated
    public static String convertUrl(String url) throws IOException {
        URL requestUrl = new URL(url);
        URLConnection conn = requestUrl.openConnection();
        conn.getHeaderFields();
        URL newRequest = conn.getURL();
        return newRequest.toString();
    }

    public static boolean checkIfUrlExists(String url) {
        boolean isExists = false;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod("HEAD");

            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                isExists = true;
            } else {
                isExists = false;
            }
        } catch (Exception e) {
        }
        return isExists;
    }
}
