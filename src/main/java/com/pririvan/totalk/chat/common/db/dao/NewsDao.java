/*
 * Room data access for the em_user_news table of cached news items: reads return rows newest first
 * by time, inserts skip links already stored, and deleteOldest trims from the other end. Every
 * other method reads or writes one column of the single row found by its unique originalLink.
 */
package com.pririvan.totalk.chat.common.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.pririvan.totalk.chat.common.db.entity.NewsEntity;

import java.util.ArrayList;
import java.util.List;

@Dao
public interface NewsDao {

    @Query("SELECT * FROM em_user_news ORDER BY time DESC")
    List<NewsEntity> getAll();

    @Query("SELECT COUNT(*) FROM em_user_news")
    int getCount();

    /**
     * Pages run newest first, so limit 20 with offset 40 returns the 41st to 60th newest rows, and
     * an offset past getCount returns an empty list.
     */
    @Query("SELECT * FROM em_user_news ORDER BY time DESC LIMIT :limit OFFSET :offset")
    List<NewsEntity> getPage(int limit, int offset);

    //注意，这里只会插入不在database中的新数据
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertAll(ArrayList<NewsEntity> list);

    /**
     * The subquery picks the deleteOldCount rows with the smallest time, so a count of 10 removes
     * the ten oldest items and a count of 0 removes none.
     */
    @Query("DELETE FROM em_user_news WHERE id IN (SELECT id FROM em_user_news ORDER BY time ASC LIMIT :deleteOldCount)")
    void deleteOldest(int deleteOldCount);

    /**
     * The read flag is stored as a string; because originalLink is unique, this and the other
     * update methods change at most one row and return 1 or 0.
     */
    @Query("update em_user_news set isReade = :isRead  where originalLink = :originalLink")
    int updateIsReade(String isRead, String originalLink);

    /**
     * Returns null both when no row has this link and when the row's translate column is null, so
     * callers cannot tell the two apart; the other single-column getters behave the same way.
     */
    @Query("SELECT translate FROM em_user_news  where originalLink = :originalLink")
    String getTranslate(String originalLink);

    @Query("update em_user_news set orgImageDesc = :orgImageDec  where originalLink = :originalLink")
    int updateOrgImageDesc(String orgImageDec,String originalLink);

    @Query("update em_user_news set orgImage = :orgImage  where originalLink = :originalLink")
    int updateOrgImage(String orgImage,String originalLink);

    @Query("SELECT summarize FROM em_user_news  where originalLink = :originalLink")
    String getSummarize(String originalLink);

    @Query("update em_user_news set summarize = :summarize  where originalLink = :originalLink")
    int updateSummarize(String summarize,String originalLink);

    @Query("SELECT authorName FROM em_user_news  where originalLink = :originalLink")
    String getAuthorName(String originalLink);

    @Query("update em_user_news set authorName = :name  where originalLink = :originalLink")
    int updateAuthorName(String name,String originalLink);

    @Query("SELECT authorImage FROM em_user_news  where originalLink = :originalLink")
    String getAuthorImage(String originalLink);

    @Query("update em_user_news set authorImage = :url  where originalLink = :originalLink")
    int updateAuthorImage(String url,String originalLink);

    @Query("SELECT newsDetail FROM em_user_news  where originalLink = :originalLink")
    String getNewsDetail(String originalLink);

    @Query("update em_user_news set newsDetail = :newDetail  where originalLink = :originalLink")
    int updateNewsDetail(String newDetail,String originalLink);

    @Query("SELECT orgImage FROM em_user_news  where originalLink = :originalLink")
    String getOrgImage(String originalLink);

    @Query("update em_user_news set translate = :translate  where originalLink = :originalLink")
    int updateTranslate(String translate,String originalLink);
}
