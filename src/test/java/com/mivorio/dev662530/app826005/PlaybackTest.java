/*
 * Runs the audio services as Robolectric services on a shadow MediaPlayer and checks what they
 * play and broadcast. setUp registers a shared AudioCacheMap and collects every state, position,
 * error and ringtone broadcast into a list, which last() searches from the newest; tearDown clears
 * both statics. Each playback test first declares its sources with media(), then binds with a
 * START intent. It then drives the service with startCommand intents and moves it forward by
 * advancing the main looper's clock, so positions and track ends follow the 10000 ms duration
 * faked for each source. The ringtone tests wait for the service's answer by polling with real
 * sleeps.
 */
package com.mivorio.dev662530.app826005;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** AudioService, SoundboardService and SetRingtoneService driven by the screens' intents and binder. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String A = "http://example.com/podcast/a.mp3";
    private static final String B = "http://example.com/podcast/b.mp3";
    private static final String SOUNDBOARD = "com.mivorio.dev662530.app826005.soundboard.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every broadcast received, in arrival order; it is never cleared within a test, so
     * setRingtone can take the first entry as the service's answer.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Registered under audio_cache.dat so that the tests can seed cached copies and read back
     * stored progress through the same map the services use.
     */
    private final AudioCacheMap cache = new AudioCacheMap(null);
    /**
     * Set by bind and read by send and play, so those helpers can be used only after bind.
     */
    private ServiceController<? extends AudioService> controller;

    @Before
    public void setUp() {
        AudioCacheService.registerCache("audio_cache.dat", cache);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "ERROR" }) {
            filter.addAction(AudioService.BROADCAST + name);
        }
        filter.addAction(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // The senders add CATEGORY_DEFAULT to their intents, and a filter that lacks an intent's
        // category does not match that intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The app's statics outlive a test: leave none of ours behind. */
    @After
    public void tearDown() {
        AudioCacheService.registerCache("audio_cache.dat", null);
        Podcast33079_PlaylistManager.setPlaylist(null);
    }

    private static void media(String source) {
        // MediaInfo(10000, 0) gives each source a 10000 ms duration and no preparation delay,
        // which is why idle(10000) below plays a track to its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    private static Playlist playlist(AudioItem.Type type, String... uris) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.source = "Podcast33079/podcast_playlist_826005_662530_33079";
        builder.items = new ArrayList<>();
        for (String uri : uris) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = uri;
            item.type = type;
            builder.items.add(item.build());
        }
        return builder.build();
    }

    /** Binds with START and hands over the list, as Podcast33079 does. */
    private <T extends AudioService> T bind(Class<T> type, Playlist playlist) {
        Intent start = new Intent("com.mivorio.dev662530.app826005.audio.action.START", null, app, type);
        // create() runs onCreate only; the binder returned by onBind yields the typed service,
        // which then receives the list.
        controller = Robolectric.buildService(type, start).create();
        T service = type.cast(((ServiceBinder) controller.get().onBind(start)).serviceRef.get());
        service.setPlaylist(playlist);
        service.playerType = 2;
        return service;
    }

    private void send(String action) {
        send(new Intent(action, null, app, controller.get().getClass()));
    }

    private void send(Intent intent) {
        // startCommand(0, 1) passes flags 0 and start id 1; idle(0) then runs whatever the command
        // posted to the main looper without moving its clock.
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    private void play(int index) {
        Intent intent = new Intent(controller.get().getPlayAction(), null, app, controller.get().getClass());
        // The track index travels as an extra on the service's own play action.
        send(intent.putExtra(AudioService.EXTRA + "TRACK_INDEX", index));
    }

    private static void idle(long millis) {
        // Advancing the main looper's clock is what moves the shadow player's position: idle(3000)
        // after play leaves the position at 3000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent last(String name) {
        // Searches from the newest broadcast and matches on the action's suffix, so callers name
        // only the last part of the action; it returns null when nothing matches.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(name)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private void assertPlaying(AudioService service, String uri, String source) {
        Intent state = last(".STATE_CHANGED");
        // Checks three things together: the newest STATE_CHANGED says Playing, its current item
        // has the given uri, and the player was opened on the given source, which differs from the
        // uri for cached copies and assets.
        assertEquals("Playing", state.getStringExtra(AudioService.EXTRA + "STATE"));
        assertEquals(uri, ((AudioItem) state.getParcelableExtra(AudioService.EXTRA + "CURRENT_ITEM")).uri);
        assertEquals(DataSource.toDataSource(source), shadowOf(service.player.mediaPlayer).getDataSource());
    }

    /** An asset stored uncompressed, as aapt keeps audio, so that it opens as a file descriptor. */
    private void addAsset(String path, byte[] data) throws Exception {
        File apk = File.createTempFile("assets", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            ZipEntry entry = new ZipEntry("assets/" + path);
            // A STORED entry must have its size and CRC set before putNextEntry, or
            // ZipOutputStream throws.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(data);
        }
        // addAssetPath is not public, so it is called by reflection to add the temporary archive
        // to the app's AssetManager.
        ReflectionHelpers.callInstanceMethod(app.getAssets(), "addAssetPath",
                ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
    }

    @Test
    public void playsARemoteItemStreamedAndOneWithADownloadedCopyFromTheCache() throws Exception {
        File copy = File.createTempFile("copy", ".mp3");
        // B gets a cached local copy, so playing B must open the copy's path while A streams from
        // its URL.
        cache.setPath(B, copy.getPath());
        cache.setCached(B, true);
        media(A);
        media(copy.getPath());
        AudioService service = bind(AudioService.class, playlist(AudioItem.Type.REMOTE, A, B));

        play(0);
        assertPlaying(service, A, A);
        assertTrue(service.isStreaming());

        idle(3000);
        // Sending the pending intent only records a service start; send then delivers that
        // recorded intent to the service.
        Podcast33079.createPlayPendingIntent(app, service.getPlaylist(), 1, null, 1).send();
        send(shadowOf(app).getNextStartedService());
        assertPlaying(service, B, copy.getPath());
        assertTrue(service.isPlayingFromCache());
        // The item left keeps its position in the cache, and playing it again resumes there.
        assertEquals(3000, cache.getProgress(A));
        send(service.getPreviousAction());
        assertEquals(3000, service.getCurrentPosition());
    }

    @Test
    public void aPlayForAListNotHeldLoadsItFirst() throws Exception {
        media(B);
        // The service is bound without a list; its answer to the play request is to start the
        // playlist manager with ACTION_LOAD.
        bind(AudioService.class, null);
        Podcast33079.createPlayPendingIntent(app, playlist(AudioItem.Type.REMOTE, A, B), 1, null, 2).send();
        send(shadowOf(app).getNextStartedService());
        assertEquals(Podcast33079_PlaylistManager.ACTION_LOAD, shadowOf(app).getNextStartedService().getAction());

        // The manager's loaded list and its PLAYLIST_LOADED broadcast are set up by hand here,
        // after which the service plays B.
        Podcast33079_PlaylistManager.setPlaylist(playlist(AudioItem.Type.REMOTE, A, B));
        Intent loaded = new Intent(Podcast33079_PlaylistManager.getPrefix() + ".broadcast.PLAYLIST_LOADED");
        LocalBroadcastManager.getInstance(app).sendBroadcast(loaded.addCategory(Intent.CATEGORY_DEFAULT));
        idle(0);
        assertPlaying(controller.get(), B, B);
    }

    @Test
    public void anItemThatCannotBeOpenedStopsWithAnError() {
        // addException makes opening A throw, so play ends stopped with failed_to_open_url
        // formatted with A.
        ShadowMediaPlayer.addException(DataSource.toDataSource(A), new IOException("unreachable"));
        AudioService service = bind(AudioService.class, playlist(AudioItem.Type.REMOTE, A));
        play(0);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.failed_to_open_url, A),
                last(".ERROR").getStringExtra(AudioService.EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void pausesResumesStopsAndFollowsTheRepeatMode() {
        media(A);
        media(B);
        AudioService service = bind(AudioService.class, playlist(AudioItem.Type.REMOTE, A, B));
        play(0);
        // The service is paused at 2000 ms and idled 1000 ms more, so the later play(0) must
        // resume at 2000 rather than restart.
        idle(2000);
        send(service.getPauseAction());
        idle(1000);
        assertTrue(service.isPaused());
        assertEquals("Paused", last(".STATE_CHANGED").getStringExtra(AudioService.EXTRA + "STATE"));
        play(0);
        assertPlaying(service, A, A);
        assertEquals(2000, service.getCurrentPosition());

        send(service.getNextAction());
        assertPlaying(service, B, B);
        // Under the starting repeat mode, next on the last item keeps B current.
        send(service.getNextAction());
        assertEquals(B, service.getCurrentItem().uri);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction());
        assertPlaying(service, A, A);
        send(service.getPreviousAction());
        assertPlaying(service, B, B);

        // B ends: played again under ONE_TRACK, from the start; then the list wraps under ALL_TRACKS.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(10000);
        assertPlaying(service, B, B);
        // Restarting B resets both the player's position and the progress the cache keeps for B to
        // 0.
        assertEquals(0, service.getCurrentPosition());
        assertEquals(0, cache.getProgress(B));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(10000);
        assertPlaying(service, A, A);

        send(service.getStopAction());
        assertTrue(service.isStopped());
        // Stop releases the player: the player field becomes null, not merely stopped.
        assertNull(service.player);
        assertEquals("Stopped", last(".STATE_CHANGED").getStringExtra(AudioService.EXTRA + "STATE"));
    }

    @Test
    public void seekToMovesThePositionAndTellsTheScreens() {
        media(A);
        AudioService service = bind(AudioService.class, playlist(AudioItem.Type.REMOTE, A));
        play(0);

        // The POSITION_CHANGED broadcast carries the new position as SEEK_POSITION and the current
        // item's URI as FILE.
        service.seekTo(5000);
        idle(0);
        assertEquals(5000, service.getCurrentPosition());
        Intent position = last(".POSITION_CHANGED");
        assertEquals(5000, position.getIntExtra(AudioService.EXTRA + "SEEK_POSITION", -1));
        assertEquals(A, position.getStringExtra(AudioService.EXTRA + "FILE"));
    }

    @Test
    public void takesTheReexpandedFeedKeepingTheCurrentItem() {
        media(B);
        AudioService service = bind(AudioService.class, playlist(AudioItem.Type.REMOTE, A, B));
        play(1);
        // The expanded list puts a new item first, which moves B from index 1 to index 2.
        Playlist expanded = playlist(AudioItem.Type.REMOTE, "http://example.com/podcast/new.mp3", A, B);
        Podcast33079_PlaylistManager.setPlaylist(expanded);

        Intent intent = new Intent(Podcast33079_PlaylistManager.getPrefix() + ".broadcast.PLAYLIST_EXPANDED");
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
        idle(0);
        assertSame(expanded, service.getPlaylist());
        assertEquals(2, expanded.getCurrentIndex());
        assertPlaying(service, B, B);
    }

    @Test
    public void playsAnAssetFromThePlaylistsFolder() throws Exception {
        addAsset("Podcast33079/beep.mp3", new byte[] { 1, 2, 3, 4 });
        AssetFileDescriptor asset = app.getAssets().openFd("Podcast33079/beep.mp3");
        // The transform names a file-descriptor source by its offset, so the expected source can
        // be built from the asset's own start offset and matched against what the service opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String source = "asset@" + asset.getStartOffset();
        asset.close();
        media(source);
        // The ASSET uri beep.mp3 is found under Podcast33079/, where addAsset placed it.
        AudioService service = bind(AudioService.class, playlist(AudioItem.Type.ASSET, "beep.mp3"));

        play(0);
        assertPlaying(service, "beep.mp3", source);
    }

    @Test
    public void soundboardPlayRestartsAPlayingSoundAndUrlPlaysTheIntentsData() {
        media(A);
        media(B);
        SoundboardService service = bind(SoundboardService.class, playlist(AudioItem.Type.REMOTE, A));
        send(SOUNDBOARD + "PLAY");
        idle(3000);
        assertEquals(3000, service.getCurrentPosition());

        // PLAY while the sound is 3000 ms in starts it again from 0 and keeps it playing.
        send(SOUNDBOARD + "PLAY");
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());

        // URL plays the intent's data URI, here B, which is not an item of the bound list.
        send(new Intent(SOUNDBOARD + "URL", Uri.parse(B), app, SoundboardService.class));
        assertPlaying(service, B, B);
    }

    /** Runs SetRingtoneService on the item as a ringtone and returns its answer. */
    private Intent setRingtone(AudioItem item) throws Exception {
        // The item, its folder and the ringtone type make up the service's whole input.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Podcast33079")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Waits up to 10 s of real time for the first broadcast, idling the main looper each round
        // so that posted broadcasts are delivered; if none comes, get(0) throws.
        for (long end = System.currentTimeMillis() + 10000; broadcasts.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle(0);
        }
        return broadcasts.get(0);
    }

    @Test
    public void setRingtoneServiceMakesAnAssetTheDefaultRingtone() throws Exception {
        byte[] sound = { 7, 8, 9 };
        addAsset("Podcast33079/beep.mp3", sound);
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = "beep.mp3";
        item.type = AudioItem.Type.ASSET;

        Intent result = setRingtone(item.build());
        // The service's error message serves as the assertion message, so a failure shows the
        // reason it gave.
        assertEquals(result.getStringExtra(AudioService.EXTRA + "ERROR_MESSAGE"), SetRingtoneService.RINGTONE_SET, result.getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone URI must open to exactly the bytes stored in the asset.
        try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(sound, in.readAllBytes());
        }
    }

    @Test
    public void aFailedRingtoneRequestLeavesNoMediaStoreRow() throws Exception {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = new File(app.getFilesDir(), "missing.mp3").getPath();
        item.type = AudioItem.Type.FILE;

        assertEquals(SetRingtoneService.ERROR, setRingtone(item.build()).getAction());
        // For a missing FILE item, one MediaStore row is inserted and then deleted again under
        // EXTERNAL_CONTENT_URI, and no default ringtone is set.
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals(1, resolver.getDeletedUris().size());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(resolver.getDeletedUris().get(0)));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
