/*
 * The example host: a stand-in for the host app that loads this plug-in. It does the host's part
 * and no more: load the adapter, initialise the SDK, hand in the host's parser, give the root
 * player a view container, play the source in the JSON file named by -Dexample.source, and print
 * every callback for -Dexample.seconds (8 by default). -Dexample.server=127.0.0.1:<port> points
 * the server names the code uses at the stand-in server; -Dexample.parameters names a file to
 * use as the host's parameter file (samples/alvilin_parameters.json turns the plug-in's own
 * players on). Run it with the README's start command;
 * it is not a test and asserts nothing.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.media.tencent.QQSdkAdapter;
import com.alvilin.mediacenter.parser.HostMediaParser;
import com.alvilin.plugincenter.media.adapter.impl.RootMediaAdapterImpl;
import com.alvilin.plugincenter.media.player.BasicMediaPlayer;
import com.alvilin.plugincenter.media.player.RootMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Every line the host prints carries the "[host]" prefix, which sets it apart from the
     * plug-in's and SDK's own output in the same console.
     */
    private static void print(String what) {
        System.out.println("[host] " + what);
    }

    /**
     * Set once in run, before any surface view can exist; showSurfaces does nothing while it is
     * still null.
     */
    private static FrameLayout sContainer;
    /**
     * Surface views whose callbacks have already been told surfaceCreated; HashSet.add returns
     * false for a view seen before, so each view gets the call once however many rounds find it.
     */
    private static final Set<SurfaceView> SHOWN = new HashSet<SurfaceView>();

    /**
     * The screen's part: a surface view placed in the container gets its surface, which
     * Robolectric has no window system to create.
     */
    private static void showSurfaces() {
        // Only the container's direct children are scanned, on every round, so a surface view the
        // player adds at any time is handled within about 100 ms.
        for (int i = 0; sContainer != null && i < sContainer.getChildCount(); i++) {
            if (sContainer.getChildAt(i) instanceof SurfaceView && SHOWN.add((SurfaceView) sContainer.getChildAt(i))) {
                ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(sContainer.getChildAt(i))).getFakeSurfaceHolder();
                // The callbacks are copied first, so a callback that adds or removes callbacks
                // while it runs does not change the list being walked.
                for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
            }
        }
    }

    /**
     * Alternates looper time and real time in 100 ms steps until the wall-clock deadline.
     * runFor(8000) makes about 80 rounds, each handing out new surfaces, running the main-looper
     * tasks due within the next 100 ms of Robolectric's clock, then sleeping so the player's
     * background threads move on in real time.
     */
    private static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            showSurfaces();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    @Test
    public void run() throws Exception {
        String server = System.getProperty("example.server", "127.0.0.1:18080");
        // The properties are set before the adapter and the SDK are made, so code that reads them
        // at that point already sees these values.
        System.setProperty("ktsdk.domain.release", server);
        System.setProperty("dnscache.hosts", "carousel.tvservice.example=" + server
                + ",vv.play.aiseet.atianqi.com=" + server + ",tv.aiseet.atianqi.com=" + server);
        // A kttv.video_list given on the command line is kept; otherwise this path is taken
        // relative to the working directory.
        System.setProperty("kttv.video_list", System.getProperty("kttv.video_list", "stubs/data/kttv_videos.json"));
        // example.source has no default: without it new File(null) throws NullPointerException,
        // and content that is not a single JSON object throws JSONException.
        JSONObject source = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("example.source")).toPath()), StandardCharsets.UTF_8));
        Context context = RuntimeEnvironment.getApplication();
        // The copy must come before the adapter is built, because the adapter's constructor reads
        // the local parameter configuration.
        if (System.getProperty("example.parameters") != null) {
            Files.copy(new File(System.getProperty("example.parameters")).toPath(), new File(context.getCacheDir(), "paramters.xml").toPath());
        }

        RootMediaAdapterImpl adapter = new RootMediaAdapterImpl(context);
        // A one-element array, because the anonymous callback can only capture a final local yet
        // has to flip the flag.
        final boolean[] loaded = new boolean[1];
        adapter.getQQSdkAdapter().initQQSdk(context, new QQSdkAdapter.DynamicLibsLoadCallBack() {
            @Override
            public void onLibsLoadFinished() {
                loaded[0] = true;
                print("SDK libs loaded");
            }
        });
        // Waits at most 100 rounds of runFor(100), about 10 seconds, and goes on even if the
        // libraries never report loaded.
        for (int i = 0; i < 100 && !loaded[0]; i++) {
            runFor(100);
        }
        adapter.setBasicMediaParser(new HostMediaParser(context));

        final BasicMediaPlayer player = adapter.getBasicMediaPlayer(context);
        // Kept in sContainer so that showSurfaces can find the surface views the player puts into
        // it.
        sContainer = new FrameLayout(context);
        ((RootMediaPlayer) player).setVideoViewContainer(sContainer);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // The duration is printed as the player reports it at preparation, and the player
                // is then started from inside the callback.
                print("prepared, duration " + player.getDuration());
                player.start();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                print("error " + what + " " + extra);
                return true;
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                print("buffering " + percent);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                print("completion");
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                print("info " + what + " " + extra);
                return true;
            }
        });
        player.setOnPlayerEventListener(new BasicMediaPlayer.OnPlayerEventListener() {
            public void onPlayerEvent(int event, JSONObject extra) {
                print("event " + event + " " + extra);
            }
        });
        player.setOnStateChangeCallback(new OnStateChangeCallback() {
            public void onStateChange(HashMap<String, Object> data) {
                print("state " + data);
            }
        });
        player.setOnAdChangeCallback(new BasicMediaPlayer.OnAdChangeCallback() {
            public void adTimeChanged(int remain) {
                print("ad time " + remain);
            }
        });
        player.setOnPositionChangeListener(new BasicMediaPlayer.OnPositionChangeListener() {
            public void onPositionChanged(int position, int duration) {
                print("position " + position + "/" + duration);
            }
        });
        player.setOnSkipVideoHeaderAndTailerListener(new BasicMediaPlayer.OnSkipVideoHeaderAndTailerListener() {
            public void onSeekToHeader(int header) {
                print("seek to header " + header);
            }

            public void onPlayToTailer(long position) {
                print("play to tailer " + position);
            }
        });

        print("play " + source);
        player.setDataSource(source);
        player.start();
        // Long.getLong reads the number of seconds, 8 when unset, so by default callbacks are
        // printed for 8000 ms.
        runFor(Long.getLong("example.seconds", 8) * 1000);
        // getEpg stays null unless the player overrides it, and a null prints as "epg null".
        print("epg " + player.getEpg());
        // Stop comes before release, and the player is not used after it is released.
        player.stop();
        player.release();
        print("stopped");
    }
}
