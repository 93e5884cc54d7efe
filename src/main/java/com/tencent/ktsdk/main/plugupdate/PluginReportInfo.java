/*
 * Bundles one status report: an int code, the PluginInfo it concerns and a message, with plain
 * getters and setters and no checks on any value.
 */
package com.tencent.ktsdk.main.plugupdate;

public class PluginReportInfo {

    private int code;
    private PluginInfo pluginInfo;
    private String message;

    /**
     * Leaves code at 0 and pluginInfo and message null.
     */
    public PluginReportInfo() {

    }

    /**
     * Stores the arguments as given, so a null pluginInfo or message is kept.
     */
    public PluginReportInfo(int code, PluginInfo pluginInfo, String message) {
        this.code = code;
        this.pluginInfo = pluginInfo;
        this.message = message;
    }

    /**
     * 上报状态码
     */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public PluginInfo getPluginInfo() {
        return pluginInfo;
    }

    public void setPluginInfo(PluginInfo pluginInfo) {
        this.pluginInfo = pluginInfo;
    }

    /**
     * 上报信息
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
