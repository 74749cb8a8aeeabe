/*
 * Shares an in-progress flag and a StringBuilder accumulating completion text between observers.
 */
package com.pririvan.totalk.chat.section.me.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

open class OpenAiVM : ViewModel() {

    val isCompletionRequest = MutableLiveData<Boolean>()
    val completion = MutableLiveData(StringBuilder())
}
