/*
 * Loads one thread's messages from MessageDatabase into MessageModel objects on a background
 * thread and delivers the list through ListLoaderBase. The swapData and releaseData overrides only
 * delegate to the base class.
 */
package com.pririvan.totalk.database;

import android.content.Context;
import android.database.Cursor;

import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.vo.MessageModel;

import java.util.ArrayList;
import java.util.List;

public class MessageLoader extends ListLoaderBase {
    /**
     * Fixed for the life of the loader, so showing another thread needs a new loader.
     */
    private int threadId;

    @Override
    public void swapData(List list) {
        super.swapData(list);
    }

    @Override
    public void releaseData(List list) {
        super.releaseData(list);
    }

    public MessageLoader(Context context, int threadId) {
        super(context);
        this.threadId = threadId;
    }

    @Override
    public Object loadInBackground() {
        return loadMessages();
    }

    /**
     * On any exception this returns whatever this.list already held: null before the first
     * successful load, or the last list delivered.
     */
    public List<MessageModel> loadMessages() {
        Cursor cursor = null;
        try {
            List<MessageModel> list = new ArrayList<MessageModel>();
            MessageDatabase mDb = MessageDatabase.getInstance(getContext());
            cursor = mDb.queryMsgsByThread(threadId, true);
            // Column indexes are looked up on every row; a missing column gives -1 and throws,
            // which lands in the catch.
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor
                        .getColumnIndex("_id"));
                int msgType = cursor.getInt(cursor
                        .getColumnIndex("msg_type"));
                String address = cursor.getString(cursor
                        .getColumnIndex("address"));
                String originId = cursor.getString(cursor
                        .getColumnIndex("origin_id"));
                long date = cursor.getLong(cursor
                        .getColumnIndex("date"));
                String body = cursor.getString(cursor
                        .getColumnIndex("body"));
                int status = cursor.getInt(cursor
                        .getColumnIndex("status"));

                MessageModel msgModel = new MessageModel();
                msgModel.setId(id);
                msgModel.setMsgType(msgType);
                msgModel.setAddress(address);
                msgModel.setDate(date);
                msgModel.setBody(body);
                msgModel.setOriginId(originId);
                msgModel.setStatus(status);
                // Every message starts with its status hidden.
                msgModel.setStatusVisible(false);

                list.add(msgModel);
            }
            // Assigned on the loader thread before delivery; swapData assigns the same list again
            // when the result arrives.
            this.list = list;
        } catch (Exception e) {
            Logger.debug("queryMsgByThreadId error", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return this.list;
    }
}
