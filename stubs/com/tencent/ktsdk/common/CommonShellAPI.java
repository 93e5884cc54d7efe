/*
 * Stand-in for the SDK plug-in's shell API (the SDK plug-in and its servers cannot be had here).
 * The server domain of each environment is a setting: the system properties
 * "ktsdk.domain.test", "ktsdk.domain.prerelease" and "ktsdk.domain.release"; the platform id is
 * "ktsdk.platform_id". The account is the one the sign-in stand-in holds.
 */
package com.tencent.ktsdk.common;

import android.content.Context;

import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.plugupdate.ModuleUpdateListenerImpl;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface;
import com.tencent.moduleupdate.IModuleUpdateListener;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Properties;

public class CommonShellAPI {

    private static final String TAG = "CommonShellAPI";
    /** No account is held, or an argument is empty. */
    public static final int ERROR_NO_ACCOUNT = 1001;
    public static final int ERROR_BAD_ARGUMENT = 1003;

    private static final CommonShellAPI INSTANCE = new CommonShellAPI();

    private TvTencentSdk.SERVER_ENV mServerEnv = TvTencentSdk.SERVER_ENV.SERVER_ENV_RELEASE;

    public static CommonShellAPI getmInstance() {
        return INSTANCE;
    }

    public String getPlatformId() {
        return System.getProperty("ktsdk.platform_id", "");
    }

    private VipchargeInterface.AccountBaseInfo account() {
        return TvTencentSdk.getmInstance().getVipchargeObj().getLoginUserBaseInfo();
    }

    public String getOpenId() {
        VipchargeInterface.AccountBaseInfo account = account();
        return account == null ? "" : account.openId;
    }

    public String getAccessToken() {
        VipchargeInterface.AccountBaseInfo account = account();
        return account == null ? "" : account.accessToken;
    }

    public synchronized void setServerEnv(TvTencentSdk.SERVER_ENV serverEnv) {
        mServerEnv = serverEnv;
        TVCommonLog.i(TAG, "server env " + serverEnv);
    }

    public synchronized String getLicenseDomain() {
        String env = mServerEnv.name().substring("SERVER_ENV_".length()).toLowerCase();
        return System.getProperty("ktsdk.domain." + env, "");
    }

    public void getSKeyAsync(Context context, TvTencentSdk.OnTVSKeyListener listener) {
        VipchargeInterface.AccountBaseInfo account = account();
        if (account == null) {
            listener.OnTVSKeyFaile(ERROR_NO_ACCOUNT, "no account");
        } else {
            listener.OnTVSKeySuccess(digest(account.openId + ":" + account.accessToken));
        }
    }

    public void getVirtualTVSKey(Context context, long vuid, String vtokenKey, String accessToken, TvTencentSdk.OnTVSKeyListener listener) {
        if (vuid <= 0 || vtokenKey == null || vtokenKey.isEmpty() || accessToken == null || accessToken.isEmpty()) {
            listener.OnTVSKeyFaile(ERROR_BAD_ARGUMENT, "vuid, vtoken key and access token are needed");
        } else {
            listener.OnTVSKeySuccess(digest(vuid + ":" + vtokenKey + ":" + accessToken));
        }
    }

    private static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the SDK log kept so far to files/ktsdk_upload.log; the listener hears whether that
     * worked.
     */
    public void uploadUniSdkLog(TvTencentSdk.OnLogUploadListener listener) {
        boolean ok = append("ktsdk_upload.log", TVCommonLog.getKeptLog(), false);
        if (listener != null) {
            listener.onLogUpload(ok);
        }
    }

    /**
     * Keeps each plug-in upgrade report as one line of files/plugin_upgrade_report.log.
     */
    public void reportPluginUpgrade(Context context, String pt, String channel, Properties result) {
        append("plugin_upgrade_report.log", "pt=" + pt + " channel=" + channel + " " + result + "\n", true);
    }

    private static synchronized boolean append(String name, String text, boolean append) {
        Context context = TvTencentSdk.getmInstance().getContext();
        if (context == null) {
            return false;
        }
        try {
            FileWriter out = new FileWriter(new File(context.getFilesDir(), name), append);
            out.write(text);
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void enableAdLog(boolean isOpen) {
        TVCommonLog.i(TAG, "ad log " + (isOpen ? "on" : "off"));
    }

    /**
     * Loads the player's native modules through the shell's module loader, as the SDK does;
     * true when the core module loaded.
     */
    public boolean initPlayerSdk() {
        IModuleUpdateListener loader = new ModuleUpdateListenerImpl();
        boolean core = loader.LoadUpdateLibrary("player_core", "libPlayerCore.so");
        loader.LoadUpdateLibrary("p2p", "libp2pproxy.so");
        loader.LoadUpdateLibrary("ckey", "libckeygenerator.so");
        TVCommonLog.i(TAG, "player sdk core loaded: " + core);
        return core;
    }

    /**
     * Times one download from the server domain on a thread of its own and logs it.
     */
    public void startCheckSpeed(Context context) {
        final String domain = getLicenseDomain();
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                long bytes = 0;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL("https://" + domain + "/").openConnection();
                    InputStream in = connection.getInputStream();
                    byte[] buf = new byte[8192];
                    int read;
                    while ((read = in.read(buf)) > 0) {
                        bytes += read;
                    }
                    in.close();
                    long ms = Math.max(1, System.currentTimeMillis() - start);
                    TVCommonLog.i(TAG, "speed check " + bytes + " bytes in " + ms + " ms, " + (bytes * 1000 / ms) + " B/s");
                } catch (Exception e) {
                    TVCommonLog.i(TAG, "speed check failed: " + e);
                }
            }
        }, "check_speed").start();
    }
}
