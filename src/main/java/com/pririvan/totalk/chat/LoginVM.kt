/*
 * Holds login and call-related UI state as LiveData and runs the IM login through loginEm. loginEm
 * turns away empty names and a second attempt while emLoginSate is IM_LOGGING. It creates the
 * repository and ChatManager on first use and skips the login when the client is already connected
 * as the same user. Otherwise it fetches and saves the account's config, then hands the name to
 * the repository's loginToIm. emLoginSate therefore moves from IM_LOGGING to IM_LOG_SUCCESS or
 * IM_DISCONNECT, and starts as IM_LOG_SUCCESS if the client is connected when the ViewModel is
 * built.
 */
package com.pririvan.totalk.chat

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pririvan.totalk.App
import com.pririvan.totalk.cfg.ApiUrls
import com.pririvan.totalk.cfg.AppConfig
import com.pririvan.totalk.chat.common.repositories.IMRepository
import com.pririvan.totalk.http.ApiHelper
import com.pririvan.totalk.http.ApiResultException
import com.pririvan.totalk.http.ObjectHttpCallback
import com.pririvan.totalk.util.AppLog
import com.pririvan.totalk.vo.ActivityCmdReceiveVO
import com.pririvan.totalk.vo.ConfigInfoVO
import com.pririvan.totalk.vo.WebChatRowVO
import com.hyphenate.chat.EMClient
import java.util.TreeMap

class LoginVM : ViewModel() {

    /**
     * Stays null until the first accepted loginEm call, which creates it once and keeps it for
     * later calls.
     */
    private var mRepository: IMRepository? = null

    val mShareImagePath = MutableLiveData("")
    val mShareText = MutableLiveData("")
    val mPushWebVO = MutableLiveData<WebChatRowVO>()

    val isNewUser = MutableLiveData(false);
    val isFromThird = MutableLiveData(false);
    val thirdWebUrl = MutableLiveData("");

    val captcha = MutableLiveData(mutableListOf<ActivityCmdReceiveVO>())

    var mCurrentSpeakerType = MutableLiveData(0)

    var sIsBluetoothConnected = MutableLiveData(false)

    var sIsFirstLogin = MutableLiveData(true);

    val audioManager: AudioManager by lazy {
        App.instance().getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    fun loginEm(userName: String) {

        if (TextUtils.isEmpty(userName)) {
            AppLog.debug("IM--> LoginVM, userName isEmpty, ignore")
            return
        }

        // The IM_LOGGING mark rejects overlapping calls. LiveData allows setValue only on the main
        // thread, so other threads post the value instead.
        if (emLoginSate.value != IM_LOGGING) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                emLoginSate.value = IM_LOGGING
            } else {
                emLoginSate.postValue(IM_LOGGING)
            }
        } else {
            AppLog.debug("IM--> LoginVM, loginEm is already logging, ignore")
            return
        }

        if (null == mRepository) {
            mRepository = IMRepository()
            // ChatManager is initialised together with the repository, so it runs once per
            // ViewModel.
            ChatManager.getInstance().init(App.instance())
        }

        // The same connected user reports success without logging in again, and a different
        // connected user is logged out first. A connection with no current user falls through to a
        // normal login.
        if (EMClient.getInstance().isConnected) {
            if (EMClient.getInstance().currentUser != null) {
                if (TextUtils.equals(EMClient.getInstance().currentUser, userName)) {
                    AppLog.debug("IM--> LoginVM, loginEm is Connected, ignore")
                    // This is posted, so on the main thread it lands after the IM_LOGGING value
                    // set synchronously above.
                    emLoginSate.postValue(IM_LOG_SUCCESS)
                    return
                } else {
                    EMClient.getInstance().logout(true)
                }
            }
        }

        AppLog.debug("IM--> LoginVM, loginEm userName: $userName  ")

        // accountId is the only parameter sent with the config request.
        val map = TreeMap<String, String>()
        val accountId = AppConfig.getInstance().accountId
        map["accountId"] = accountId

        // Config is fetched and saved before the IM login, so loginToIm only runs after a parsed
        // config body arrives; a failed request ends the attempt, so a later one is taken.
        ApiHelper.newRequestBuilder()
            .setUrl(ApiUrls.getConfigInfoUrl())
            .setSecurityParams(map)
            .enqueue(object : ObjectHttpCallback<ConfigInfoVO>(ConfigInfoVO::class.java) {
                override fun onBodyParsed(vo: ConfigInfoVO) {
                    AppConfig.getInstance().saveConfigInfo(vo)
                    mRepository?.loginToIm(userName)
                }

                override fun onFailure2(apiException: ApiResultException) {
                    emLoginSate.value = IM_DISCONNECT
                }
            })
    }

    companion object {
        const val IM_LOGGING = 0
        const val IM_LOG_SUCCESS = 1
        const val IM_DISCONNECT = 2
    }

    /**
     * This is declared after loginEm but is still initialised during construction, before any call
     * can read it.
     */
    val emLoginSate = MutableLiveData<Int>(IM_DISCONNECT).also {
        if (EMClient.getInstance().isConnected) {
            it.value = IM_LOG_SUCCESS
        }
    }
}
