package com.pririvan.totalk.view.swiperecyclerview.footerView;

/**
 * These are the events a footer reacts to while a list loads more items.
 */
public interface FooterViewListener {


    /**
     * 正在加载更多
     */
    void onLoadingMore();

    /**
     * 网络状态改变
     *
     * @param isConnected true 连接可用  false 网络不可用
     */
    void onNetChange(boolean isConnected);

    /**
     * 没有更多
     */
    void onNoMore(CharSequence noMore);

    /**
     * 加载异常
     */
    void onError(CharSequence error);

}
