/*
 * Holds the state of one package download: its identity (package name, version, channel), source
 * URL, local path, length counters, percentage progress and a status code from the STATUS_
 * constants. The string getters replace a null field with "" and store it, so the field stays
 * non-null after the first get. getProgress clamps the stored value into 0..100 and writes it
 * back. All fields are public, so direct reads skip this normalization and can see null or
 * out-of-range values.
 */
package com.calsator.libs.bean;

import java.io.Serializable;

public class DownloadBean implements Serializable {
    /**
     * 状态
     */

    /**
     * 空闲状态
     */
    public static final int STATUS_DEFAULT = 0;

    /**
     * 等待，已经进入下载队列
     */
    public static final int STATUS_WAITING = 1;
    /**
     * 开始
     */
    public static final int STATUS_STARTED = 2;
    /**
     * 下载中
     */
    public static final int STATUS_LOADING = 3;
    /**
     * 成功，未安装
     */
    public static final int STATUS_SUCCESS = 4;
    /**
     * 完成，已安装
     */
    public static final int STATUS_FINISHED = 5;
    /**
     * 取消下载
     */
    public static final int STATUS_CANCELLED = 6;
    /**
     * 出错
     */
    public static final int STATUS_ERROR = 7;

    /**
     * Direct reads can return null; only getPkgName substitutes "".
     */
    public String pkgName;//包名
    public int version;//版本号
    public String url;//路径
    public String path;//下载路径
    /**
     * Stored as given; no shown code derives progress from current and length, so setProgress must
     * be fed separately.
     */
    public long length;//总长度
    public long current;//开始点
    public int progress;//当前进度
    /**
     * Meant to hold one of STATUS_DEFAULT..STATUS_ERROR (0-7), but setStatus accepts any int
     * unchecked.
     */
    public int status;//任务下载状态
    /**
     * Starts equal to POSTFIX_APK and changes only through setPostfix or direct assignment.
     */
    public String postfix = ".apk";//文件后缀 .apk .cx
    public String org;
    public String channel;//广告渠道ID

    public boolean isPreInstall() {
        return preInstall;
    }

    public void setPreInstall(boolean preInstall) {
        this.preInstall = preInstall;
    }

    /**
     * Public field backing isPreInstall/setPreInstall; it can also be written directly.
     */
    public boolean preInstall;

    /**
     * 默认后缀 apk
     */
    public static final String POSTFIX_APK = ".apk";
    /**
     * 默认后缀 .cx
     */
    public static final String POSTFIX_CX = ".cx";


    public String getPkgName() {
        // The getter writes "" back into the field, so a later toString prints pkgName='' instead
        // of 'null'.
        if (pkgName == null) {
            pkgName = "";
        }
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getUrl() {
        if (url == null) {
            url = "";
        }
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        if (path == null) {
            path = "";
        }
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getCurrent() {
        return current;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public int getProgress() {
        // The clamp is written back: a stored 130 becomes and returns 100, and -5 becomes 0.
        // setProgress itself stores raw values.
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getPostfix() {
        // After setPostfix(null), this returns "" rather than falling back to ".apk".
        if (postfix == null) {
            postfix = "";
        }
        return postfix;
    }

    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }

    public String getOrg() {
        if (org == null) {
            org = "";
        }
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getChannel() {
        if (channel == null) {
            channel = "";
        }
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }


    @Override
    public String toString() {
        // Reads the fields directly, so a null field never passed through its getter prints as
        // 'null', and unclamped progress prints its raw value.
        return "DownloadBean{" +
                "pkgName='" + pkgName + '\'' +
                ", version=" + version +
                ", url='" + url + '\'' +
                ", path='" + path + '\'' +
                ", length=" + length +
                ", current=" + current +
                ", progress=" + progress +
                ", status=" + status +
                ", postfix='" + postfix + '\'' +
                ", org='" + org + '\'' +
                ", channel='" + channel + '\'' +
                ", preInstall=" + preInstall +
                '}';
    }
}
