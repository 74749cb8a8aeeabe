package com.beltanex.sdk;

/**
 * 此接口用在进行会议服务的监听器.
 * <p>
  *  <pre><code>
 * FYConferenceListener listener = new FYConferenceListener() {
 *      &#064;Override
 *      public void onConferenceJoinSuccessful(String conferenceId) {
 *              // 加入会议成功，conferenceId为会议ID
 *      }
 *      &#064;Override
 *      public void onConferenceFailed(FYError error) {
 *              // 错误回调
 *      }
 *      &#064;Override
 *      public void onConferenceRunning() {
 *              // 会话接通，会议正常进行
 *      }
 *      &#064;Override
 *      public void onConferenceEnd() {
 *              // 会话断开，会议结束
 *      }
 * }
 * </code></pre>
 * </p>
 * <p>
 * onConferenceJoinSuccessful->onConferenceRunning->onConferenceEnd
 * </p>
 */
public interface FYConferenceListener {

    /**
     * 此方法用来实现请求接入会议成功的接口
     *
     * @param conferenceId String.用来接入的会议ID
     */
    void onConferenceJoinSuccessful(String conferenceId);

    /**
     * 此方法用来实现接口请求返回失败的接口
     *
     * @param error {@link FYError}
     */
    void onConferenceFailed(FYError error);

    /**
     * 此方法用来实现会话接通事件的接口,表示会议已开始.
     */
    void onConferenceRunning();

    /**
     * 此方法用来实现会话结束事件的接口,表示会议已结束.
     */
    void onConferenceEnd();

}
