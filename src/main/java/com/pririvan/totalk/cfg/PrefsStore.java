/*
 * Forms the base of the prefs-backed stores: it opens one named SharedPreferences file on first
 * use and gives typed reads and writes over it. Each read returns the given default when the key
 * is missing or the read throws. Each write commits at once, and a failure is only logged, so
 * callers never see it.
 */
package com.pririvan.totalk.cfg;

import android.content.Context;
import android.content.SharedPreferences;

import com.pririvan.totalk.App;
import com.pririvan.totalk.util.AppLogger;

/**
 * {@linkplain PrefsStore} 抽象出对 {@link SharedPreferences} 的读取/写入能力：
 * 集中管理 getPrefs()/edit2()，并封装不同类型的 set/get（int/boolean/long/string），
 * 统一异常处理：读取失败返回默认值，写入失败仅记录日志。
 */
abstract class PrefsStore {

    private final String prefName;
    /**
     * Filled by getPrefs on first use and reused after that.
     */
    private SharedPreferences prefs = null;

    PrefsStore(String prefName) {
        this.prefName = prefName;
    }

    void setInt(String name, int value) {
        try {
            edit2().putInt(name, value).commit();
        } catch (Exception err) {
            AppLogger.error("setInt error",err);
        }
    }

    /**
     * Returns the default when the key is missing or the read throws, for example a
     * ClassCastException when the key holds another type.
     */
    boolean getBoolean2(String key, boolean defLong) {
        try {
            return getPrefs().getBoolean(key, defLong);
        }catch (Exception err){
            AppLogger.error("getLong error",err);
        }
        return defLong;
    }

    /**
     * Each call opens a new editor, so a caller chains its changes onto that one editor before
     * committing.
     */
    SharedPreferences.Editor edit2() {
        return getPrefs().edit();
    }

    int getInt2(String name, int defInt){
        try {
            return getPrefs().getInt(name,defInt);
        } catch (Exception err) {
            AppLogger.error("getInt error",err);
        }
        return defInt;
    }

    long getLong2(String name, long defLong) {
        try {
            return getPrefs().getLong(name, defLong);
        } catch (Exception err) {
            AppLogger.error("getLong error",err);
        }
        return defLong;
    }

    String getString2(String key, String defStr) {
        try {
            return getPrefs().getString(key, defStr);
        } catch (Exception err) {
            AppLogger.error("getString error",err);
        }
        return defStr;
    }

    SharedPreferences getPrefs() {
        // Opened from App.instance() in private mode on first use, so the application instance
        // must exist before any read or write.
        if (prefs == null) {
            prefs = App.instance().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    void putFalse(String key) {
        try {
            // Works the same as setBoolean(key, false).
            edit2().putBoolean(key, false).commit();
        } catch (Exception err) {
            AppLogger.error("setLong error",err);
        }
    }

    void setBoolean(String key, boolean value) {
        try {
            // commit writes to disk on the calling thread before it returns; a thrown error is
            // only logged.
            edit2().putBoolean(key, value).commit();
        } catch (Exception err) {
            AppLogger.error("setLong error",err);
        }
    }

    void setLong(String key, long value){
        try {
            edit2().putLong(key, value).commit();
        } catch (Exception err) {
            AppLogger.error("setLong error",err);
        }
    }

    void setString(String key, String value) {
        try {
            edit2().putString(key, value).commit();
        } catch (Exception err) {
            AppLogger.error("setString error",err);
        }
    }
}
