/*
 * Holds the options for opening the in-app browser as an immutable value: a title, whether the up
 * button is enabled, the appendCID and appendImanaraID flags, and a window ID. The nested Builder
 * collects the same five values through chainable setters and passes them in order to the
 * constructor. The constructor logs every value except the up-button flag before storing it.
 */
package com.lv.imanara.core.module.data;

import com.lv.imanara.core.base.util.LogUtil;

public class InternalWebBrowserSetting {

    final String title;
    final boolean upButtonEnable;
    final boolean appendCID;
    final boolean appendImanaraID;
    final String windowID;

    public InternalWebBrowserSetting(String title, boolean upButtonEnable, boolean appendCID, boolean appendImanaraID, String windowID){
        LogUtil.d("InternalWebBrowserSetting title:" + title);
        LogUtil.d("InternalWebBrowserSetting appendCID:" + appendCID);
        LogUtil.d("InternalWebBrowserSetting appendImanaraID:" + appendImanaraID);
        LogUtil.d("InternalWebBrowserSetting windowID:" + windowID);
        this.title = title;
        this.upButtonEnable = upButtonEnable;
        this.appendCID = appendCID;
        this.appendImanaraID = appendImanaraID;
        this.windowID = windowID;
    }

    public String getTitle() {
        return title;
    }

    public boolean isUpButtonEnable() {
        return upButtonEnable;
    }

    public boolean isAppendCID() {
        return appendCID;
    }

    public boolean isAppendImanaraID() {
        return appendImanaraID;
    }

    public String getWindowID() {
        return windowID;
    }

    /**
     * Unset fields keep Java defaults, so create() with no setters yields a null title, a null
     * window ID and all three flags false. One Builder can be reused, and each create() takes the
     * values it holds at that moment.
     */
    public static class Builder{

        private String title;

        private boolean upButtonEnable;

        private boolean appendCID;

        private boolean appendImanaraID;

        private String windowID;

        public Builder setTitle(String title){
            this.title = title;
            return this;
        }

        public Builder setUpButtonEnable(boolean upButtonEnable){
            this.upButtonEnable = upButtonEnable;
            return this;
        }

        public Builder setAppendCID(boolean appendCID){
            this.appendCID = appendCID;
            return this;
        }

        public Builder setAppendImanaraID(boolean appendImanaraID){
            this.appendImanaraID = appendImanaraID;
            return this;
        }

        public Builder setWindowID(String windowID){
            this.windowID = windowID;
            return this;
        }

        public InternalWebBrowserSetting create(){
            return new InternalWebBrowserSetting(title, upButtonEnable, appendCID, appendImanaraID, windowID);
        }
    }

}
