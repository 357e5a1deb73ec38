/*
 * Robolectric tests for the ad views and helpers. Each test builds its view on a real activity,
 * then drives it with clicks and the paused main looper. It checks the children shown, the
 * listener calls gathered in calls, started intents, download requests and toasts. Only the web-ad
 * test sets a report URL, and it points at a local HttpServer.
 */
package com.talvovo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;
import com.talvovo.image.ImageUtils;
import com.talvovo.model.FileInfo;
import com.talvovo.model.ResourceItem;
import com.talvovo.network.ReportLogRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {

    private Activity activity;
    /**
     * Each listener callback appends one word here, so assertions check the exact order and number
     * of callbacks.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The report sender is a process-wide singleton, so clearing its URL keeps one test's URL
        // from making later tests send reports.
        ReportLogRequest.getInstance().setReportUrl(null);
    }

    private static void idle() {
        // Under Robolectric's paused looper, posted main-thread work runs only when the looper is
        // idled. Tests call this after setup and clicks so layout, delayed ticks and onPostExecute
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AdView show(ResourceItem item) {
        AdView view = new AdView(activity);
        view.setAdListener(new AdView.AdListener() {
            @Override
            public void onAdClose() {
                calls.add("close");
            }

            @Override
            public void onAdClick() {
                calls.add("click");
            }
        });
        activity.setContentView(view);
        // A null item leaves the view without an ad; the tip test uses this before calling
        // showTip.
        if (item != null) {
            view.setData(item);
        }
        idle();
        return view;
    }

    /**
     * Each ad starts with only a play duration in seconds; every test adds the fields its case
     * needs.
     */
    private static ResourceItem ad(int seconds) {
        ResourceItem item = new ResourceItem();
        item.setPlayDuration(seconds);
        return item;
    }

    private static String text(ViewGroup parent, int index) {
        // Casts the child at index to TextView, so a different view at that index throws
        // ClassCastException.
        return ((TextView) parent.getChildAt(index)).getText().toString();
    }

    @Test
    public void listRowsShowSavesAndTheirButtonsDeleteOrRead() {
        ArrayList<FileInfo> saves = new ArrayList<>();
        for (String label : Arrays.asList("one", "two")) {
            FileInfo info = new FileInfo();
            info.label = label;
            info.note = label + " note";
            saves.add(info);
        }
        AdListAdapter adapter = new AdListAdapter(activity, saves);
        adapter.setItemListener(new AdListAdapter.ItemListener() {
            @Override
            public void onItemClick(FileInfo fileInfo) {
                calls.add("read " + fileInfo.label);
            }

            @Override
            public void onItemDelete(FileInfo fileInfo) {
                calls.add("delete " + fileInfo.label);
            }
        });
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);
        idle();

        assertEquals(2, list.getChildCount());
        LinearLayout second = (LinearLayout) list.getChildAt(1);
        assertEquals("two", text(second, 0));
        assertEquals("two note", text(second, 1));
        // Each row is expected to hold the label at 0, the note at 1, a delete icon at 2 and a
        // read button at 3.
        assertEquals("读取", text(second, 3));
        second.getChildAt(3).performClick();
        LinearLayout first = (LinearLayout) list.getChildAt(0);
        assertNotNull(((ImageView) first.getChildAt(2)).getDrawable());
        first.getChildAt(2).performClick();
        // The delete must also remove the save from the adapter's data, so after idling only row
        // two remains.
        idle();
        assertEquals(Arrays.asList("read two", "delete one"), calls);
        assertEquals(1, list.getChildCount());
        assertEquals("two", text((ViewGroup) list.getChildAt(0), 0));
    }

    @Test
    public void imageAdShowsItsPictureSizedByLocationAndTheCountsEndIsAClick() throws Exception {
        // The bundled header.png is copied to a temp file so the ad loads it through a file: URL
        // with no network.
        File png = File.createTempFile("banner", ".png");
        png.deleteOnExit();
        try (InputStream in = ImageUtils.class.getResourceAsStream("header.png")) {
            Files.write(png.toPath(), in.readAllBytes());
        }
        ResourceItem item = ad(3);
        item.setResourceUrl(png.toURI().toString());
        item.setDisplayLocation("bottom");
        AdView view = show(item);

        ImageView image = (ImageView) view.getChildAt(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
        // The expected height is widthPixels * 121 / 742 in integer arithmetic; a 320-pixel-wide
        // screen gives 38720 / 742 = 52.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels * 121 / 742, params.height);
        // Display location bottom must pin the image to the parent's bottom edge.
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        // The image loads on a background thread, so the test polls for up to 10 seconds and idles
        // the looper each round to deliver onPostExecute.
        long end = System.currentTimeMillis() + 10000;
        while (image.getDrawable() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // 129 by 100 must match the size of the copied header.png.
        assertEquals(129, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());

        assertTrue(calls.isEmpty());
        // Four seconds of looper time passes the three-second count, after which an image ad is
        // expected to report a click rather than a close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(Arrays.asList("click"), calls);
    }

    @Test
    public void videoAdPlaysAndItsSkipButtonCountsDownAndClosesEarly() {
        ResourceItem item = ad(5);
        // The upper-case .MP4 suffix still selects video because isMp4 lower-cases the URL.
        item.setResourceUrl("http://ads.example.com/Clip.MP4");
        AdView view = show(item);
        VideoView video = (VideoView) view.getChildAt(0);
        assertTrue(video.isPlaying());

        TextView skip = (TextView) view.getChildAt(1);
        // The skip label starts at the play duration and drops by one for each second of looper
        // time.
        assertEquals("跳过 5", skip.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("跳过 4", skip.getText().toString());
        skip.performClick();
        // After skip, playback must stop with exactly one close. Idling ten more seconds shows
        // that no later tick adds a second callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(video.isPlaying());
        assertEquals(Arrays.asList("close"), calls);
    }

    @Test
    public void remarkShowsTheDialogWhoseButtonOpensTheLink() {
        ResourceItem item = ad(5);
        item.setResourceRemark("活动说明");
        item.setLinkUrl("www.example.com");
        AdView view = show(item);

        // With a remark, the view is expected to hold the dialog at 0, an image at 1 and a third
        // child.
        assertEquals(3, view.getChildCount());
        LinearLayout dialog = (LinearLayout) view.getChildAt(0);
        assertEquals("活动说明", text(dialog, 0));
        Button confirm = (Button) dialog.getChildAt(1);
        assertEquals("确认", confirm.getText().toString());
        assertNotNull(((ImageView) view.getChildAt(1)).getDrawable());
        confirm.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.example.com", intent.getDataString());
    }

    @Test
    public void webAdReportsItsShowAndItsClickOpensTheBrowser() throws Exception {
        final BlockingQueue<String> queries = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free port. The handler queues each raw query and answers
        // 200 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            ReportLogRequest.getInstance().setReportUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/report");
            ResourceItem item = ad(5);
            item.setResourceTitle("新 游戏");
            item.setResourceId("42");
            item.setLinkUrl("Example.com/Page");
            AdView view = show(item);
            // Showing the ad must send exactly one report, with show=true and click=false, within
            // ten seconds.
            assertEquals("title=%E6%96%B0+%E6%B8%B8%E6%88%8F&id=42&click=false&show=true",
                    queries.poll(10, TimeUnit.SECONDS));

            view.getChildAt(0).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // Only the scheme is added; the host keeps its capital E.
            assertEquals("http://Example.com/Page", intent.getDataString());
            assertEquals(Arrays.asList("click"), calls);
            // The click must send a second report with click=true and show=false, queued after the
            // show report.
            assertEquals("title=%E6%96%B0+%E6%B8%B8%E6%88%8F&id=42&click=true&show=false",
                    queries.poll(10, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void appAdDownloadsUpdatesOrLaunchesTheApp() {
        ResourceItem item = ad(5);
        item.setPackageName("com.example.game");
        item.setAppName("Game");
        item.setLinkUrl("dl.example.com/game.apk");
        item.setVersionCode(2);
        View image = show(item).getChildAt(0);
        // The shadow records every enqueued DownloadManager request, which lets the test count
        // downloads.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));

        // With nothing installed and no download tip set, the click must enqueue one download and
        // show the default toast.
        image.performClick();
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("http://dl.example.com/game.apk", request.getUri().toString());
        assertEquals("Game", request.getTitle().toString());
        // The destination follows downloadApk: the app name plus .apk in the Downloads folder.
        assertTrue(request.getDestination().getPath().endsWith("/Download/Game.apk"));
        assertEquals("已创建下载任务，更多汉化佳作尽在18游戏盒", ShadowToast.getTextOfLatestToast());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.game";
        installed.versionCode = 1;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = "com.example.game";
        // The label must equal the ad's app name because CommonService.launch finds apps by label.
        installed.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(activity.getPackageManager()).installPackage(installed);
        item.setDownloadTip("有新版本");
        // The installed version 1 is below the ad's 2, so the click must download again, show the
        // new tip and start no activity.
        image.performClick();
        assertEquals(2, downloads.getRequestCount());
        assertEquals("有新版本", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        installed.versionCode = 2;
        shadowOf(activity.getPackageManager()).installPackage(installed);
        ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
        // Version 2 with a registered launcher activity lets getLaunchIntentForPackage resolve, so
        // the click launches the app.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
        image.performClick();
        // Still two requests: an up-to-date install must not enqueue another download.
        assertEquals(2, downloads.getRequestCount());
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void tipShowsTheMessageAndItsCloseIconCallsTheListener() {
        AdView view = show(null);
        view.showTip("网络不可用");
        LinearLayout dialog = (LinearLayout) view.getChildAt(0);
        assertEquals("网络不可用", text(dialog, 0));
        // In tip mode the close icon is at index 2, and clicking it is expected to report click,
        // not close.
        ImageView close = (ImageView) view.getChildAt(2);
        assertNotNull(close.getDrawable());
        close.performClick();
        assertEquals(Arrays.asList("click"), calls);
    }

    @Test
    public void titleBarShowsTheTitleBelowTheStatusBarAndGoesBack() {
        TitleBar bar = new TitleBar(activity);
        bar.setTitle("存档");
        LinearLayout root = new LinearLayout(activity);
        root.addView(bar);
        activity.setContentView(root);
        idle();

        assertEquals("存档", text(bar, 1));
        Resources resources = activity.getResources();
        // The expected inset is read from the same platform resource that StatusBarUtils uses.
        int status = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
        assertTrue(status > 0);
        assertEquals(status, bar.getPaddingTop());
        // Total height is the status bar inset as top padding plus a 50 dp bar converted with
        // dpToPx.
        assertEquals(status + ImageUtils.dpToPx(activity, 50), bar.getHeight());
        ImageView back = (ImageView) bar.getChildAt(0);
        assertNotNull(back.getDrawable());
        back.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundContainersLeaveTheirCornersTransparent() {
        for (ViewGroup view : new ViewGroup[]{new RoundLinearLayout(activity), new RoundRadioGroup(activity)}) {
            view.setBackgroundColor(Color.RED);
            view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            // An exact 200 by 100 measure and layout gives the size the corner path is built from.
            view.layout(0, 0, 200, 100);
            Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // Corner pixels must be fully transparent, while the centre and the middle of the top
            // edge stay red, so only the rounded corners are cut.
            assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)));
            assertEquals(0, Color.alpha(bitmap.getPixel(199, 99)));
            assertEquals(Color.RED, bitmap.getPixel(100, 50));
            assertEquals(Color.RED, bitmap.getPixel(100, 0));
        }
    }
}
