/*
 * Loads world news from two RSS feeds into the local news table, turns article pages into typed
 * blocks stored as JSON, and sends text to a chat completion endpoint for chat, summaries and
 * translations. fetchNewsData zips both feed requests, insertDb stores and trims the rows, and
 * getAllData maps them to NewsVO items posted through newsData. translateNews translates an
 * article's blocks in pieces: getPromptString packs the blocks after translateLastEndPos into one
 * prompt joined by splitStr, the reply is split on the same marker and written back block by
 * block, and the next piece is requested until none is left or destroyTranslate sets the stop
 * flag. Each reply is also appended to the stored translation, which a later run replays from the
 * first block before asking for the rest.
 */
package com.pririvan.totalk.ui.main

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alibaba.fastjson.JSON
import com.pririvan.totalk.cfg.AppConfig
import com.pririvan.totalk.chat.DemoApplication
import com.pririvan.totalk.chat.common.db.DatabaseManager
import com.pririvan.totalk.chat.common.db.dao.NewsDao
import com.pririvan.totalk.chat.common.db.entity.NewsEntity
import com.pririvan.totalk.http.ApiResultException
import com.pririvan.totalk.http.ApiHelper
import com.pririvan.totalk.http.BaseHttpCallback
import com.pririvan.totalk.listener.OpenAiResponseListener
import com.pririvan.totalk.listener.ValueListener
import com.pririvan.totalk.util.AppLogger
import com.pririvan.totalk.util.AppUtils
import com.pririvan.totalk.vo.NewsDetailUnorderedVO
import com.pririvan.totalk.vo.NewsDetailVO
import com.pririvan.totalk.vo.NewsVO
import com.pririvan.totalk.vo.OpenAiMessage
import com.pririvan.totalk.vo.OpenAiMessageResponse
import com.pririvan.totalk.vo.TiktokBean
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser

/**
 * The translation chain shares the fields below: translateLastStartPos and translateLastEndPos
 * mark the current piece, sIsTranslate and sIsDestroyTranslateNews guard and stop it, and call
 * holds the most recently started request so destroyTranslate can cancel it. Requests to the
 * completion endpoint run on the io scheduler and report back on the main thread; the feed round
 * subscribes without a scheduler.
 */
class VideoVM : ViewModel() {
    /**
     * The news feeds and the completion endpoint live on outside hosts; a domain stored under key
     * in the "common_config" preferences (which a log-out keeps) stands in for the given one.
     */
    private fun outsideUrl(key: String, domain: String, path: String): String {
        val prefs = DemoApplication.getInstance().getSharedPreferences("common_config", android.content.Context.MODE_PRIVATE)
        // A null preference falls back to domain; path is appended as is, so a stored value that
        // ends in a slash gives a double slash before path.
        return (prefs.getString(key, null) ?: domain) + path
    }

    /** The completion endpoint that the summaries, translations and chat go to. */
    private fun openAiUrl() = outsideUrl("openai_domain", "https://api.openai.com", "/v1/chat/completions")

    /** The completion endpoint's answer, read as the app's VO. */
    private fun openAiResponse(body: String) = JSON.parseObject<OpenAiMessageResponse>(body, OpenAiMessageResponse::class.java)

    val videoData = MutableLiveData<ArrayList<TiktokBean>>(ArrayList())
    /**
     * Posted true after each batch of translated text is written into the blocks; this class never
     * posts false, and LiveData notifies observers on every post even when the value is unchanged.
     */
    val hasNewTranslate = MutableLiveData(false)
    /**
     * Holds the NewsVO list built by getAllData; null is posted when the feed observer gets an
     * error, or when insertDb runs without refresh or finds an empty table.
     */
    val newsData: MutableLiveData<ArrayList<NewsVO>?> = MutableLiveData(null)
    /**
     * Guards summarizeNews against a second request while one is in flight; cleared on the io
     * thread once a response arrives, or by SummarizeSubscriber on error.
     */
    private var isSummarizeStr: Boolean = false
    /**
     * True from the start of fetchNewsData until its observer gets a list or an error; a call made
     * while it is true returns at once.
     */
    var sIBbcLoading: Boolean = false
    /**
     * True while an article translation request is executing; translateNews with fromStart refuses
     * to begin while it is set.
     */
    private var sIsTranslate: Boolean = false
    /**
     * Index of the first block of the current piece; analyzeHttpTranslateData starts assigning
     * reply segments here.
     */
    private var translateLastStartPos: Int = 0
    /**
     * Index of the last block packed into the current piece, or -1 before the first piece;
     * getPromptString starts the next piece one past it.
     */
    private var translateLastEndPos: Int = 0
    /**
     * Last request started by httpOpenAiIm, translateNews or translateStr; destroyTranslate
     * cancels whichever of them came last.
     */
    private var call: Call? = null
    /**
     * Cold source: the request is sent only when fetchNewsData's zip subscribes, and each
     * subscription sends a new one; BbcRssCallback ends it with one list or an error.
     */
    private var bbcObservable: Observable<ArrayList<NewsEntity>> = Observable.create { emitter ->
        ApiHelper.newFormRequest()
                .setUrl(outsideUrl("news_domain", "http://feeds.bbci.co.uk", "/news/world/rss.xml"))
                .enqueue(BbcRssCallback(emitter))
    }

    /**
     * Same shape as bbcObservable, but fed by FoxRssCallback, which keeps only items that carry an
     * image.
     */
    private var foxObservable: Observable<ArrayList<NewsEntity>> = Observable.create { emitter ->
        ApiHelper.newFormRequest()
            .setUrl(outsideUrl("news_domain", "https://moxie.foxnews.com", "/google-publisher/world.xml"))
            .enqueue(FoxRssCallback(emitter))
    }

