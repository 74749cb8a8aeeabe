/*
 * Reads the whole message table off the main thread through the process-wide DbHelper and turns
 * each row into a MessageVO, sorted by create_time with the newest first.
 */
package com.pririvan.totalk.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.loader.content.AsyncTaskLoader;

import com.pririvan.totalk.vo.MessageVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads every row of the "message" table, newest first.
 */
public class MessageLoader extends AsyncTaskLoader<List<MessageVO>> {

    public MessageLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Every start forces a fresh query, so a restarted loader reloads the table rather than
        // reusing a previous list.
        forceLoad();
    }

    @Override
    public List<MessageVO> loadInBackground() {
        List<MessageVO> list = new ArrayList<>();
        SQLiteDatabase db = DbHelperFactory.getHelper(getContext()).getReadableDatabase();
        Cursor cursor = db.query("message", new String[]{"title", "msg", "create_time"}, null, null, null, null, "create_time DESC");
        try {
            while (cursor.moveToNext()) {
                MessageVO vo = new MessageVO();
                // Indexes 0, 1 and 2 follow the projection order title, msg, create_time; changing
                // that order means changing these.
                vo.setTitle(cursor.getString(0));
                vo.setMsg(cursor.getString(1));
                vo.setCreateTime(cursor.getLong(2));
                list.add(vo);
            }
        } finally {
            // Closed even if a read throws; an empty table yields an empty list.
            cursor.close();
        }
        return list;
    }
}
