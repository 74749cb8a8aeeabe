// Stand-in for Tapjoy's TJSetUserIDListener.
package com.tapjoy;

public interface TJSetUserIDListener {
    void onSetUserIDSuccess();

    void onSetUserIDFailure(String message);
}
