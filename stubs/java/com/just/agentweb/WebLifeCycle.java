/* Stand-in for the AgentWeb library's WebLifeCycle: the page's end, which destroys its WebView. */
package com.just.agentweb;

public interface WebLifeCycle {
    void onDestroy();
}
