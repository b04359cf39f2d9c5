/*
 * Holds a notice's ID, content and publish date as strings, set and read through plain accessors;
 * nothing here parses or checks them.
 */
package com.norrozo.yuantai.bean;

/**
 * 公告
 */
public class Notice {
    private String noticeId;
    private String title;
    private String noticeContent;
    private String publicDate;

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public String getNoticeId() {
        return noticeId;
    }

    public void setNoticeContent(String noticeContent) {
        this.noticeContent = noticeContent;
    }

    public String getNoticeContent() {
        return noticeContent;
    }

    public void setPublicDate(String publicDate) {
        this.publicDate = publicDate;
    }

    public String getPublicDate() {
        return publicDate;
    }

}
