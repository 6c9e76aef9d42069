/*
 * Drives MainActivity through Host: each test launches the activity, lets the services it started
 * run, and checks the grid of track titles. The tests cover a first run with no saved playlist
 * (tracks built from the resource arrays, saved, cache file chosen, a tap starting a download), a
 * playlist saved beforehand, and the span count on a normal and a large screen, including after
 * the grid is attached again.
 */
package com.bramemex.akutenang.happyasmarafullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test method, so this initializer builds a fresh Host per
     * test and its constructor clears the static state an earlier test left.
     */
    private final Host host = new Host();

    @Test
    public void withNoSavedPlaylistTheTrackArraysAreExpandedSavedShownAndDownloadedOnTap()
            throws Exception {
        RecyclerView tracks = host.launch();
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.track_titles)),
                Host.titles(tracks));
        assertTrue(host.app.getFileStreamPath(MainActivity.PLAYLIST_FILENAME).exists());
        assertEquals(MainActivity.CACHE_FILENAME, host.cacheService().currentFilename);

        // launch already drained the started-service queue, so the next started service is the one
        // this tap on the second track (index 1) started, and its FROM_URI must be track_files[1].
        tracks.getChildAt(1).performClick();
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(host.app.getResources().getStringArray(R.array.track_files)[1],
                download.getStringExtra("com.bramemex.akutenang.happyasmarafullalbum.extra.FROM_URI"));
    }

    @Test
    public void aSavedPlaylistIsShown() throws Exception {
        Playlist saved = new Playlist("saved", "Saved");
        saved.tracks.add(new Playlist.Track("http://localhost/saved.wav", "Saved track", "", "audio"));
        // Written before launch, so MainActivity finds a file at PLAYLIST_FILENAME and shows its
        // one track instead of building the list from the resource arrays.
        new Playlist.PlaylistLoader(saved).save(host.app, MainActivity.PLAYLIST_FILENAME);
        assertEquals(Arrays.asList("Saved track"), Host.titles(host.launch()));
    }

    @Test
    public void onANormalScreenTheGivenSpanCountStays() throws Exception {
        assertEquals(3, ((GridLayoutManager) host.launch().getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w2400dp-h1200dp-xlarge-land")
    public void onALargeScreenTheSpanCountIsComputedFromTheViewWidthAfterTheFirstLayout()
            throws Exception {
        RecyclerView tracks = host.launch();
        // The screen is 1200 wide in portrait: 3 columns of 400 there, so 6 across 2400.
        assertEquals(2400, tracks.getWidth());
        assertEquals(6, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());

        // Attached again, it computes from the given count, not from the last computed one.
        ViewGroup parent = (ViewGroup) tracks.getParent();
        // Removing and adding the view makes it attach again, so the span count is worked out a
        // second time; the 6 asserted afterwards matches the count from the first layout.
        parent.removeView(tracks);
        parent.addView(tracks);
        assertEquals(6, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
    }
}
