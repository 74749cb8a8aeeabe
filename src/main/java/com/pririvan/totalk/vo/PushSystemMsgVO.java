/*
 * Carries one system push message: its id, its source, its content in a default form and in
 * Chinese, and a numeric time, all set and read through plain accessors.
 */
package com.pririvan.totalk.vo;

public class PushSystemMsgVO {

  /**
   * 消息 id
   */
  private String id;

  /**
   * 消息来源
   */
  private String from;

  /**
   * 消息内容
   */
  private String content;

  /**
   * 消息内容 - 中文
   */
  private String contentZh;

  /**
   * 消息时间
   */
  private long time;

  public String getContent() {
    return content;
  }

  public String getContentZh() {
    return contentZh;
  }

  public String getFrom() {
    return from;
  }

  public String getId() {
    return id;
  }

  public long getTime() {
    return time;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public void setContentZh(String contentZh) {
    this.contentZh = contentZh;
  }

  public void setFrom(String from) {
    this.from = from;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setTime(long time) {
    this.time = time;
  }

  @Override
  public String toString() {
    // Builds a debug string under the label PushMsgSmsVO. String fields are wrapped in single
    // quotes and a null one prints as null, while time is printed as a bare number.
    return "PushMsgSmsVO{" +
        "id='" + id + '\'' +
        ", from='" + from + '\'' +
        ", content='" + content + '\'' +
        ", contentZh='" + contentZh + '\'' +
        ", time=" + time +
        '}';
  }
}
