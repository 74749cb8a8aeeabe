/* Stand-in for the SpringView pull-to-refresh library (com.liaoinstan.springview), which no served registry has: called members only. */
package com.liaoinstan.springview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.liaoinstan.springview.container.BaseFooter;
import com.liaoinstan.springview.container.BaseHeader;
import com.liaoinstan.springview.container.DragHandler;

/**
 * A pull-to-refresh container: the content it holds can be pulled down to show the header or up
 * to show the footer. Released past the limit, the header asks the listener to refresh and the
 * footer to load more; onFinishFreshAndLoad() closes both.
 */
public class SpringView extends LinearLayout {

    public enum Type {
        OVERLAP, FOLLOW
    }

    public interface OnFreshListener {
        void onRefresh();

        void onLoadmore();
    }

    private static final int LIMIT_DP = 60;

    private BaseHeader header;
    private BaseFooter footer;
    private View headerView;
    private View footerView;
    private OnFreshListener listener;
    private final int touchSlop;
    private final int limit;
    private float downY;
    private boolean dragging;
    private boolean pastLimit;
    private DragHandler active;
    private View activeView;

    public SpringView(Context context) {
        this(context, null);
    }

    public SpringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        limit = (int) (LIMIT_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setHeader(BaseHeader header) {
        if (headerView != null) {
            removeView(headerView);
        }
        this.header = header;
        headerView = header.getView(LayoutInflater.from(getContext()), this);
        headerView.setVisibility(GONE);
        addView(headerView, 0);
    }

    public void setFooter(BaseFooter footer) {
        if (footerView != null) {
            removeView(footerView);
        }
        this.footer = footer;
        footerView = footer.getView(LayoutInflater.from(getContext()), this);
        footerView.setVisibility(GONE);
        addView(footerView);
    }

    public void setListener(OnFreshListener listener) {
        this.listener = listener;
    }

    /** Ends refreshing and loading: the header and footer finish and close. */
    public void onFinishFreshAndLoad() {
        if (header != null) {
            header.onFinishAnim();
            // Closing only hides the views, with no spring-back animation as in the real
            // SpringView.
            headerView.setVisibility(GONE);
        }
        if (footer != null) {
            footer.onFinishAnim();
            footerView.setVisibility(GONE);
        }
        active = null;
        activeView = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && active == null) {
            float dy = event.getY() - downY;
            // Any move past the touch slop starts a drag here, even when the content is scrolled
            // away from its top or bottom; the real SpringView first checks that the child cannot
            // scroll further.
            if (Math.abs(dy) > touchSlop && startDrag(dy > 0)) {
                dragging = true;
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    float dy = event.getY() - downY;
                    dragging = Math.abs(dy) > touchSlop && active == null && startDrag(dy > 0);
                }
                if (dragging) {
                    drag(event.getY() - downY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release();
                }
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private boolean startDrag(boolean down) {
        active = down ? header : footer;
        activeView = down ? headerView : footerView;
        if (active == null) {
            activeView = null;
            return false;
        }
        pastLimit = false;
        active.onPreDrag(activeView);
        activeView.setVisibility(VISIBLE);
        return true;
    }

    private void drag(float fingerDistance) {
        // The handler's Type, OVERLAP or FOLLOW, is never read here, so both behave alike. The
        // content is not moved by the drag as it is in the real SpringView.
        int dy = (int) (Math.abs(fingerDistance) / active.getMovePara());
        active.onDropAnim(activeView, dy);
        boolean nowPast = dy >= limit;
        if (nowPast != pastLimit) {
            pastLimit = nowPast;
            active.onLimitDes(activeView, !nowPast);
        }
    }

    private void release() {
        if (!pastLimit) {
            // A drag released short of the limit only hides the view; the real SpringView animates
            // it back.
            activeView.setVisibility(GONE);
            active = null;
            activeView = null;
            return;
        }
        active.onStartAnim();
        if (listener != null) {
            if (active == header) {
                listener.onRefresh();
            } else {
                listener.onLoadmore();
            }
        }
    }
}
