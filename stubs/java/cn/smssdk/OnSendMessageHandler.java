// Stands in for the MobTech SMS SDK (cn.smssdk), which no public repository serves.
package cn.smssdk;

/** Asked before a code is sent; answering true stops the sending. */
public interface OnSendMessageHandler {
    boolean onSendMessage(String country, String phone);
}
