package com.pririvan.totalk.chat

import android.view.MotionEvent
import android.widget.TextView

/**
 * 模拟触发控件长按事件
 */
fun TextView.longPress() {
    requestFocus() //获取焦点
    // Centre of the view, e.g. a width of 200 gives x = 100.
    val x = (width / 2).toFloat()
    val y = (height / 2).toFloat()
    // Down before and up after the long click, so the view sees a complete gesture.
    onTouchEvent(obtainTouchEvent(MotionEvent.ACTION_DOWN, x, y))
    performLongClick() //长按
    onTouchEvent(obtainTouchEvent(MotionEvent.ACTION_UP, x, y))
}

/**
 * 模拟控件事件
 *
 * @param action 控件事件
 * @param x      x坐标
 * @param y      y坐标
 * @return 触屏事件
 */
private fun obtainTouchEvent(action: Int, x: Float, y: Float): MotionEvent {
    return MotionEvent.obtain(0, 0, action, x, y, 0)
}
