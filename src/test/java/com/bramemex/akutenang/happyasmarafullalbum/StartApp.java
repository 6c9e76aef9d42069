package com.bramemex.akutenang.happyasmarafullalbum;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric: `mvn test -Dtest=StartApp [-Dtrack=N]` (see the README); the
 * default test run leaves it out. Host does Android's part. It prints what the screen shows and,
 * given a track number, taps that track and prints where its file was cached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        RecyclerView tracks = host.launch();
        System.out.println("Columns: " + ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
        List<String> titles = Host.titles(tracks);
        for (int i = 0; i < titles.size(); i++) {
            System.out.println((i + 1) + ". " + titles.get(i));
        }

        String track = System.getProperty("track");
        if (track != null) {
            int index = Integer.parseInt(track) - 1;
            tracks.getChildAt(index).performClick();
            host.runStartedServices();
            String file = PlaylistManager.getLoadedPlaylist()
                    .tracks.get(index).file;
            AudioCacheService service = host.cacheService();
            System.out.println(service.isCached(file) ? titles.get(index) + " cached at " + service.getCachePath(file)
                    : titles.get(index) + " not cached: " + service.getItem(file).status);
        }
    }
}
