/*
 * Parses a JSON array of pushed messages and stores each unseen one by type: inbox SMS and missed
 * calls go straight into MessageStore, while system and assistant messages become drafts and are
 * also saved as received chat messages. run passes the body to handleNoAckMessages, which drops
 * entries without an id, dispatches on type, and broadcasts a message change only when every inbox
 * or missed-call insert succeeded. Duplicates are detected by origin id, so a message pushed twice
 * is stored once.
 */
package com.pririvan.totalk.business;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.database.MessageStore;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.vo.MessageInfoVO;
import com.pririvan.totalk.vo.NoAckMsgVO;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.model.EaseEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

class NoAckMessageTask implements Runnable {

    private String body;

    NoAckMessageTask(String body) {
        super();
        this.body = body;
    }

    /**
     * Any exception, including a JSON parse failure, is logged and ends the whole list; entries
     * already stored stay stored and no broadcast is sent.
     */
    private void handleNoAckMessages(String msgBody) {
        List<NoAckMsgVO> list = new ArrayList<>();

        try {
            List<NoAckMsgVO> msgList = JSON.parseArray(msgBody, NoAckMsgVO.class);

            for (NoAckMsgVO msgVO : msgList) {
                AppLog.debug(">>> parse NoAckMsgVO=" + msgVO);
                String msgId = msgVO.getId();
                if(TextUtils.isEmpty(msgId)) {
                    AppLog.warn("Get id from msg is empty, ignore.");
                    continue;
                }

                AppLog.debug("msgId=" + msgVO.getId() + " add to insert list.");
                list.add(msgVO);
            }

            // An empty array, or one whose entries all lacked an id, ends here without
            // broadcasting.
            if(list.size() == 0) {
                AppLog.debug("No msg need insert ,return.");
                return;
            }

            boolean ret = true;
            MessageStore messageStore = MessageStore.getInstance(App.instance());
            for(NoAckMsgVO vo : list) {
                boolean doRet = true;
                String type = vo.getType();
                // 0: inbox sms, 1: system message, 2: dct assistant message, 3: missed call
                int msgType = -1;
                // An unknown type leaves msgType at -1 and reaches the default branch; a null type
                // makes this string switch throw, which the outer catch handles.
                switch (type) {
                    case "goip_sms_push":
                        msgType = 0;
                        break;
                    case "system_msg_push":
                        msgType = 1;
                        break;

                    case "missed_call_push":
                        msgType = 3;
                        break;

                    case "dct_assistant_push":
                        msgType = 2;
                        break;
                }

                boolean isExist;

                switch (msgType) {
                    case 0:
                    {
                        isExist = messageStore.hasInboxMsgByOriginId(vo.getId());
                        if(!isExist) {
                            AppLog.debug("---> insert inbox sms");
                            doRet = messageStore.insertInboxMsg(vo.getFrom(), vo.getContent(), vo.getTime(), vo.getId());
                        } else {
                            AppLog.debug("---> inbox sms id " + vo.getId() + " exist, ignore.");
                        }
                        break;
                    }

                    case 3:
                    {
                        isExist = messageStore.hasSmsByOriginId(vo.getId());
                        if(!isExist) {
                            AppLog.debug("---> insert missed call msg");
                            doRet = messageStore.insertMissedCall(vo.getFrom(), vo.getTime(), vo.getId());
                        } else {
                            AppLog.debug("---> missed call id " + vo.getId() + " exist, ignore.");
                        }
                        break;
                    }

                    case 1:
                    case 2:
                    {
                        // System and assistant messages never change doRet, so they do not affect
                        // the broadcast decision.
                        handleSystemMessage(vo);
                        break;
                    }

                    default:
                        // ignore
                        AppLog.debug("----> msg is not define, ignore." + vo.toString());
                        break;
                }
                // Skipped duplicates count as success. Example: three new SMS, one insert fails,
                // so ret is false and no broadcast is sent.
                ret &= doRet;

            }
            AppLog.debug("insert msg from list ret=" + ret);

            if(ret) {
                App.sendMsgChangeBroadcast();
            }

        } catch (Exception e) {
            AppLog.error("handle get unread msg result error", e);
        }
    }

