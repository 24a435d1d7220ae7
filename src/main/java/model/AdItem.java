/*
 * Plain mutable holder for one promoted app's name, icon link, local icon path, store link and
 * version number, with no logic of its own. Each field stays null or 0 until its setter runs, and
 * only the name, the local icon path and the store link have getters.
 */
package model;

/**
 * One promoted app on the exit page.
 */
public class AdItem {
    private String appName;
    private String appIconLink;
    private String localIconPath;
    private String playStoreLink;
    private int versionNumber;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppIconLink(String appIconLink) {
        this.appIconLink = appIconLink;
    }

    public String getLocalIconPath() {
        return localIconPath;
    }

    public void setLocalIconPath(String localIconPath) {
        this.localIconPath = localIconPath;
    }

    public String getPlayStoreLink() {
        return playStoreLink;
    }

    public void setPlayStoreLink(String playStoreLink) {
        this.playStoreLink = playStoreLink;
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }
}
