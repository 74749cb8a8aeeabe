/* Stand-in for the SpringView pull-to-refresh library (com.liaoinstan.springview), which no served registry has: called members only. */
package com.liaoinstan.springview.container;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.liaoinstan.springview.widget.SpringView;

/**
 * What a header or footer does during a drag: it makes its view, hears when the drag starts,
 * moves, passes or falls back from the limit, and when loading starts and finishes. The move
 * ratio divides the finger's distance into the distance the view is pulled.
 */
public abstract class DragHandler {
    private SpringView.Type type = SpringView.Type.FOLLOW;
    private float movePara = 2f;

    public void setType(SpringView.Type type) {
        this.type = type;
    }

    public SpringView.Type getType() {
        return type;
    }

    public void setMovePara(float movePara) {
        this.movePara = movePara;
    }

    public float getMovePara() {
        return movePara;
    }

    public abstract View getView(LayoutInflater inflater, ViewGroup container);

    public abstract void onPreDrag(View rootView);

    /** The view is pulled out by dy pixels. */
    public abstract void onDropAnim(View rootView, int dy);

    /** True when the drag falls back below the limit, false when it passes it. */
    public abstract void onLimitDes(View rootView, boolean belowLimit);

    /** Loading starts. */
    public abstract void onStartAnim();

    /** Loading is over. */
    public abstract void onFinishAnim();
}