    /**
     * Turns the feed's XML into NewsEntity rows tagged "BBC" and pushes them as the single
     * emission of bbcObservable.
     */
    private class BbcRssCallback(private val emitter: ObservableEmitter<ArrayList<NewsEntity>>) : BaseHttpCallback() {
        override fun onFailure2(e: ApiResultException?) {
            AppLogger.debug("fetchBBCData onFailure: $e")
            // A null exception still errors the stream, with a null message; zip then fails and
            // fetchNewsData's onErrorReturn yields an empty list.
            emitter.onError(Throwable(e?.message))
        }

        override fun parseResult(result: String?) {
            // The XML parser is needed because an HTML parse treats link as an empty element, and
            // the link text read below would be lost.
            val document: Document = Jsoup.parse(result, "", Parser.xmlParser())
            val items: ArrayList<Element> = document.select("item")
            val tempData = ArrayList<NewsEntity>()
            for (item in items) {
                val link = item.selectFirst("link")?.text() ?: ""
                // Items without a link are skipped, since the link is the key that later DAO
                // updates use to find the row.
                if (!TextUtils.isEmpty(link)) {
                    val newVO = NewsEntity()
                    newVO.from = "BBC"
                    newVO.title = item.selectFirst("title")?.text() ?: ""
                    newVO.originalLink = link
                    newVO.description = item.selectFirst("description")?.text() ?: ""
                    // Every new row starts as unread.
                    newVO.isReade = "N"
                    val strTime = item.selectFirst("pubDate")?.text() ?: ""
                    // The English locale is required because day and month names are matched
                    // literally; a missing or unparsable pubDate gives the current time instead.
                    val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH)
                    try {
                        val date = sdf.parse(strTime)
                        if (date != null) {
                            newVO.time = date.time
                        } else {
                            newVO.time = System.currentTimeMillis()
                        }
                    } catch (e: ParseException) {
                        newVO.time = System.currentTimeMillis()
                    }
                    tempData.add(newVO)
                }
            }
            // Emits all items as one list and completes, even when the list is empty.
            emitter.onNext(tempData)
            emitter.onComplete()
        }
    }

    /**
     * Same flow as BbcRssCallback with rows tagged "FOX", but the link comes from guid and the
     * image URL from media:content.
     */
    private class FoxRssCallback(private val emitter: ObservableEmitter<ArrayList<NewsEntity>>) : BaseHttpCallback() {
        override fun onFailure2(e: ApiResultException?) {
            AppLogger.debug("fetchFoxData onFailure: $e")
            emitter.onError(Throwable(e?.message))
        }

        override fun parseResult(result: String) {
            val document: Document = Jsoup.parse(result, "", Parser.xmlParser())
            val items: ArrayList<Element> = document.select("item")
            val tempData = ArrayList<NewsEntity>()
            for (item in items) {
                val link = item.select("guid").first()
                // "media|content" is jsoup's selector form for the namespaced media:content
                // element.
                val media = item.select("media|content").first()
                // Items without guid text or without a media element are dropped, so every FOX row
                // carries orgImage.
                if (link != null && !TextUtils.isEmpty(link.text()) && media != null) {
                    val imageUrl: String = media.attr("url")
                    val newVO = NewsEntity()
                    newVO.from = "FOX"
                    newVO.title = item.selectFirst("title")?.text() ?: ""
                    newVO.originalLink = link.text()
                    newVO.description = item.selectFirst("description")?.text() ?: ""
                    newVO.isReade = "N"
                    newVO.orgImage = imageUrl
                    val strTime = item.selectFirst("pubDate")?.text() ?: ""
                    val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH)
                    try {
                        val date = sdf.parse(strTime)
                        if (date != null) {
                            newVO.time = date.time
                        } else {
                            newVO.time = System.currentTimeMillis()
                        }
                    } catch (e: ParseException) {
                        newVO.time = System.currentTimeMillis()
                    }
                    tempData.add(newVO)
                }
            }

            emitter.onNext(tempData)
            emitter.onComplete()
        }
    }


    /**
     * Budget for one translation piece in estimateTokenCount units; a single block larger than
     * this ends the translation.
     */
    private val maxLen = 300
    /**
     * Wraps every non-text block and each list item in prompts; text blocks are sent bare.
     */
    private val impSplitStart = "[IMP]"
    private val impSplitEnd = "[/IMP]"
    /**
     * True means no chain step may continue; it starts true so nothing runs before translateNews.
     */
    private var sIsDestroyTranslateNews: Boolean = true

    /**
     * Used by the translation methods; the other methods fetch the DAO from DatabaseManager again.
     */
    val newsDao: NewsDao = DatabaseManager.getInstance(DemoApplication.getInstance()).getNewsDao()

    /**
     * Replays a stored translation: the text saved by analyzeHttpTranslateData is all earlier
     * replies joined with splitStr, so splitting it and walking the blocks from index 0 in
     * getPromptString's order gives each block its old segment. For example, blocks [title, text,
     * text, captioned image] with stored "A[SEP]B[SEP]C" give A, B and C to the first three, break
     * at the image, and leave translateLastEndPos at 2, so the chained translateNews asks only for
     * block 3 onward.
     */
    private fun analyzeLocalTranslateData(data: List<NewsDetailVO>, translate: String) {
        AppLogger.debug("analyzeLocalTranslateData: $translate")
        // Empty stored text leaves all state untouched and starts no request.
        if (TextUtils.isEmpty(translate))
            return
        val localTranslate: String = translate.trim()
        translateLastStartPos = 0
        // Clearing the stop flag here lets the chained translateNews at the end go on with the
        // blocks the stored text did not reach.
        sIsDestroyTranslateNews = false
        sIsTranslate = false
        val split = localTranslate.split(splitStr)
        val it = split.iterator()
        for (i in translateLastStartPos until data.size) {
            val newsDetailVO = data[i]
            if (TextUtils.equals(newsDetailVO.type, "text-block") ||
                TextUtils.equals(newsDetailVO.type, "title-block") ||
                TextUtils.equals(newsDetailVO.type, "byline-block") ||
                TextUtils.equals(newsDetailVO.type, "image-block") ||
                TextUtils.equals(newsDetailVO.type, "subheadline-block")
            ) {
                // Blocks with empty content take no segment, which matches getPromptString
                // skipping them.
                if (!TextUtils.isEmpty(newsDetailVO.content)) {

                    if (it.hasNext()) {
                        translateLastEndPos = i
                        val translatestr = it.next().trim()
                        newsDetailVO.translate = translatestr
                    } else {
                        break
                    }
                }
            } else if (TextUtils.equals(newsDetailVO.type, "unordered-list-block")) {
                val list = newsDetailVO.unorderedData
                if (!it.hasNext())
                    break
                translateLastEndPos = i
                for (t in list) {
                    if (it.hasNext()) {
                        val translatestr = it.next().trim()
                        t.translate = translatestr
                    }
                }

            }
        }
        AppLogger.debug("translateLastEndPos: $translateLastEndPos")
        // postValue is used because this can run off the main thread; observers still receive it
        // on the main thread.
        hasNewTranslate.postValue(true)
        AppLogger.debug("hasNewTranslate: $hasNewTranslate")

        if (!sIsDestroyTranslateNews)
            translateNews(data, false)
    }

    /**
     * Packs the blocks after translateLastEndPos into one prompt while the estimate stays within
     * maxLen. It returns null when no block is left, and an empty string when nothing was packed,
     * because the first candidate is over budget or the remaining blocks are empty or of other
     * types; translateNews stops on both. Example: a 1000-character first block costs 250 and is
     * appended with splitStr (1005 characters); a 200-character next block makes 1205,
     * ceil(1205/4) = 302, over 300, so the piece holds only the first block.
     */
    private fun getPromptString(data: List<NewsDetailVO>): String? {
        // At a fresh start translateNews sets the end to -1, so the start stays at the 0 it set.
        if (translateLastEndPos >= 0)
            translateLastStartPos = translateLastEndPos + 1
        if (translateLastStartPos >= data.size)
            return null
        val content = StringBuilder()
        var needTranslate = false
        for (i in translateLastStartPos until data.size) {
            val newsDetailVO = data[i]
            if (TextUtils.equals(newsDetailVO.type, "text-block") ||
                TextUtils.equals(newsDetailVO.type, "title-block") ||
                TextUtils.equals(newsDetailVO.type, "image-block") ||
                TextUtils.equals(newsDetailVO.type, "byline-block") ||
                TextUtils.equals(newsDetailVO.type, "subheadline-block")
            ) {
                var temp = newsDetailVO.content
                // Only text blocks go bare; titles, bylines, image captions and subheadlines are
                // wrapped in the IMP markers.
                if (!TextUtils.equals(newsDetailVO.type, "text-block"))
                    temp = impSplitStart + newsDetailVO.content.trim() + impSplitEnd
                // Empty blocks are skipped before the budget check and never move
                // translateLastEndPos.
                if (TextUtils.isEmpty(newsDetailVO.content))
                    continue
                // The check covers the text so far plus this block, not the splitStr appended
                // after it.
                if (estimateTokenCount(content.toString() + temp) > maxLen) {
                    break
                } else {
                    content.append(temp)
                    content.append(splitStr)
                    needTranslate = true
                    translateLastEndPos = i
                }
            } else if (TextUtils.equals(newsDetailVO.type, "unordered-list-block")) {
                val list = newsDetailVO.unorderedData
                // A list is packed whole, each item wrapped and followed by splitStr, or not at
                // all; if it does not fit, it ends the piece.
                val ulist = StringBuilder()
                for (t in list) {
                    // Items with a bold title send title and content together, rejoining the line
                    // that parseBbcArticle split.
                    if (TextUtils.isEmpty(t.title))
                        ulist.append(impSplitStart + t.content.trim() + impSplitEnd)
                    else
                        ulist.append(impSplitStart + (t.title + t.content).trim() + impSplitEnd)
                    ulist.append(splitStr)
                }
                if (estimateTokenCount("" + content + ulist) > maxLen)
                    break
                else {
                    content.append(ulist)
                    needTranslate = true
                    // An empty list still counts as packed but adds no segment.
                    translateLastEndPos = i
                }
            }
        }
        if (!needTranslate)
            return ""
        // trim removes only whitespace, so the last splitStr stays at the end of the prompt.
        return content.toString().trim()
    }


    /**
     * 分析翻译数据
     */
    fun analyzeHttpTranslateData(data: List<NewsDetailVO>, dataStr: String) {
        // data must not be empty, since data[0] gives the link that keys the stored translation.
        // Each reply is appended after a splitStr, so the stored text stays the replies in order
        // and analyzeLocalTranslateData can replay it from block 0.
        if (TextUtils.isEmpty(dataStr))
            return
        val originalLink = data[0].originalLink
        val oldTranslate = newsDao.getTranslate(originalLink)
        if (TextUtils.isEmpty(oldTranslate)) {
            newsDao.updateTranslate(dataStr, originalLink)
        } else
            newsDao.updateTranslate("$oldTranslate$splitStr$dataStr", originalLink)

        // Segments are placed from the first block of the piece that was sent; translateLastEndPos
        // is not changed here, because getPromptString set it while building the prompt.
        val start = translateLastStartPos
        val split = dataStr.split(splitStr)

        val it = split.iterator()
        // Blocks are matched by the same type and emptiness rules as getPromptString, and the walk
        // stops when the segments run out.
        for (i in start until data.size) {

            val newsDetailVO = data[i]
            AppLogger.debug("start: " + start + "  content: " + newsDetailVO.content)
            if (TextUtils.equals(newsDetailVO.type, "text-block") ||
                TextUtils.equals(newsDetailVO.type, "title-block") ||
                TextUtils.equals(newsDetailVO.type, "byline-block") ||
                TextUtils.equals(newsDetailVO.type, "image-block") ||
                TextUtils.equals(newsDetailVO.type, "subheadline-block")
            ) {
                if (!TextUtils.isEmpty(newsDetailVO.content)) {
                    if (it.hasNext()) {
                        val translatestr = it.next().trim()
                        newsDetailVO.translate = translatestr
                    } else {
                        break
                    }
                }
            } else if (TextUtils.equals(newsDetailVO.type, "unordered-list-block")) {
                val list = newsDetailVO.unorderedData
                for (t in list) {
                    if (it.hasNext()) {
                        val translatestr = it.next().trim()
                        t.translate = translatestr
                    }
                }
            }
        }
        // Observers are signalled even when no block received a segment.
        hasNewTranslate.postValue(true)
    }

    /**
     * 停止翻译新闻数据。
     */
    fun destroyTranslate() {
        // Cancelling makes a running execute throw, and Observable.create passes that to onError:
        // an article translation then sets the stop flags, translateStr reports an empty string
        // and httpOpenAiIm reports null.
        call?.cancel()
        // A chain step that has not yet started its request sees this flag and emits nothing.
        sIsDestroyTranslateNews = true
        sIsTranslate = false
        translateLastStartPos = 0
        translateLastEndPos = 0
    }

    /**
     * Runs one feed round at a time: both feeds are fetched and merged with the BBC items first,
     * then stored by insertDb, which reposts the list when refresh is set.
     */
    fun fetchNewsData(refresh: Boolean) {
        if (sIBbcLoading) {
            return
        }
        sIBbcLoading = true
        // If either feed fails, the zip fails as a whole and onErrorReturn replaces it with one
        // empty list, so that round stores nothing and onNext still clears the loading flag.
        Observable.zip(bbcObservable, foxObservable, MergeListsFunction)
                .onErrorReturn(EmptyListOnError)
                .subscribe(object : Observer<ArrayList<NewsEntity>> {
                    override fun onSubscribe(d: Disposable) {}

                    override fun onNext(t: ArrayList<NewsEntity>) {
                        sIBbcLoading = false
                        AppLogger.debug("newsize--->>> onNext: ${t.size}")
                        insertDb(t, refresh)
                    }

                    override fun onError(e: Throwable) {
                        newsData.postValue(null)
                        sIBbcLoading = false
                    }

                    override fun onComplete() {}
                })
    }

    /**
     * Maps every stored row to a NewsVO of item type 0, posts the list and also returns it. An
     * empty table starts fetchNewsData(true) instead and returns an empty list; the rows arrive
     * later through insertDb, which calls back here.
     */
    fun getAllData(): java.util.ArrayList<NewsVO>? {
        val newsDao: NewsDao = DatabaseManager.getInstance(DemoApplication.getInstance()).getNewsDao()
        val dataNews: java.util.ArrayList<NewsVO> = java.util.ArrayList()
        if (newsDao.count > 0) {
            val daoData = newsDao.getAll()
            AppLogger.debug("getAllData---->>> ${daoData.size}")
            if (daoData.size > 0) {
            for (d in daoData) {
                    val item = NewsVO()
                    item.from = d.from
                    item.isRead = d.isReade
                    item.setItemType(0)
                    item.title = d.title
                    item.originalLink = d.originalLink
                    item.image = d.orgImage
                    item.imageDesc = d.orgImageDesc
                    item.description = d.description
                    item.authorImage = d.authorImage
                    item.authorName = d.authorName
                // The stored epoch milliseconds become weekday, day, month, year and 24-hour time,
                // with names in the device's default locale.
                item.time = SimpleDateFormat("EEE, dd MMM yyyy HH:mm", Locale.getDefault()).format(Date(d.time))
                    dataNews.add(item)
            }
            }
            newsData.postValue(dataNews)
        } else {
            fetchNewsData(true)
        }
        return dataNews
    }

    /**
     * Sends a chat conversation as given and reports the parsed reply, or null on any failure,
     * through OpenAiResponseSubscriber on the main thread.
     */
    fun httpOpenAiIm(list: List<OpenAiMessage>, openAiTaskListener: OpenAiResponseListener) {
        val client = OkHttpClient.Builder()
            .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .connectTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .build()

        JSON.toJSON(list)

        // The body is built by string concatenation: fastjson renders the message list, user
        // carries the account id, and the configured temperature is divided by ten, so a setting
        // of 7 sends 0.7.
        val request = Request.Builder()
            .url(openAiUrl())
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "Bearer ${AppConfig.getInstance().openAiKey}")
            .post(
                RequestBody.create(
                    "application/json".toMediaTypeOrNull(),
                    "{\"model\": \"gpt-3.5-turbo\"," +
                            "\"messages\": ${JSON.toJSON(list)}," +
                            "\"user\": \"${AppConfig.getInstance().accountId}\"," +
                            "\"max_tokens\": ${AppConfig.getInstance().maxTokens.toInt()}," +
                            "\"temperature\":${AppConfig.getInstance().temperature.toDouble() / 10}}"
                )
            )
            .build()
        val chatCall = client.newCall(request)
        // Kept in the shared field so destroyTranslate can also cancel a chat request.
        this.call = chatCall
        // The body is written to a buffer only for logging; a body created from a string can be
        // written more than once, so the later send is unaffected.
        val buffer = okio.Buffer()
        request.body?.writeTo(buffer)
        AppLogger.debug("httpOpenAiIm request : ${buffer.readUtf8()}")
        Observable.create<OpenAiMessageResponse> { emitter ->
            val response = FirebasePerfOkHttpClient.execute(chatCall)
            // A non-success status closes the response and errors the stream; a throw from
            // execute, such as after a cancel, reaches onError the same way.
            if (response != null && response.isSuccessful) {
                val responseStr = response.body!!.string().trim()
                AppLogger.debug("httpOpenAiIm Response: $responseStr")
                val openAiMessage: OpenAiMessageResponse = openAiResponse(responseStr)
                emitter.onNext(openAiMessage)
            } else {
                response?.close()
                emitter.onError(Throwable())
            }
            emitter.onComplete()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(OpenAiResponseSubscriber(openAiTaskListener))
    }

    /**
     * Builds but does not start a translation call, so callers can store the Call for cancelling
     * before they run it.
     */
    fun httpTranslate(prompt: String): Call {
        val client = OkHttpClient.Builder()
            .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .connectTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .build()
        // The system line asks the model to keep the splitStr markers, and those markers are what
        // let replies be split back onto blocks.
        val messageVO = arrayListOf(
            OpenAiMessage("Translate the following text into ${AppUtils.getLanguageName()} and Keep the important info $splitStr", "system"),
            OpenAiMessage(prompt, "user")
        )
        JSON.toJSON(messageVO)
        val request = Request.Builder()
            .url(openAiUrl())
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "Bearer ${AppConfig.getInstance().openAiKey}")
            .post(
                RequestBody.create(
                    "application/json".toMediaTypeOrNull(),
                    "{\"model\": \"gpt-3.5-turbo\"," +
                            "\"messages\": ${JSON.toJSON(messageVO)}," +
                            "\"max_tokens\": 2024," +
                            "\"temperature\": 0.7}"
                )
            ).build()
        return client.newCall(request)
    }

    /**
     * Stores a feed round, then trims the table to 100 rows by passing the excess to deleteOldest;
     * for example, 130 rows after the insert give deleteOldest(30).
     */
    fun insertDb(daoData: ArrayList<NewsEntity>, refresh: Boolean) {

        AppLogger.debug("---------------> insertDb ${daoData.size}")
        val newsDao: NewsDao = DatabaseManager.getInstance(DemoApplication.getInstance()).getNewsDao()
        newsDao.insertAll(daoData)

        if (newsDao.count > 100) {
            newsDao.deleteOldest(newsDao.count - 100)
        }

        // With refresh false or an empty table, newsData is set to null rather than a list, even
        // when rows were inserted.
        if (refresh && newsDao.count > 0)
            getAllData()
        else
            newsData.postValue(null)
    }

    /**
     * Keeps strings of length one or more in their given order; strings made only of whitespace
     * are kept.
     */
    fun removeEmptyStrings(vararg list: String): List<String> {
        val result = ArrayList<String>()
        for (str in list) {
            if (str.length > 0) {
                result.add(str)
            }
        }
        return result
    }

    /**
     * Asks for a summary of prompt in the app's language and hands the text to taskListener on the
     * main thread; only one summary runs at a time.
     */
    fun summarizeNews(prompt: String, taskListener: ValueListener) {
        if (isSummarizeStr) {
            AppLogger.warn("Summarize is running, return")
            return
        }
        val client = OkHttpClient.Builder()
            .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .connectTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .build()
        val messageVO = arrayListOf(
            OpenAiMessage("please summarize the following English news in ${AppUtils.getLanguageName()}:", "system"),
            OpenAiMessage(prompt, "user")
        )
        JSON.toJSON(messageVO)
        val request = Request.Builder()
            .url(openAiUrl())
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "Bearer ${AppConfig.getInstance().openAiKey}")
            .post(
                RequestBody.create(
                    "application/json".toMediaTypeOrNull(),
                    "{\"model\": \"gpt-3.5-turbo\"," +
                            "\"messages\": ${JSON.toJSON(messageVO)}," +
                            "\"max_tokens\": 2024," +
                            "\"temperature\": 0.7}"
                )
            ).build()
        // This call stays local, so destroyTranslate cannot cancel a summary.
        val call = client.newCall(request)
        isSummarizeStr = true
        val buffer = okio.Buffer()
        request.body?.writeTo(buffer)
        AppLogger.debug("summarizeNews request: ${buffer.readUtf8()}")
        Observable.create<String> { emitter ->
            val response = FirebasePerfOkHttpClient.execute(call)
            // A throw from execute skips this line, and SummarizeSubscriber clears the flag
            // instead.
            isSummarizeStr = false
            if (response.isSuccessful) {
                val responseStr = response.body!!.string().trim()
                AppLogger.debug("summarizeNews Response : $responseStr")
                val openAiMessage: OpenAiMessageResponse = openAiResponse(responseStr)
                // With no choices the stream completes without a value, and taskListener is not
                // called at all.
                if (openAiMessage.choices != null && 0 < openAiMessage.choices.size) {
                    val str: String = openAiMessage.choices[0].message.content.trim()
                    AppLogger.debug("summarizeNews str : $str")
                    emitter.onNext(str)
                }
                emitter.onComplete()
            } else {
                response.close()
                emitter.onError(Throwable())
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(SummarizeSubscriber(taskListener, this))
    }

    /**
     * Translates an article's blocks piece by piece, each reply starting the next request from
     * onNext until getPromptString has nothing left. fromStart begins a new article: it refuses
     * while a request runs, replays a stored translation if one exists, and otherwise resets the
     * positions so the first piece starts at block 0. Later steps pass false to continue past
     * translateLastEndPos.
     */
    fun translateNews(data: List<NewsDetailVO>, fromStart: Boolean) {
        if (fromStart) {
            if (sIsTranslate) {
                AppLogger.warn("translate News is running, return")
                return
            }
            // data must not be empty; its first block's link keys the stored translation.
            val translate = newsDao.getTranslate(data[0].originalLink)
            if (!TextUtils.isEmpty(translate)) {
                analyzeLocalTranslateData(data, translate)
                return
            }
            translateLastStartPos = 0
            // -1 keeps getPromptString from moving the start past block 0.
            translateLastEndPos = -1
            sIsDestroyTranslateNews = false
        }

        val prompt = getPromptString(data)
        AppLogger.debug("getPromptString:\n\n $prompt")
        // A null or empty prompt ends the chain and marks it stopped.
        if (TextUtils.isEmpty(prompt)) {
            sIsDestroyTranslateNews = true
            sIsTranslate = false
            return
        }
        val translateCall = httpTranslate(prompt!!)
        call = translateCall
        Observable.create<String> { emitter ->
            if (sIsDestroyTranslateNews) {
                sIsTranslate = false
                return@create
            }
            // Set on the io thread just before the request, so a new fromStart call is refused
            // only from this point on.
            sIsTranslate = true
            val response = FirebasePerfOkHttpClient.execute(translateCall)
            if (response != null && response.isSuccessful) {
                val responseStr = response.body!!.string().trim()
                val buffer = okio.Buffer()
                translateCall.request().body?.writeTo(buffer)
                AppLogger.debug("translate request : ${buffer.readUtf8()}")
                AppLogger.debug("translate Response : $responseStr")
                val openAiMessage: OpenAiMessageResponse = openAiResponse(responseStr)
                // A reply without choices stops the chain and completes without a value, so onNext
                // does not chain again.
                if (openAiMessage.choices != null && 0 < openAiMessage.choices.size) {
                    val str: String = openAiMessage.choices[0].message.content.trim()
                    AppLogger.debug("translate str : $str")
                    emitter.onNext(str)
                } else
                    sIsDestroyTranslateNews = true
                emitter.onComplete()
            } else {
                response?.close()
                emitter.onError(Throwable())
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<String> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(str: String) {
                    // Writes this reply into the blocks and the stored text, then chains the next
                    // piece unless a stop was requested in the meantime.
                    analyzeHttpTranslateData(data, str)
                    if (!sIsDestroyTranslateNews)
                        translateNews(data, false)
                    else
                        sIsTranslate = false
                }

                // Any failure, including a cancelled call, stops the chain; blocks translated so
                // far keep their text.
                override fun onError(e: Throwable) {
                    AppLogger.debug("translate onError : $e")
                    sIsDestroyTranslateNews = true
                    sIsTranslate = false
                }

                override fun onComplete() {}
            })
    }

    /**
     * Translates one free string and hands the result to translateListener on the main thread; an
     * error gives an empty string.
     */
    fun translateStr(string: String, translateListener: ValueListener) {
        val strCall = httpTranslate(string)
        // Storing it in the shared field means destroyTranslate also cancels this call, and it
        // replaces any article call held there.
        call = strCall
        Observable.create<String> { emitter ->
            val response: Response? = FirebasePerfOkHttpClient.execute(strCall)
            if (response != null && response.isSuccessful) {
                val responseStr = response.body!!.string().trim()
                val buffer = okio.Buffer()
                response.request.body?.writeTo(buffer)
                AppLogger.debug("translate request : ${buffer.readUtf8()}")
                AppLogger.debug("translate Response output: $responseStr")
                val openAiMessage: OpenAiMessageResponse = openAiResponse(responseStr)
                // The stop flag set when there are no choices is shared with translateNews, so it
                // also halts a running article chain at its next check; no value is emitted then,
                // and the listener is not called.
                if (openAiMessage.choices != null && 0 < openAiMessage.choices.size) {
                    val str: String = openAiMessage.choices[0].message.content.trim()
                    AppLogger.debug("translate str : $str")
                    emitter.onNext(str)
                } else
                    sIsDestroyTranslateNews = true
            } else {
                response?.close()
                emitter.onError(Throwable())
            }
            emitter.onComplete()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(TranslateStrSubscriber(translateListener))
    }

    /**
     * Maps any error to an empty string, so the listener still hears back on failure.
     */
    private class TranslateStrSubscriber(private val translateListener: ValueListener) : Observer<String> {
        override fun onSubscribe(d: Disposable) {}
        override fun onNext(str: String) {
            translateListener.onValue(str)
        }

        override fun onError(e: Throwable) {
            translateListener.onValue("")
        }

        override fun onComplete() {}
    }

    /**
     * Holds the view model so it can clear isSummarizeStr when execute throws, since the io block
     * clears the flag only after a response arrives.
     */
    class SummarizeSubscriber(private val taskListener: ValueListener, private val vm: VideoVM) : Observer<String> {
        override fun onSubscribe(d: Disposable) {}
        override fun onNext(str: String) {
            taskListener.onValue(str)
        }

        override fun onError(e: Throwable) {
            AppLogger.debug("summarizeNews onError : $e")
            vm.isSummarizeStr = false
            taskListener.onValue("")
        }

        override fun onComplete() {}
    }

    companion object {
        /**
         * Separates blocks in prompts, in replies and in the stored translation. It differs from
         * impSplitStart, which wraps the non-text blocks inside a piece.
         */
        const val splitStr = "[SEP]"

        /**
         * Turns a BBC article page into blocks keyed by each div's data-component attribute and
         * stores them as JSON on the row for newVo.originalLink. A title block always comes first;
         * image, text, byline, subheadline and list components follow in page order, and other
         * components are ignored. A page without any such div stores nothing.
         */
        fun parseBbcArticle(newVo: NewsVO, doc: Document) {
            val headerItems: ArrayList<Element> = doc.select("div[data-component]")
            val db = DatabaseManager.getInstance(DemoApplication.getInstance()).getNewsDao()
            if (headerItems.size > 0) {
                val detailData = ArrayList<NewsDetailVO>()

                val title = NewsDetailVO()
                title.content = newVo.title
                title.originalLink = newVo.originalLink
                title.type = "title-block"
                detailData.add(title)

                for (header in headerItems) {
                    val component = header.attr("data-component")
                    if (TextUtils.equals(component, "image-block")) {
                        val src = header.select("img").attr("src")
                        val width = header.select("img").attr("width")
                        val height = header.select("img").attr("height")
                        val desc = header.select("figcaption").select("div").text()
                        val widthInt = width.toDoubleOrNull()?.toInt() ?: 0
                        val heightInt = height.toDoubleOrNull()?.toInt() ?: 0
                        // Images of 50 pixels or less on either side are left out.
                        if (widthInt > 50 && heightInt > 50) {
                            val img = NewsDetailVO()
                            img.type = component
                            img.content = desc
                            img.originalLink = newVo.originalLink
                            img.imgUrl = src
                            img.width = widthInt
                            img.height = heightInt
                            detailData.add(img)
                        }
                    } else if (TextUtils.equals(component, "text-block") ||
                        TextUtils.equals(component, "byline-block") ||
                        TextUtils.equals(component, "subheadline-block")
                    ) {
                        if (TextUtils.equals(component, "byline-block")) {
                            // A byline also becomes the row's author name, besides being kept as a
                            // block.
                            db.updateAuthorName(header.text(), newVo.originalLink)
                        }
                        val textBlock = NewsDetailVO()
                        textBlock.content = header.text()
                        textBlock.originalLink = newVo.originalLink
                        textBlock.type = component
                        detailData.add(textBlock)
                    } else if (TextUtils.equals(component, "unordered-list-block")) {
                        val list: ArrayList<NewsDetailUnorderedVO> = ArrayList()
                        val ulArray: ArrayList<Element> = header.select("ul li")
                        for (li in ulArray) {
                            val unordered = NewsDetailUnorderedVO()
                            // The first bold element, if it has text, is the item's title; every
                            // occurrence of it is removed from the item text, so title and content
                            // are stored apart.
                            val bTag = li.selectFirst("b")
                            if (bTag != null && !TextUtils.isEmpty(bTag.text())) {
                                unordered.title = bTag.text()
                            }
                            val content = if (TextUtils.isEmpty(unordered.title)) {
                                li.text()
                            } else {
                                li.text().replace(unordered.title, "")
                            }
                            unordered.content = content
                            list.add(unordered)
                        }
                        val unorderedList = NewsDetailVO()
                        unorderedList.unorderedData = list
                        unorderedList.type = component
                        unorderedList.originalLink = newVo.originalLink
                        detailData.add(unorderedList)
                    }
                }

                // If the block after the title is not an image, the feed's image is inserted there
                // with a fixed 700 by 400 size; an article with only the title gets none.
                if (detailData.size > 1) {
                    val img = detailData[1]
                    if (!TextUtils.equals("image-block", img.type)) {
                        val headImg = NewsDetailVO()
                        headImg.type = "image-block"
                        headImg.content = newVo.imageDesc
                        headImg.originalLink = newVo.originalLink
                        headImg.imgUrl = newVo.image
                        headImg.width = 700
                        headImg.height = 400
                        detailData.add(1, headImg)
                    }
                }
                db.updateNewsDetail(JSON.toJSONString(detailData), newVo.originalLink)
            }
        }

        // Rough token estimate: four characters per token, non-ASCII characters stripped first
        fun estimateTokenCount(text: String): Int {
            // Example: "héllo" loses the é and keeps 4 characters, ceil(4/4) = 1; empty text, or
            // text made only of non-ASCII characters, counts as 0 and never fills the budget.
            val nonAsciiChars = text.replace("[^\\x00-\\x7F]".toRegex(), "")
            val nonAsciiTokenCount = nonAsciiChars.length.toDouble() / 4
            return ceil(nonAsciiTokenCount).toInt()
        }

        /**
         * Builds the blocks for a FOX article from the direct p and div children of
         * div.article-body and stores them as JSON; without that div nothing is stored, not even
         * the author.
         */
        fun parseFoxArticle(newVo: NewsVO, doc: Document) {
            val bodyItem = doc.selectFirst("div.article-body")
            if (bodyItem == null) return
            val db = DatabaseManager.getInstance(DemoApplication.getInstance()).getNewsDao()
            // The headshot's image source and the byline go straight to the row; a byline not
            // starting with "By" is rewritten as "By <name> FOX News".
            doc.selectFirst("div.author-headshot")?.let { headshot ->
                db.updateAuthorImage(headshot.selectFirst("img")?.attr("src"), newVo.originalLink)
            }
            doc.selectFirst("div.author-byline")?.let { author ->
                val name = author.text()
                if (name.startsWith("By"))
                    db.updateAuthorName(author.text(), newVo.originalLink)
                else
                    db.updateAuthorName("By ${author.text()} FOX News", newVo.originalLink)
            }


            // Only direct children count, so paragraphs nested deeper inside divs are not read.
            val bodyHTML = bodyItem.select("> p, > div")
            val mDetailData = ArrayList<NewsDetailVO>()
            val contentItem = NewsDetailVO()
            contentItem.content = newVo.title
            contentItem.type = "title-block"
            contentItem.originalLink = newVo.originalLink
            mDetailData.add(contentItem)

            for (element in bodyHTML) {
                // Every paragraph becomes a text block, empty ones included; the translation code
                // skips the empty ones.
                if (element.tagName() == "p") {
                    val item = NewsDetailVO()
                    item.originalLink = newVo.originalLink
                    item.content = element.text()
                    item.type = "text-block"
                    mDetailData.add(item)
                } else {
                    val imgTag = element.selectFirst("picture > img")
                    if (imgTag != null) {
                        val img = imgTag.select("img")
                        val alt = img.attr("alt")
                        val src = img.attr("src")

                        // An image whose source is already among the blocks is skipped, so a
                        // repeated picture appears once.
                        if (containsImageUrl(src, mDetailData))
                            continue

                        val w = if (img.hasAttr("width")) img.attr("width")
                            .toDouble().toInt() else 640
                        val h = if (img.hasAttr("height")) img.attr("height")
                            .toDouble().toInt() else 320

                        if (w > 50 && h > 50) {
                            val imgTag = NewsDetailVO()
                            imgTag.type = "image-block"
                            imgTag.originalLink = newVo.originalLink
                            imgTag.content = alt
                            imgTag.imgUrl = src
                            imgTag.width = w
                            imgTag.height = h
                            mDetailData.add(imgTag)
                        }
                    }
                }
            }
            db.updateNewsDetail(JSON.toJSONString(mDetailData), newVo.originalLink)
        }

        /**
         * Linear scan using TextUtils.equals, which treats two nulls as equal.
         */
        private fun containsImageUrl(src: String, mDetailData: ArrayList<NewsDetailVO>): Boolean {
            for (data in mDetailData) {
                if (TextUtils.equals(src, data.imgUrl))
                    return true
            }
            return false
        }

        /**
         * Fetches the article page on the io thread and reports its og:image source on the main
         * thread; on failure the error is only logged and taskListener is not called.
         */
        fun loadNewsImage(newVo: NewsVO, taskListener: ValueListener) {
            Observable.create<String> { emitter ->
                fetchArticleImage(newVo, emitter)
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ImageFetchSubscriber(newVo, taskListener))
        }

        private fun fetchArticleImage(newVo: NewsVO, emitter: ObservableEmitter<String>) {
            // A blocking network fetch of the page; any exception from it ends the stream in
            // onError.
            val doc = Jsoup.connect(newVo.originalLink).get()
            // Elements.attr returns an empty string when no such meta tag exists, so src may be
            // empty, and it is then stored and emitted as empty.
            val src = doc.select("meta[property=og:image]").attr("content")
            val alt = doc.select("meta[property=og:image:alt]").attr("content")
            val db = DatabaseManager.getInstance(DemoApplication.getInstance()).getNewsDao()
            db.updateOrgImage(src, newVo.originalLink)
            db.updateOrgImageDesc(alt, newVo.originalLink)
            // newVo.content receives the plain text of every text-block div, one per line,
            // separate from the blocks stored by parseBbcArticle.
            val fullContent = doc.select("div[data-component=\"text-block\"]")
            val content = StringBuilder()
            for (i in fullContent) {
                content.append(i.text()).append("\n")
            }
            newVo.content = content.toString()
            // This path parses the page with parseBbcArticle, so it expects the data-component
            // layout.
            parseBbcArticle(newVo, doc)
            emitter.onNext(src)
            emitter.onComplete()
        }

        /**
         * Writes the image source into newVo on the main thread before notifying, so the caller's
         * item already holds it when the listener runs.
         */
        class ImageFetchSubscriber(private val newVo: NewsVO, private val taskListener: ValueListener) : Observer<String> {
            override fun onSubscribe(d: Disposable) {}
            override fun onNext(t: String) {
                newVo.image = t
                taskListener.onValue(t)
            }

            override fun onError(e: Throwable) {
                AppLogger.debug("bbc onError: $e")
            }

            override fun onComplete() {}
        }

        /**
         * Passes null to the listener on any failure.
         */
        class OpenAiResponseSubscriber(private val listener: OpenAiResponseListener) : Observer<OpenAiMessageResponse> {
            override fun onSubscribe(d: Disposable) {}
            override fun onNext(t: OpenAiMessageResponse) {
                listener.onOpenAiResponse(t)
            }

            override fun onError(e: Throwable) {
                listener.onOpenAiResponse(null)
            }

            override fun onComplete() {}
        }

        /**
         * Keeps zip order: the first argument's items, from the BBC feed, come before the
         * second's.
         */
        object MergeListsFunction : (ArrayList<NewsEntity>, ArrayList<NewsEntity>) -> ArrayList<NewsEntity> {
            override fun invoke(u: ArrayList<NewsEntity>, v: ArrayList<NewsEntity>): ArrayList<NewsEntity> {
                val mergedList = ArrayList<NewsEntity>()
                mergedList.addAll(u)
                mergedList.addAll(v)
                return mergedList
            }
        }

        /**
         * Fallback for fetchNewsData: any error becomes one empty list.
         */
        object EmptyListOnError : (Throwable) -> ArrayList<NewsEntity> {
            override fun invoke(it: Throwable): ArrayList<NewsEntity> {
                return ArrayList()
            }
        }
    }
}
