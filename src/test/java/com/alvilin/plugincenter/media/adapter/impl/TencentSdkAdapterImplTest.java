/*
 * Drives the QQSdkAdapter from RootMediaAdapterImpl through init, account, billing, identity,
 * reporting, key and log jobs. Each job is checked against the lines its listeners add to mHeard,
 * or against files the SDK writes in the app's files folder. Every test calls init first, which
 * records "loaded" as mHeard's first line, so each expected list begins with it. The SDK instance
 * is reached through the static getmInstance, so account tests log out first, and tests that hold
 * an account log out at the end. Some tests set system properties that later show up as the
 * platform id and the server domains.
 */
package com.alvilin.plugincenter.media.adapter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.alvilin.media.tencent.QQSdkAdapter;
import com.tencent.ktsdk.main.TvTencentSdk;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TencentSdkAdapterImplTest {

    private Context mContext;
    private QQSdkAdapter mAdapter;
    /**
     * A fresh list per test, since JUnit makes a new instance for each test method.
     */
    private final List<String> mHeard = new ArrayList<String>();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mAdapter = new RootMediaAdapterImpl(mContext).getQQSdkAdapter();
    }

    private void init() {
        // "[loaded]" is asserted right after init returns, so the load callback comes during the
        // initQQSdk call.
        mAdapter.initQQSdk(mContext, new QQSdkAdapter.DynamicLibsLoadCallBack() {
            @Override
            public void onLibsLoadFinished() {
                mHeard.add("loaded");
            }
        });
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Fields derive from openId so a line shows which account was used, as "nick o1" and "third
     * o1"; timestamp is always 42.
     */
    private static QQSdkAdapter.AccountBaseInfo account(String openId, String token, boolean expired) {
        QQSdkAdapter.AccountBaseInfo info = new QQSdkAdapter.AccountBaseInfo();
        info.openId = openId;
        info.accessToken = token;
        info.nick = "nick " + openId;
        info.face = "face.png";
        info.isExpired = expired;
        info.thirdAccountId = "third " + openId;
        info.thirdAccountName = "name " + openId;
        info.timestamp = 42;
        return info;
    }

    /** Without a plug-in base the SDK is initialised at once, with the adapter's values. */
    @Test
    public void initWithoutPluginBaseInitialisesTheSdkThenCallsBack() throws Exception {
        // The report object does not exist before init.
        assertNull(mAdapter.getReportObj());
        init();

        assertEquals("[loaded]", mHeard.toString());
        assertEquals("SNM", mAdapter.getLicense());
        assertEquals("ALVILIN", mAdapter.getPT());
        assertEquals("VIDEO", mAdapter.getPR());
        assertEquals("12024", mAdapter.getChannel());
        assertEquals("YOUR_APP_KEY", mAdapter.getAppKey());
        assertEquals(TencentSdkAdapterImpl.APP_ID, mAdapter.getAppId());
        // The SDK singleton keeps the very context passed to initQQSdk.
        assertSame(mContext, TvTencentSdk.getmInstance().getContext());
        // the player SDK init tried the core library, which this machine does not have
        assertTrue(read(new File(mContext.getFilesDir(), "plugin_upgrade_report.log")).contains("libPlayerCore.so"));
        // After init the report object exists, and later calls return the same one.
        assertNotNull(mAdapter.getReportObj());
        assertSame(mAdapter.getReportObj(), mAdapter.getReportObj());
    }

    /** Account jobs reach the adapter's listeners with the account's fields. */
    @Test
    public void accountJobsReachTheListeners() {
        init();
        // Starting with no held account makes the first startLogin fail.
        mAdapter.logout();
        QQSdkAdapter.OnLoginStatusListener login = new QQSdkAdapter.OnLoginStatusListener() {
            public void onLoginSuccess(QQSdkAdapter.AccountBaseInfo info) {
                mHeard.add("login " + info.openId + " " + info.accessToken + " " + info.nick + " " + info.face + " "
                        + info.isExpired + " " + info.thirdAccountId + " " + info.thirdAccountName + " " + info.timestamp);
            }

            public void onLoginFail(int code) {
                mHeard.add("login fail " + code);
            }

            public void onRegister() {
                mHeard.add("register");
            }
        };
        // With no account this yields "login fail 1001".
        mAdapter.startLogin(mContext, false, login);
        // An empty openId is refused with false; o1 is accepted and held from here on.
        assertFalse(mAdapter.setAccountInfo(account("", "t", false)));
        assertTrue(mAdapter.setAccountInfo(account("o1", "t1", false)));
        // Now the login succeeds with o1, and the recorded line lists every field set in account,
        // in that order.
        mAdapter.startLogin(mContext, true, login);
        assertEquals("nick o1", mAdapter.getLoginUserBaseInfo().nick);

        // The held token t1 is reported as not expired, giving "expired false".
        mAdapter.isTokenExpired("t1", new QQSdkAdapter.OnTokenExpiredListener() {
            public void onTokenExpiredSuccess(boolean expired) {
                mHeard.add("expired " + expired);
            }

            public void onTokenExpiredFail(int code) {
                mHeard.add("token check fail " + code);
            }
        });
        QQSdkAdapter.OnAuthRefreshTokenListener refresh = new QQSdkAdapter.OnAuthRefreshTokenListener() {
            public void onAuthRefreshTokenSuccess(String result) {
                mHeard.add("refreshed " + result.contains("\"openid\":\"o1\""));
            }

            public void onAuthRefreshTokenFail(int code) {
                mHeard.add("refresh fail " + code);
            }
        };
        // o2 is not the held account and gets "refresh fail 1002"; o1 succeeds with a result
        // naming openid o1.
        mAdapter.authRefreshToken("o2", "r", refresh);
        mAdapter.authRefreshToken("o1", "r", refresh);
        // The refresh replaced the held token t1.
        assertFalse("t1".equals(mAdapter.getLoginUserBaseInfo().accessToken));

        mAdapter.setLoginExpireListener(new QQSdkAdapter.OnLoginExpireListener() {
            public void onLoginExpire(int code, String reason) {
                mHeard.add("expire " + reason);
            }
        });
        // With the expire listener set, holding an expired account yields "expire account o3
        // expired".
        mAdapter.setAccountInfo(account("o3", "t3", true));
        // Of the four QR callbacks only onLoginViewGetQrCodeFail is heard, yet the view is still
        // returned.
        View qrView = mAdapter.createLoginQrCodeView(new QQSdkAdapter.OnLoginViewEventListener() {
            public void onLoginViewLoginSuccess() {
                mHeard.add("qr login");
            }

            public void onLoginViewLoginFail() {
                mHeard.add("qr login fail");
            }

            public void onLoginViewGetQrCodeSuccess() {
                mHeard.add("qr code");
            }

            public void onLoginViewGetQrCodeFail() {
                mHeard.add("qr code fail");
            }
        });
        assertNotNull(qrView);
        mAdapter.destroyLoginQrCodeView();
        mAdapter.logout();
        // Logout leaves no user info.
        assertNull(mAdapter.getLoginUserBaseInfo());

        assertEquals("[loaded, login fail 1001, login o1 t1 nick o1 face.png false third o1 name o1 42, expired false, "
                + "refresh fail 1002, refreshed true, expire account o3 expired, qr code fail]", mHeard.toString());
    }

    /** Billing answers unpaid. */
    @Test
    public void chargesFailAndNoVipIsListed() {
        init();
        QQSdkAdapter.OnChargeStatusListener charge = new QQSdkAdapter.OnChargeStatusListener() {
            public void onChargeSuccess(QQSdkAdapter.ChargeOrder order) {
                mHeard.add("paid");
            }

            public void onChargeFail(int code) {
                mHeard.add("charge fail " + code);
            }

            public void onLogin() {
            }

            public void onTry() {
            }

            public void onPlay() {
            }
        };
        // Both charge paths answer through onChargeFail with code 2001.
        mAdapter.startCharge(mContext, QQSdkAdapter.CHARGE_MONTH.CHARGE_MONTH_TWELVE, QQSdkAdapter.CHARGE_SCENES.CHARGE_FROM_BTN, 1, "", charge);
        mAdapter.startPlayerVipCharge(mContext, 1, "ticket", "extra", charge);
        // The VIP query succeeds with an empty list, seen as "vips 0".
        mAdapter.getOttVipInfo(new QQSdkAdapter.OnOttVipInfoListener() {
            public void onOttVipInfoGetSuccess(ArrayList<QQSdkAdapter.OttVipInfo> infos) {
                mHeard.add("vips " + infos.size());
            }

            public void onOttVipInfoGetFail(int code) {
                mHeard.add("vip fail " + code);
            }
        });
        assertEquals("[loaded, charge fail 2001, charge fail 2001, vips 0]", mHeard.toString());
    }

    /** Identity values come from init, the device, the held account and the settings. */
    @Test
    public void identityFollowsInitAccountAndSettings() throws Exception {
        // Both properties are set before init and stay set for the rest of the JVM; the platform
        // id and the test license domain below come back as these values.
        System.setProperty("ktsdk.platform_id", "8");
        System.setProperty("ktsdk.domain.test", "127.0.0.1:9");
        init();
        mAdapter.setAccountInfo(account("o4", "t4", false));

        String guid = mAdapter.getGuid();
        // The guid is 32 characters and stays the same across calls; its token is 32 characters
        // too.
        assertEquals(32, guid.length());
        assertEquals(guid, mAdapter.getGuid());
        assertEquals(32, mAdapter.getGuidToken().length());
        // The sub model set here shows up inside the qua string as SM=sub1.
        mAdapter.setSubModel("sub1");
        String qua = mAdapter.getQua();
        // The qua starts with these fixed fields in this order, followed by MO=; the sub model
        // sits later with & on both sides.
        assertTrue(qua, qua.startsWith("QV=1&PR=VIDEO&PT=ALVILIN&CHID=12024&RL=SNM&MO=") && qua.contains("&SM=sub1&"));
        // The encoded form is exactly the qua URL-encoded as UTF-8.
        assertEquals(URLEncoder.encode(qua, "UTF-8"), mAdapter.getEncodeQua());
        assertEquals("8", mAdapter.getPlatformId());
        assertEquals("o4", mAdapter.getOpenId());
        assertEquals("t4", mAdapter.getAccessToken());
        Map<String, String> info = mAdapter.getSDKInfo();
        assertEquals("2.1.1.1", info.get("shell_version"));
        mAdapter.setValue2Sdk("k", "v");
        assertEquals("v", mAdapter.getValueFromSdk("k"));
        // An unknown key reads back as an empty string, not null.
        assertEquals("", mAdapter.getValueFromSdk("none"));
        // Switching to the test environment makes the license domain the value of
        // ktsdk.domain.test.
        TvTencentSdk.getmInstance().setServerEnv(TvTencentSdk.SERVER_ENV.SERVER_ENV_TEST);
        assertEquals("127.0.0.1:9", TvTencentSdk.getmInstance().getLicenseDomain());
        mAdapter.logout();
    }

    /** The report object is initialised once, then reports in order. */
    @Test
    public void reportsAreKeptInOrder() throws Exception {
        init();
        mAdapter.getReportObj().mtaReport("a=1");
        mAdapter.getReportObj().mtaReport("b=2");
        String[] lines = read(new File(mContext.getFilesDir(), "mta_report.log")).split("\n");
        // Three lines in all: a single init line despite two getReportObj calls, which shows the
        // object is initialised once, then the two reports in call order.
        assertEquals(3, lines.length);
        // The init line starts with the board field and ends with the appkey field.
        assertTrue(lines[0], lines[0].startsWith("init board=") && lines[0].endsWith("&appkey=YOUR_MTA_APP_KEY"));
        assertEquals("report a=1", lines[1]);
        assertEquals("report b=2", lines[2]);
    }

    /** A TVS key needs an account; a virtual key needs its arguments. */
    @Test
    public void tvsKeysNeedAnAccountOrArguments() {
        init();
        mAdapter.logout();
        QQSdkAdapter.OnTVSKeyListener keys = new QQSdkAdapter.OnTVSKeyListener() {
            public void onTVSKeySuccess(String key) {
                mHeard.add("key " + key.length());
            }

            public void onTVSKeyFailed(int code, String msg) {
                mHeard.add("key fail " + code);
            }
        };
        // With no account the key request fails with 1001, the same code as the failed login.
        mAdapter.getSKeyAsync(mContext, keys);
        mAdapter.setAccountInfo(account("o5", "t5", false));
        // Once o5 is held, the key comes back 40 characters long, as does a virtual key given all
        // its arguments.
        mAdapter.getSKeyAsync(mContext, keys);
        mAdapter.getVirtualTVSKey(mContext, 7, "vkey", "t5", keys);
        // An empty vkey argument fails with 1003.
        mAdapter.getVirtualTVSKey(mContext, 7, "", "t5", keys);
        mAdapter.logout();
        assertEquals("[loaded, key fail 1001, key 40, key 40, key fail 1003]", mHeard.toString());
    }

    /** The log upload writes the kept SDK log, where the speed check logs its download. */
    @Test
    public void speedCheckIsLoggedAndTheLogUploaded() throws Exception {
        File data = Files.createTempDirectory("standin").toFile();
        StandInServer server = new StandInServer(data);
        // The port startHttps returns becomes part of the release domain property.
        System.setProperty("ktsdk.domain.release", "127.0.0.1:" + server.startHttps(0));
        try {
            init();
            // The release environment points the SDK at this server's domain.
            TvTencentSdk.getmInstance().setServerEnv(TvTencentSdk.SERVER_ENV.SERVER_ENV_RELEASE);
            mAdapter.startH5CheckSpeed(mContext);
            File uploaded = new File(mContext.getFilesDir(), "ktsdk_upload.log");
            // Polls up to 50 times, 100 ms apart, about five seconds, triggering an upload on each
            // pass until the uploaded log holds the speed check line; each pass can add another
            // upload line to mHeard.
            for (int i = 0; i < 50 && !(uploaded.exists() && read(uploaded).contains("speed check")); i++) {
                Thread.sleep(100);
                mAdapter.triggerUploadLog(new QQSdkAdapter.OnLogUploadListener() {
                    public void onLogUpload(boolean success) {
                        mHeard.add("uploaded " + success);
                    }
                });
            }
            // (?s) lets . cross newlines, so the speed check line may sit anywhere in the log; it
            // must give byte count, time and rate.
            assertTrue(read(uploaded).matches("(?s).*speed check \\d+ bytes in \\d+ ms, \\d+ B/s.*"));
            // Index 1 is the first upload's result, right after "loaded".
            assertEquals("uploaded true", mHeard.get(1));
            QQSdkAdapter.SDKWebSocketFactory sockets = mAdapter.getWebSocketFactory(new WebView(mContext));
            sockets.closeSocket();
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
