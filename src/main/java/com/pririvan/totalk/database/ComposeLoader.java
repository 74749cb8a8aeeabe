/*
 * Loads one conversation thread from MessageStore and copies each cursor row into a MessageModel,
 * with the date ordering chosen by the caller. The list is cached in the inherited tempList, so
 * ListBaseLoader can deliver it again without a new query.
 */
package com.pririvan.totalk.database;

import android.content.Context;
import android.database.Cursor;

import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.vo.MessageModel;

import java.util.ArrayList;
import java.util.List;

public class ComposeLoader extends ListBaseLoader<MessageModel> {
    private int mThreadId;
    /**
     * Passed straight to queryMsgsByThread to choose ascending or descending date order.
     */
    private boolean mDateAsc;

    public ComposeLoader(Context context, int threadId, boolean dateAsc) {
        super(context);
        mThreadId = threadId;
        mDateAsc = dateAsc;
    }

    @Override
    public List<MessageModel> loadInBackground() {
        Cursor cursor = null;

        try{
            ArrayList<MessageModel> list = new ArrayList<MessageModel>();
            cursor = MessageStore.getInstance(getContext()).queryMsgsByThread(mThreadId,mDateAsc);
            // Columns are looked up by name on every row, so the query must return _id, msg_type,
            // address, origin_id, date, body and status.
            while (cursor.moveToNext()){
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                int msgType = cursor.getInt(cursor.getColumnIndex("msg_type"));
                String address = cursor.getString(cursor.getColumnIndex("address"));
                String originId = cursor.getString(cursor.getColumnIndex("origin_id"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                String body = cursor.getString(cursor.getColumnIndex("body"));
                int status = cursor.getInt(cursor.getColumnIndex("status"));

                MessageModel model = new MessageModel();
                model.setId(id);
                model.setMsgType(msgType);
                model.setAddress(address);
                model.setDate(date);
                model.setBody(body);
                model.setOriginId(originId);
                model.setStatus(status);
                // Every loaded message starts with its status indicator hidden.
                model.setStatusVisible(false);
                list.add(model);
            }
            // The cache is replaced only after the whole cursor has been read. After a failure the
            // method returns the previous list, or null if nothing has loaded yet.
            tempList = list;
        }catch (Exception e) {
            AppLogger.error("queryMsgByThreadId error", e);
        } finally {
            // The cursor is closed here because its data now lives in the models and only the list
            // is handed out.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return tempList;
    }
}