    /**
     * Stores a system or assistant push as a draft, then saves it through the chat SDK as a
     * received text message and posts a message_change event; it returns early on an empty id, an
     * existing draft with this origin id, or empty content.
     */
    private void handleSystemMessage(NoAckMsgVO msgVO) {
        String originId = msgVO.getId();
        if(TextUtils.isEmpty(originId)) {
            AppLog.warn("processSystemMessage Get id  is empty, ignore.");
            return;
        }

        Context context = App.instance();
        boolean isExist = MessageStore.getInstance(context)
                .hasDraftMsgByOriginId(originId);

        if (isExist) {
            AppLog.info("OriginId=" + originId + ", already exist, ignore.");
            return;
        }

        AppLog.debug("OriginId=" + originId + " not exist, add it.");

        String msgBody = msgVO.getContent();

        if(TextUtils.isEmpty(msgBody)) {
            AppLog.debug("PushSystemMsgVO  content is empty, ignore");
            return;
        }

        // Encoded content from this sender goes to AppUtils.decodePushMsg and is stored neither as
        // a draft nor as a chat message.
        if(TextUtils.equals(msgVO.getFrom(), "totalk.address.dhn_team")
                && msgBody.startsWith("encode:")) {
            AppLog.warn("DHN_TEAM_ADDRESS content start encode");
            AppUtils.decodePushMsg(msgBody);
            return;
        }

        MessageStore.getInstance(context)
                .insertDraftMsg(msgVO.getFrom(), msgBody, msgVO.getTime(), msgVO.getId());

        // Looked up after the insert, so the draft just written supplies the thread id carried in
        // ext.
        int threadId = MessageStore.getInstance(context)
                .getThreadIdByOriginId(3, originId);

        String fromName;
        String fromGuid;
        // Unknown senders get an empty title and sender id; a null sender makes this switch throw.
        switch (msgVO.getFrom()) {
            case "totalk.address.dhn_team":
                fromName = context.getString(R.string.dhn_team);
                fromGuid = "dhn_team_system_message_id";
                break;
            case "totalk.address.totalk_team":
                fromName = context.getString(R.string.totalk_team);
                fromGuid = "totalk_team_system_message_id";
                break;
            case "totalk.address.dct_assistant":
                fromName = context.getString(R.string.dct_assistant);
                fromGuid = "dct_assistant_system_message_id";
                break;
            default:
                fromName = "";
                fromGuid = "";
        }

        MessageInfoVO adVO = new MessageInfoVO();
        adVO.setBody(msgBody);
        adVO.setTitle(fromName);
        adVO.setExt(threadId + "");
        AppLog.debug("system push adVO: " + adVO);

        // create EMMessage from MessageInfoVO
        String toUser = AppConfig.getInstance().getAccountId().toLowerCase(Locale.ROOT);
        // Reached after the draft is stored, so an empty account id skips only the chat copy and
        // event.
        if(TextUtils.isEmpty(toUser)) {
            return;
        }

        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.addBody(new EMTextMessageBody(JSON.toJSONString(adVO)));
        // A fresh random id per call; repeats are prevented only by the draft check above.
        message.setMsgId(UUID.randomUUID().toString());
        message.setStatus(EMMessage.Status.SUCCESS);
        message.setAttribute("message_show_title_and_body", true);
        message.setAttribute("message_is_SYSTEM", true);
        message.setTo(toUser);
        message.setFrom(fromGuid);

        // save message
        EMClient.getInstance().chatManager().saveMessage(message);

        // notify receive message event
        EaseEvent easeEvent = EaseEvent.create("message_auto_accept", EaseEvent.TYPE.MESSAGE);
        LiveDataBus.getInstance()
                .with("message_change")
                .postValue(easeEvent);
    }

    @Override
    public void run() {
        handleNoAckMessages(body);
    }
}
