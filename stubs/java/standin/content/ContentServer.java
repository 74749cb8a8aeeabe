package standin.content;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stands in for the outside hosts of the news and video tabs, on 127.0.0.1: the two world-news RSS
 * feeds (served from the articles this class holds, each article page in the block form the
 * reader parses), the short-video list (9gag-style pages with a cursor), and an OpenAI-style chat
 * completion endpoint whose answer is made from the prompt (the user message, with the system
 * instruction's marker lines kept) and the tokens used, counted as words; and the short-video
 * platforms' item APIs that a video link in a chat is read through (TikTok's feed, DouYin's item info
 * and its play address, which redirects to the video without the watermark), answering for the same
 * videos under the ids VIDEO_ID + n; a completion request without a key ("Bearer " and nothing) is
 * refused with 401 and an error body. It also hosts the games: a plain page per game (/games/<uid>,
 * its name and category from the query the game list's link carries). The app reaches it through
 * the "news_domain", "openai_domain" and "video_link_domain" settings (SharedPreferences "common_config").
 */
public final class ContentServer {

    /** Articles: title, description, paragraphs. */
    private static final String[][] ARTICLES = {
            {"Harbour reopens after storm", "Ships are back in port after three days.",
                    "The harbour reopened on Monday morning.|Crews cleared the channel overnight."},
            {"City opens new library", "The library holds 200,000 books.",
                    "The new library opened its doors today.|It is open every day until 9pm."},
            {"Rail line to be extended", "Two new stations are planned.",
                    "The rail line will reach the airport by 2028.|Work starts next spring."},
    };

    private static final int VIDEOS = 30;
    private static final int VIDEO_PAGE = 10;
    /** The platforms' id of video 0; video n has VIDEO_ID + n. */
    public static final long VIDEO_ID = 7_100_000_000_000_000_000L;

    private static ContentServer sInstance;
    private final HttpServer server;

    private ContentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public static synchronized ContentServer start() {
        if (sInstance == null) {
            try {
                sInstance = new ContentServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body;
        String type;
        int code = 200;
        String location = null;
        if (path.equals("/news/world/rss.xml") || path.equals("/google-publisher/world.xml")) {
            body = rss(path.startsWith("/news") ? "BBC" : "FOX");
            type = "application/rss+xml";
        } else if (path.startsWith("/articles/")) {
            body = article(path.substring("/articles/".length()));
            type = "text/html";
        } else if (path.startsWith("/v1/group-posts/")) {
            body = videos(query);
            type = "application/json";
        } else if (path.equals("/v1/chat/completions") && String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"))
                .replaceFirst("^(Bearer|null)", "").trim().isEmpty()) {
            body = "{\"error\":{\"message\":\"You didn't provide an API key.\",\"type\":\"invalid_request_error\"}}";
            type = "application/json";
            code = 401;
        } else if (path.equals("/v1/chat/completions")) {
            body = completion(read(exchange.getRequestBody()));
            type = "application/json";
        } else if (path.startsWith("/games/")) {
            String name = URLDecoder.decode(param(query, "name"), StandardCharsets.UTF_8);
            body = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h1>" + name
                    + "</h1><p>" + URLDecoder.decode(param(query, "category"), StandardCharsets.UTF_8) + "</p></body></html>";
            type = "text/html";
        } else if (path.equals("/aweme/v1/feed/") || path.equals("/web/api/v2/aweme/iteminfo/")) {
            boolean tiktok = path.startsWith("/aweme");
            body = shortVideo(tiktok, param(query, tiktok ? "aweme_id" : "item_ids"));
            type = "application/json";
        } else if (path.equals("/aweme/v1/play/")) {
            int video = video(param(query, "video_id"));
            body = "";
            type = "text/plain";
            code = video < 0 ? 404 : 302;
            location = url() + "/media/" + video + ".mp4";
        } else {
            body = "not found";
            type = "text/plain";
            code = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        if (location != null) {
            exchange.getResponseHeaders().set("Location", location);
        }
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String rss(String source) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>World</title>");
        long now = System.currentTimeMillis();
        for (int i = 0; i < ARTICLES.length; i++) {
            String link = url() + "/articles/" + source.toLowerCase(Locale.ROOT) + "-" + i;
            sb.append("<item><title>").append(ARTICLES[i][0]).append("</title>")
                    .append("<description>").append(ARTICLES[i][1]).append("</description>")
                    .append("<link>").append(link).append("</link>")
                    .append("<guid>").append(link).append("</guid>")
                    .append("<media:content url=\"").append(url()).append("/media/news-").append(i)
                    .append(".jpg\" medium=\"image\"/>")
                    .append("<pubDate>").append(format.format(new Date(now - i * 3600_000L))).append("</pubDate>")
                    .append("</item>");
        }
        return sb.append("</channel></rss>").toString();
    }

    private String article(String name) {
        int index;
        try {
            index = Integer.parseInt(name.substring(name.indexOf('-') + 1));
        } catch (RuntimeException e) {
            index = 0;
        }
        String[] article = ARTICLES[Math.max(0, Math.min(ARTICLES.length - 1, index))];
        // each source's page in its own form: the BBC's data-component blocks led by the picture
        // (also named in the og:image meta), Fox News's paragraphs and pictures in div.article-body
        String image = url() + "/media/news-" + index + ".jpg";
        StringBuilder sb = new StringBuilder("<html><head><title>").append(article[0]).append("</title>")
                .append("<meta property=\"og:image\" content=\"").append(image).append("\">")
                .append("<meta property=\"og:image:alt\" content=\"").append(article[0]).append("\">")
                .append("</head><body>");
        boolean bbc = name.startsWith("bbc");
        sb.append(bbc ? "<article><div data-component=\"image-block\"><figure><img src=\"" + image
                + "\" width=\"976\" height=\"549\"><figcaption><div>" + article[0] + "</div></figcaption></figure></div>"
                : "<div class=\"article-body\"><div><picture><img src=\"" + image + "\" alt=\"" + article[0]
                + "\" width=\"640\" height=\"360\"></picture></div>");
        for (String paragraph : article[2].split("\\|")) {
            sb.append(bbc ? "<div data-component=\"text-block\"><p>" + paragraph + "</p></div>" : "<p>" + paragraph + "</p>");
        }
        return sb.append(bbc ? "</article>" : "</div>").append("</body></html>").toString();
    }

    private String videos(String query) {
        int start = 0;
        if (query != null && query.startsWith("after=")) {
            try {
                start = Integer.parseInt(query.substring("after=".length()));
            } catch (RuntimeException e) {
                start = 0;
            }
        }
        JSONArray posts = new JSONArray();
        for (int i = start; i < Math.min(VIDEOS, start + VIDEO_PAGE); i++) {
            JSONObject images = new JSONObject(true);
            images.put("image700", image(url() + "/media/" + i + ".jpg", 700, 394));
            images.put("image460sv", image(url() + "/media/" + i + ".mp4", 460, 258));
            JSONObject post = new JSONObject(true);
            post.put("id", "v" + i);
            post.put("title", "Short video " + (i + 1));
            post.put("images", images);
            posts.add(post);
        }
        JSONObject data = new JSONObject(true);
        data.put("posts", posts);
        data.put("nextCursor", start + VIDEO_PAGE < VIDEOS ? "after=" + (start + VIDEO_PAGE) : "");
        JSONObject jo = new JSONObject(true);
        jo.put("data", data);
        return jo.toJSONString();
    }

    /** A query parameter's value, or "" when the query lacks it. */
    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    /** The index of the video that a platform id names, or -1 when none has it. */
    private static int video(String id) {
        try {
            long index = Long.parseLong(id) - VIDEO_ID;
            return index >= 0 && index < VIDEOS ? (int) index : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * TikTok's feed starting at the asked video (aweme_list, sizes on play_addr), or DouYin's item info
     * (item_list, sizes on the video, the play address the watermarked one); empty for an unknown id.
     */
    private String shortVideo(boolean tiktok, String id) {
        int video = video(id);
        JSONArray items = new JSONArray();
        if (video >= 0) {
            JSONObject videoInfo = new JSONObject(true);
            JSONObject playAddr = urls(tiktok ? url() + "/media/" + video + ".mp4" : url() + "/aweme/v1/playwm/?video_id=" + id);
            JSONObject sized = tiktok ? playAddr : videoInfo;
            sized.put("width", 576);
            sized.put("height", 1024);
            videoInfo.put("play_addr", playAddr);
            videoInfo.put("download_addr", urls(url() + "/media/" + video + "-wm.mp4"));
            videoInfo.put("cover", urls(url() + "/media/" + video + ".jpg"));
            JSONObject author = new JSONObject(true);
            author.put("nickname", "creator" + (video + 1));
            JSONObject item = new JSONObject(true);
            item.put(tiktok ? "aweme_id" : "item_id", id);
            item.put("desc", "Short video " + (video + 1));
            item.put("author", author);
            item.put("video", videoInfo);
            items.add(item);
        }
        JSONObject jo = new JSONObject(true);
        jo.put(tiktok ? "aweme_list" : "item_list", items);
        return jo.toJSONString();
    }

    private static JSONObject urls(String url) {
        JSONArray list = new JSONArray();
        list.add(url);
        JSONObject jo = new JSONObject(true);
        jo.put("url_list", list);
        return jo;
    }

    private static JSONObject image(String url, int width, int height) {
        JSONObject jo = new JSONObject(true);
        jo.put("url", url);
        jo.put("width", width);
        jo.put("height", height);
        return jo;
    }

    /**
     * The answer repeats the user's text; a system instruction that names a target language gets
     * the text back marked with that language.
     */
    private String completion(String request) {
        JSONObject jo = JSON.parseObject(request);
        JSONArray messages = jo == null ? null : jo.getJSONArray("messages");
        String system = "";
        String user = "";
        int promptTokens = 0;
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                JSONObject message = messages.getJSONObject(i);
                promptTokens += tokens(message.getString("content"));
                if ("system".equals(message.getString("role"))) {
                    system = message.getString("content");
                } else if ("user".equals(message.getString("role"))) {
                    user = message.getString("content");
                }
            }
        }
        String answer = user;
        int into = system.indexOf(" into ");
        if (into >= 0) {
            String language = system.substring(into + 6).split(" ")[0];
            answer = "[" + language + "] " + user;
        } else if (system.startsWith("please summarize")) {
            answer = user.length() > 120 ? user.substring(0, 120) + "…" : user;
        }
        JSONObject message = new JSONObject(true);
        message.put("role", "assistant");
        message.put("content", answer);
        JSONObject choice = new JSONObject(true);
        choice.put("index", 0);
        choice.put("message", message);
        JSONArray choices = new JSONArray();
        choices.add(choice);
        JSONObject usage = new JSONObject(true);
        usage.put("prompt_tokens", promptTokens);
        usage.put("completion_tokens", tokens(answer));
        usage.put("total_tokens", promptTokens + tokens(answer));
        JSONObject reply = new JSONObject(true);
        reply.put("object", "chat.completion");
        reply.put("choices", choices);
        reply.put("usage", usage);
        return reply.toJSONString();
    }

    /** Tokens counted as the words of a text. */
    private static int tokens(String text) {
        String trimmed = text == null ? "" : text.trim();
        return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
