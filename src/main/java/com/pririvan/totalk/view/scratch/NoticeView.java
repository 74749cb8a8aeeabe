/*
 * Cycles a list of strings through a TextSwitcher with loaded in and out animations. setMessages
 * shows the first entry and turns running on, which posts rotateTask. While running is true,
 * rotateTask advances to the next index and reposts itself after the interval. setRunning keeps
 * the posted task in step with the flag; the rotation stops when the view detaches or its window
 * is not visible, and resumes when the window becomes visible again.
 */
package com.pririvan.totalk.view.scratch;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pririvan.totalk.R;

import java.util.List;

/**
 * 上下切换的通知栏
 */
public class NoticeView extends TextSwitcher {
    /**
     * 通知文字字体大小
     */
    private float textSize;
    /**
     * 通知文字颜色
     */
    private int textColor;
    /**
     * 文字切换时间
     */
    private int switchIntervalMs;

    private int currentIndex = 0;
    private boolean running = false;

    /**
     * Reposts itself only while running; setRunning(false) removes any pending post, which ends
     * the chain.
     */
    private final Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            if (running) {
                // The next index may exceed the list size; showMessage wraps it with modulo.
                showMessage(currentIndex + 1);
                postDelayed(rotateTask, switchIntervalMs);
            }
        }
    };
    /**
     * 通知文字内容
     */
    private List<String> messages;

    public NoticeView(Context context) {
        this(context, null);
    }

    public NoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float defaultTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, getResources().getDisplayMetrics());

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NoticeView);
        // Attributes are read by raw styleable index; the first value here is the switch animation
        // duration in milliseconds.
        int duration = ta.getInt(0, 500);
        this.switchIntervalMs = ta.getInt(1, 4000);
        this.textColor = ta.getColor(2, Color.WHITE);
        this.textSize = ta.getDimension(3, defaultTextSize);

        ta.recycle();

        // Clamps the interval to at least 1000 ms and the animation to at least 200 ms.
        if (this.switchIntervalMs < 1000) {
            this.switchIntervalMs = 1000;
        }
        if (duration < 200) {
            duration = 200;
        }

        Animation animIn = AnimationUtils.loadAnimation(getContext(), R.anim.anim_bottom_in);
        Animation animOut = AnimationUtils.loadAnimation(getContext(), R.anim.anim_top_out);

        animIn.setDuration(duration);
        animOut.setDuration(duration);

        setInAnimation(animIn);
        setOutAnimation(animOut);
        // setFactory creates the switcher's child TextViews right away, so textSize and textColor
        // must already be set above.
        setFactory(new TextViewFactory()); // View工厂为切换器生成显示文字的views
    }

    private void showMessage(int index) {
        // With no messages, nothing changes; a running rotateTask keeps reposting without effect.
        if (messages == null || messages.size() == 0) {
            return;
        }

        // Wraps around: with 3 messages, index 3 becomes 0.
        currentIndex = index % messages.size();
        String message = messages.get(currentIndex);

        setText(message);
    }

    private void setRunning(boolean value) {
        // The early return keeps rotateTask from being posted twice.
        if (running == value) {
            return;
        }

        running = value;

        if (running) {
            postDelayed(rotateTask, switchIntervalMs);
        } else {
            removeCallbacks(rotateTask);
        }
    }

    public void setMessages(List<String> newMessages) {
        this.messages = newMessages;

        // An empty or null list stops the rotation and leaves the current text on screen.
        if (this.messages == null || this.messages.size() < 1) {
            setRunning(false);
            return;
        }

        this.showMessage(0);
        // If already running, the pending post is kept, so the next switch may come sooner than a
        // full interval after this call.
        this.setRunning(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.setRunning(false);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Any state other than VISIBLE stops the rotation; becoming visible restarts it.
        this.setRunning(visibility == VISIBLE);
    }

    private class TextViewFactory implements ViewSwitcher.ViewFactory {
        @Override
        public View makeView() { // 每次创建都产生一个新的TextView
            TextView textView = new TextView(getContext());

            // Pixel unit because textSize already holds pixels from getDimension or
            // applyDimension.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setTextColor(textColor);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            // -1 is MATCH_PARENT for both width and height.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
            textView.setLayoutParams(params);

            return textView;
        }
    }
}
