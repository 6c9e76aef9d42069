package com.bramemex.akutenang.happyasmarafullalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Android's part under Robolectric: a new process on a device with mounted external storage, the one
 * AudioCacheService that clients bind and start, and a new instance of any other service for
 * each intent the app starts it with. Broadcasts are collected through LocalBroadcastManager.
 */
final class Host {
  final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<AudioCacheService> cacheController;
  private int startId;

  Host() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    // A new process: no state is left from an earlier test in this class loader.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    PlaylistManager.setLoadedPlaylist(null);
  }

  /** The AudioCacheService, created on first use; bindService hands clients its binder. */
  AudioCacheService cacheService() {
    if (cacheController == null) {
      cacheController = Robolectric.buildService(AudioCacheService.class).create();
      shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioCacheService.class), cacheController.get().onBind(null));
    }
    return cacheController.get();
  }

  /** The service as a bound client reaches it: through the binder that onBind returns. */
  @SuppressWarnings("unchecked")
  AudioCacheService bindCacheService() {
    return ((LocalBinder<AudioCacheService>) cacheService().onBind(new Intent())).getService();
  }

  /** Launches MainActivity as the host does, runs the services it starts and gives its grid. */
  RecyclerView launch() throws Exception {
    cacheService();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    runStartedServices();
    return (RecyclerView) activity.findViewById(R.id.tracks);
  }

  /** The titles the grid shows. */
  static List<String> titles(RecyclerView tracks) {
    List<String> titles = new ArrayList<String>();
    for (int i = 0; i < tracks.getChildCount(); i++) {
      titles.add(((TextView) tracks.getChildAt(i)).getText().toString());
    }
    return titles;
  }

  /** Hands each intent the app started a service with to that service, until none is left. */
  void runStartedServices() throws Exception {
    idle();
    for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
        intent = shadowOf(app).getNextStartedService()) {
      start(intent);
    }
  }

  void start(Intent intent) throws Exception {
    Class<?> type = Class.forName(intent.getComponent().getClassName());
    if (type == AudioCacheService.class) {
      // Robolectric lists bindService's intent, which has no action, among the started ones too.
      if (intent.getAction() != null) {
        cacheService().onStartCommand(intent, 0, ++startId);
        idle();
      }
    }
    else {
      ServiceController<? extends Service> controller =
        Robolectric.buildService(type.asSubclass(Service.class), intent).create()
          .startCommand(0, ++startId);
      idle();
      controller.destroy();
    }
  }

  /** Waits for every worker thread's queue, then runs what they posted to the main thread. */
  static void idle() {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
        shadowOf(looper).idle();
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The broadcasts with these actions, from now on. */
  List<Intent> listen(String... actions) {
    final List<Intent> received = new ArrayList<Intent>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    return received;
  }
}
