/*
 * Tracks the soft keyboard's height and reports it to a listener only when it changes. On every
 * global layout pass of the activity's content view, it measures how far the content's bottom lies
 * below the window's visible frame. The last height is held in one companion field that all
 * registrations share. The listener returned by registration must be handed back to unregister. It
 * also shows or hides the keyboard for a given field.
 */
package com.pririvan.totalk.util

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * 检测键盘状态
 */
class KeyboardUtils {

    companion object {
        /**
         * Last measured height; comparing against it lets only changes reach the listener.
         */
        private var keyboardHeight = 0

        private fun computeKeyboardHeight(activity: Activity): Int {
            val content = activity.findViewById<View>(android.R.id.content)!!
            val r = Rect()
            content.getWindowVisibleDisplayFrame(r)
            // The visible frame shrinks when the keyboard covers the window: content bottom 2000
            // with visible bottom 1200 gives 800, and equal bottoms give 0.
            return content.bottom - r.bottom
        }

        private fun dispatchHeightChange(listener: KeyboardHeightListener?, activity: Activity) {
            if (listener == null) {
                return
            }
            val currentKeyboardHeight = computeKeyboardHeight(activity)
            // Layout passes fire often, so this comparison suppresses repeats; the field is
            // updated after the callback returns.
            if (keyboardHeight != currentKeyboardHeight) {
                listener.onKeyboardHeightChanged(currentKeyboardHeight)
                keyboardHeight = currentKeyboardHeight
            }
        }

        fun registerSoftInputChangedListener(activity: Activity, listener: KeyboardHeightListener?): OnGlobalLayoutListener {
            val content = activity.findViewById<View>(android.R.id.content)!!
            // Measuring before attaching means the first layout pass reports nothing unless the
            // height has already moved.
            keyboardHeight = computeKeyboardHeight(activity)
            // The caller must keep this exact object so unregisterSoftInputChangedListener can
            // remove it.
            val layoutListener = OnGlobalLayoutListener { dispatchHeightChange(listener, activity) }
            content.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            return layoutListener
        }

        fun unregisterSoftInputChangedListener(activity: Activity, listener: OnGlobalLayoutListener) {
            val content = activity.findViewById<View>(android.R.id.content)!!
            content.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }

        /**
         * Focuses the field and opens the soft keyboard on it.
         */
        @JvmStatic
        fun showSoftInput(activity: Activity, editText: EditText) {
            editText.requestFocus()
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The field takes focus first so the request targets it; SHOW_IMPLICIT asks for the
            // keyboard without forcing it.
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }

        /**
         * Closes the soft keyboard that the field holds.
         */
        @JvmStatic
        fun hideSoftInput(activity: Activity, editText: EditText) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides through the field's window token with no extra flags.
            imm.hideSoftInputFromWindow(editText.windowToken, 0)
        }
    }
    /**
     * Receives the new height in pixels whenever it differs from the previous one.
     */
    interface KeyboardHeightListener {
        fun onKeyboardHeightChanged(height: Int)
    }
}
