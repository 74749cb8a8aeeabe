package com.pririvan.totalk.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.vo.CoversationListVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the conversation list with one entry per message thread.
 */
public class ConversationsLoader extends ListBaseLoader<CoversationListVO> {

    private Context mContext;

    public ConversationsLoader(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    public List<CoversationListVO> loadInBackground() {
        Cursor cursor = null;
        List<CoversationListVO> list = new ArrayList<CoversationListVO>();

        try {
            cursor = MessageStore.getInstance(mContext).queryAllThreads();
            if (cursor == null) {
                // A null cursor yields an empty list rather than null.
                return list;
            }

            if (cursor.moveToFirst()) {
                do {
                    String addrss = cursor.getString(cursor.getColumnIndex("address"));

                    String body = cursor.getString(cursor.getColumnIndex("snippet")).trim();
                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                    int read = cursor.getInt(cursor.getColumnIndex("read"));
                    int _id = cursor.getInt(cursor.getColumnIndex("_id"));

                    CoversationListVO CoverSationListVO = new CoversationListVO();
                    CoverSationListVO.setAddress(addrss);
                    CoverSationListVO.setBody(body);
                    CoverSationListVO.setDate(date);
                    CoverSationListVO.setRead(read);
                    CoverSationListVO.setThreadId(_id);

                    // Built-in system conversations are not listed
                    if (TextUtils.equals(addrss, "totalk.address.totalk_team") ||
                            TextUtils.equals(addrss, "totalk.address.dhn_team") ||
                            TextUtils.equals(addrss, "totalk.address.dct_assistant")) {
                        // continue inside do-while still runs moveToNext(), so skipping a system
                        // address does not end the loop.
                        continue;
                    }
                    list.add(CoverSationListVO);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.error("ConversationsLoader loadInBackground ==> " + e);
        }

        // After an exception, the entries gathered before it are still returned.
        return list;
    }
}
