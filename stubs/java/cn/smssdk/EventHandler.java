// Stands in for the MobTech SMS SDK (cn.smssdk), which no public repository serves.
package cn.smssdk;

/** Hears the results of the SDK's requests. */
public class EventHandler {
    public void afterEvent(int event, int result, Object data) {
    }
}
