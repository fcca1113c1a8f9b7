/*
 * Mutable pair of flags for a landing page, one set once loading has finished and one once it is
 * closed; both start false.
 */
package com.calsator.libs.event;

/**
 * 落地页事件：页面加载完成后的点击、关闭
 */
public class HtmlEvent {
    private boolean pageFinished;
    private boolean closed;

    public boolean isPageFinished() {
        return pageFinished;
    }

    public void setPageFinished(boolean pageFinished) {
        this.pageFinished = pageFinished;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
