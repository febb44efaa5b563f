/*
 * Each test begins in startServices, which clears the cache registrations, starts the local server
 * with the feed and both audio files, gives the shadow media player a duration for each URL, and
 * creates the audio and cache services and hands their binders to any bind by a matching intent.
 * launch and open build activity controllers and record them in screens. drive then stands in for
 * the system: it hands every started service intent to one instance per service class and idles
 * the main looper until a condition holds. stopAll closes the screens, destroys every service and
 * stops the server, in that order.
 */
package com.mivorio.dev662530.app826005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What the screen tests share: the feed served at the shipped URL, the two services that the
 * screens bind (real ones, handed to their binds), and a loop that runs every service the app
 * starts, as the system would, until a condition holds.
 */
abstract class ScreenTestBase {
    /**
     * The two enclosure URLs of the feed; the server also answers on their paths, and the media
     * player shadow knows their durations.
     */
    static final String ONE = "http://example.com/podcast/one.mp3";
    static final String TWO = "http://example.com/podcast/two.mp3";
    /**
     * The durations 1:30 and 45 are 90 and 45 seconds, matching the 90000 and 45000 ms given to
     * the media player shadow below.
     */
    static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Test Show</title>"
            + "<item><title>One</title><description>First episode</description>"
            + "<pubDate>Wed, 01 Jan 2020 10:00:00 GMT</pubDate><itunes:duration>1:30</itunes:duration>"
            + "<enclosure url=\"" + ONE + "\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><description>Second episode</description>"
            + "<pubDate>Thu, 02 Jan 2020 10:00:00 GMT</pubDate><itunes:duration>45</itunes:duration>"
            + "<enclosure url=\"" + TWO + "\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    final Application app = RuntimeEnvironment.getApplication();
    TestServer server;
    AudioService audio;
    AudioCacheService cache;
    /**
     * Keyed by class name; it holds both the services bound through handOn and those that run
     * creates on a first start, and stopAll destroys every entry.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Shared by all services, so each onStartCommand gets its own id, counting up from 1.
     */
    private int startId;
    /**
     * Newest first, so stopAll closes the most recently opened screen first.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startServices() throws Exception {
        // The cache maps live as long as the process; each test starts as a new process does.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast33079_cache.dat", null);
        // TestServer sets itself as the JVM's HTTP proxy, so the app's plain-http request for this
        // path reaches it.
        server = new TestServer().serve("/podcast/feed.xml", "application/rss+xml", RSS);
        // These durations are registered so the shadow player can prepare these two URLs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(90000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(45000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The bodies are 4096 and 2048 zero bytes.
        server.serve("/podcast/one.mp3", "audio/mpeg", new byte[4096]).serve("/podcast/two.mp3", "audio/mpeg", new byte[2048]);
        // Created but not started; the app reaches them only through the binders registered below.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // A bind by the app gets this binder only for an intent that matches this one, so the
        // action and class here must agree with what the app binds with.
        handOn(new Intent("com.mivorio.dev662530.app826005.audio.action.START", null, app, AudioService.class), audio);
        handOn(new Intent("com.mivorio.dev662530.app826005.AudioCache.action.START", null, app, AudioCacheService.class), cache);
    }

    /** The end of the process: screens close, services go, the server stops. */
    @After
    public void stopAll() {
        // Screens go first, so their pause, stop and destroy run while the services still exist.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        // Runs the work that the teardown posted before the server, and with it the proxy
        // settings, goes away.
        shadowOf(Looper.getMainLooper()).idle();
        server.close();
    }

    private void handOn(Intent intent, Service service) {
        // Recorded by class name, so run reuses this same instance when the app starts the
        // service.
        services.put(service.getClass().getName(), service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    Podcast33079 launch() {
        // Two rows, one for each item of the feed.
        return launch(2);
    }

    /** Opens the launcher screen and waits until its list shows that many rows. */
    Podcast33079 launch(final int count) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The component comes from the package manager, so the test opens whichever activity is
        // the launcher entry and the intent is explicit.
        launcher.setComponent(app.getPackageManager().resolveActivity(launcher, 0).getComponentInfo().getComponentName());
        ActivityController<Podcast33079> controller = Robolectric.buildActivity(Podcast33079.class, launcher).setup();
        screens.add(0, controller);
        final Podcast33079 list = controller.get();
        // The rows appear only after the feed has been fetched through the services, hence the
        // wait in drive.
        drive(() -> rows(list).size() == count);
        return list;
    }

    /** Taps the row and opens the screen that the tap starts. */
    Podcast33079_Episode open(Podcast33079 list, int row) {
        // Lays the list out first; without a layout the recycler has no child at that index.
        rows(list);
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        // The shadow only records the started intent, so the test checks its target and builds the
        // screen itself.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast33079_Episode.class.getName(), intent.getComponent().getClassName());
        ActivityController<Podcast33079_Episode> controller = Robolectric.buildActivity(Podcast33079_Episode.class, intent).setup();
        screens.add(0, controller);
        Podcast33079_Episode episode = controller.get();
        // Runs what the new screen posted during setup before the test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return episode;
    }

    /** The row's context menu as a long press builds it. */
    static ContextMenuBuilder menu(Podcast33079 list, int row) {
        rows(list);
        // createContextMenu fills the builder through the row's own listener, as a long press
        // would.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Picks the entry of the row's context menu that has the title. */
    static void pick(Podcast33079 list, int row, int title) {
        ContextMenuBuilder menu = menu(list, row);
        // indexOf gives -1 when no entry has the title; the assertion message then lists the
        // titles that are there.
        int index = titles(menu).indexOf(list.getString(title));
        assertTrue(titles(menu).toString(), index >= 0);
        list.onContextItemSelected(menu.getItem(index));
    }

    /** Runs the services the app has started and the main looper until done holds. */
    void drive(Callable<Boolean> done) {
        // A deadline of 20 seconds of real time.
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < deadline) {
                Intent started;
                // Drains every started intent before idling; handling one may post to the main
                // looper, and idling may start more services, so the outer loop repeats both.
                while ((started = shadowOf(app).getNextStartedService()) != null) {
                    run(started);
                }
                shadowOf(Looper.getMainLooper()).idle();
                if (done.call()) {
                    return;
                }
                // Gives work on other threads, such as the test server's answers, time between
                // passes.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Exceptions from the condition or from run fail the test with the cause attached.
            throw new AssertionError(e);
        }
        // Reached only when the deadline passes before done holds.
        fail("The screen did not get there");
    }

    /** Like the system, one instance of each service gets all the intents started for it. */
    @SuppressWarnings("unchecked")
    private void run(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            // The first start of a service with no instance creates one; later starts reuse it.
            service = Robolectric.buildService((Class<Service>) Class.forName(name)).create().get();
            services.put(name, service);
        }
        // Flags are 0, and the shared counter gives the start id.
        service.onStartCommand(intent, 0, ++startId);
    }

    /** The texts of the list's rows as laid out: title, date and status, joined by " | ". */
    static List<String> rows(Activity list) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Measured and laid out at 1080 by 1920 so the recycler creates views for the rows that
        // fit; rows beyond that height are not in the result.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(text(row, R.id.item_title) + " | " + text(row, R.id.item_date) + " | " + text(row, R.id.item_status));
        }
        return rows;
    }

    static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // A hidden view gives an empty text, so a row with no visible status reads as "One | Jan
        // 1, 2020 | ".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    static String text(Activity screen, int id) {
        // Searches the whole window, toolbar included.
        return text(screen.getWindow().getDecorView(), id);
    }
}
