/*
 * Runs MessageStore.queryMissedCalls in the background and copies each row's id, type, address,
 * date and body into a MessageModel. Origin id and status are not read. The list is kept in
 * ListBaseLoader's tempList cache for later redelivery.
 */
package com.pririvan.totalk.database;

import android.content.Context;
import android.database.Cursor;

import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.vo.MessageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads missed calls as MessageModel entries.
 */
public class MissedCallLoader extends ListBaseLoader<MessageModel> {

    public MissedCallLoader(Context context) {
        super(context);
    }

    @Override
    public List<MessageModel> loadInBackground() {
        Cursor cursor = null;
        try {
            ArrayList<MessageModel> list = new ArrayList<MessageModel>();
            // The query must return the _id, msg_type, address, date and body columns, since each
            // is looked up by name on every row.
            cursor = MessageStore.getInstance(getContext()).queryMissedCalls();
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                int msgType = cursor.getInt(cursor.getColumnIndex("msg_type"));
                String address = cursor.getString(cursor.getColumnIndex("address"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                String body = cursor.getString(cursor.getColumnIndex("body"));

                MessageModel callModel = new MessageModel();
                callModel.setId(id);
                callModel.setMsgType(msgType);
                callModel.setAddress(address);
                callModel.setDate(date);
                callModel.setBody(body);
                list.add(callModel);
            }
            // Set only after every row is read, so a failure part way through leaves the previous
            // cache unchanged.
            tempList = list;
        } catch (Exception e) {
            // Errors are logged only at debug level; the method then returns the previous cached
            // list, or null if there is none.
            AppLogger.debug("queryAllMissedCall error", e);
        } finally {
            // Closed here because the copied models are all that leave this method.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return tempList;
    }
}
