/*
 * onCreate starts two flows: binding to AudioCacheService, which then switches to the audio_cache
 * index, and loading playlist.json. The receiver answers NOT_LOADED by registering an empty
 * playlist and starting an expand from the four track arrays. A LOADED or EXPANDED broadcast
 * refreshes the grid from the manager's loaded playlist. A tap calls download on the bound service
 * with the track's file, and does nothing before the bind completes or after the service
 * disconnects.
 */
package com.bramemex.akutenang.happyasmarafullalbum;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the album's tracks in a grid. It loads the saved playlist, or expands a new one
 * from the track arrays, and opens the audio cache index so a tapped track is downloaded.
 */
public class MainActivity extends Activity {
    /**
     * The playlist file name, used both for the load request and for the expand request.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * The name of the audio cache index the service switches to once bound.
     */
    static final String CACHE_FILENAME = "audio_cache";
    /**
     * The number of columns in the track grid.
     */
    private static final int SPAN_COUNT = 3;

    private final TrackAdapter adapter = new TrackAdapter();
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because the service hands back a LocalBinder from onBind.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheService.switchToFile(CACHE_FILENAME, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so taps stop reaching a service that is gone.
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means no playlist was read. The empty Playlist gets a fresh id and the
            // app name, and PLAYLIST_FILENAME is passed on to the expand request.
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                PlaylistManager.setLoadedPlaylist(
                        new Playlist(new Playlist.PlaylistLoader(), MainActivity.this));
                startService(PlaylistManager.createExpandIntent(
                        MainActivity.this, R.array.track_files, R.array.track_titles,
                        R.array.track_descriptions, R.array.track_types, PLAYLIST_FILENAME));
            } else {
                // Both LOADED and EXPANDED end here; the grid shows the manager's current
                // playlist, not anything carried in the broadcast.
                adapter.show(PlaylistManager.getLoadedPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        tracks.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // With the category in the filter, broadcasts that carry CATEGORY_DEFAULT still match.
        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // BIND_AUTO_CREATE creates the service if it is not running and keeps it alive while this
        // activity stays bound.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        // Started after the receiver is registered so the result broadcast is not missed.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Mirrors onCreate, undoing the registration and the binding so neither outlives the
        // activity.
        broadcastManager.unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Playlist.Track> tracks = new ArrayList<Playlist.Track>();

        /**
         * Copies the tracks, so later changes to the playlist show only after another call. A null
         * playlist empties the grid.
         */
        void show(Playlist playlist) {
            tracks.clear();
            if (null != playlist) {
                tracks.addAll(playlist.tracks);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The empty anonymous subclass is needed because ViewHolder is abstract.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Playlist.Track track = tracks.get(position);
            TextView view = (TextView) holder.itemView;
            view.setText(track.title);
            // A new listener on each bind captures this position's track, so a recycled view
            // downloads the file it now shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != cacheService) {
                        cacheService.download(track.file);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
