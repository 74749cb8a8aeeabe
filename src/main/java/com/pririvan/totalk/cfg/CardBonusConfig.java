/*
 * Keeps card ids and pending bonus ids in one shared-preferences file, with each key made of a
 * prefix and an id and each value holding a product id. Saves and removes work on one key at a
 * time and commit at once. The listing methods scan every entry in the file and choose entries by
 * prefix, or, for product ids, take the values of all entries. A single lazily created instance is
 * shared by all callers.
 */
package com.pririvan.totalk.cfg;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.pririvan.totalk.util.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@linkplain CardBonusConfig} 用于保存/读取刮卡与奖励记录：
 * 键为 card_/bonus_ 前缀加 id，值为关联的 productId；支持保存、查询与移除，并可批量取 ids。
 */
public class CardBonusConfig extends PrefsStore{
    /**
     * The two prefixes keep the two id families apart inside the same file.
     */
    private static final String CARD_KEY_PREFIX = "card_";
    private static final String BONUS_KEY_PREFIX = "bonus_";
    private static final String PREF_NAME = "CardBonusStore";
    private static CardBonusConfig instance;

    private CardBonusConfig(){
        super(PREF_NAME);
    }

    public static CardBonusConfig getInstance() {
        if (instance == null) {
            instance = new CardBonusConfig();
        }
        return instance;
    }

    /**
     * Removes the key only if it is present, and writes at once through commit.
     */
    public void removePendingBonus(String bonusId) {
        String key = BONUS_KEY_PREFIX + bonusId;
        if(getPrefs().contains(key) ) {
            AppLogger.debug("deleteBonusId, bonusId=" + bonusId);
            edit2().remove(key).commit();
        }
    }

    @NonNull
    public List<String> getPendingBonusIds() {
        // Scans every stored entry and strips the prefix from each matching key, so "bonus_42"
        // gives "42". The order follows the map from getAll, not the order of insertion.
        List<String> bonusIds = new ArrayList<>();
        Map<String, ?> map = getPrefs().getAll();
        for (String key : map.keySet()) {
            if (key.startsWith(BONUS_KEY_PREFIX)) {
                String id = key.replace(BONUS_KEY_PREFIX,"");
                bonusIds.add(id);
            }
        }
        return bonusIds;
    }

    public void removeCardId(String cardId) {
        String key = CARD_KEY_PREFIX + cardId;
        if(getPrefs().contains(key)) {
            AppLogger.debug("deleteCardId, cardId=" + cardId);
            edit2().remove(key).commit();
        }
    }

    @NonNull
    public List<String> getCardIds() {
        // Works like getPendingBonusIds for keys with the card prefix; "card_7" gives "7".
        List<String> cardIds = new ArrayList<>();
        Map<String, ?> map = getPrefs().getAll();
        for (String key : map.keySet()) {
            if (key.startsWith(CARD_KEY_PREFIX)) {
                String id = key.replace(CARD_KEY_PREFIX,"");
                cardIds.add(id);
            }
        }
        return cardIds;
    }

    // 获取所有存储的 values (productId) 并去重
    @NonNull
    public List<String> getProductIds() {
        // Collects the values of all entries, card and bonus alike, and drops duplicates by
        // equals. For example, card_1→p1, bonus_9→p1 and card_2→p2 give [p1, p2]. Each value is
        // cast to String, which holds while every write goes through setString.
        List<String> values = new ArrayList<>();
        Map<String, ?> map = getPrefs().getAll();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String value = (String) entry.getValue();
            // 去重：只有当列表中不存在该值时才添加
            if (!values.contains(value)) {
                values.add(value);
            }
        }
        return values;
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        // The listener fires for a change to any key in this file, under either prefix.
        // SharedPreferences holds listeners weakly, so the caller must keep its own reference to
        // the listener.
        getPrefs().registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    public void savePendingBonus(String bonusId, String productId) {
        String key = BONUS_KEY_PREFIX + bonusId;
        AppLogger.debug("savePendingBonus, bonusId=" + bonusId + ", productId=" + productId);
        // Saving a bonus id that already exists overwrites its product id.
        setString(key,productId);
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        getPrefs().unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    public void saveCardId(String cardId, String productId) {
        AppLogger.debug("saveCardId, cardId=" + cardId + ", productId=" + productId);
        // Saving a card id that already exists overwrites its product id.
        setString(CARD_KEY_PREFIX + cardId,productId);
    }
}
