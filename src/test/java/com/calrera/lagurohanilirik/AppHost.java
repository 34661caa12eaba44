package com.calrera.lagurohanilirik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import podcasthost.PodcastHost;

/**
 * The Android host of the tests, under Robolectric: bindService to an app service connects to one
 * real instance of it, the services the app starts are run by their one instance (IntentServices
 * on their own worker threads), activities start as the launcher or a started intent would, and
 * the stand-in podcast host serves the podcasts' remote tracks on the arrays' port.
 */
final class AppHost {
    static final String C = "com.calrera.lagurohanilirik.";

    private static PodcastHost podcastHost;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    AppHost() {
        // A device's external storage is mounted; Robolectric's starts removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bind(AudioCacheService.class, C + "AudioCache.action.START");
        bind(AudioService.class, C + "audio.action.START", C + "audio.action.PLAY");
    }

    /**
     * The data source the player sees for the bundled asset at path, told by its offset in the
     * package, for ShadowMediaPlayer.addMediaInfo to give a duration.
     */
    static String assetSource(String path) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(path);
        asset.close();
        return "asset@" + asset.getStartOffset();
    }

    /** Starts the stand-in host on 8765, the port of the podcasts' arrays, unless one serves there. */
    static void startPodcastHost() throws IOException {
        if (podcastHost == null) {
            try {
                podcastHost = PodcastHost.start(8765, new File("stubs/media"));
            } catch (BindException e) {
                // Another host serves the same folder there already.
            }
        }
    }

    /** The one instance of an app service, created on first use. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type.getName()).get());
    }

    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /** Makes bindService with any of these actions to the service connect to its one instance. */
    private void bind(Class<? extends Service> type, String... actions) {
        IBinder binder = service(type).onBind(new Intent(app, type));
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, type), new ComponentName(app, type), binder);
        }
    }

    /** Idles the main looper and hands every service intent started so far to its service. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the app until the condition holds; fails after ten seconds. */
    void runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the app did not reach the expected state");
    }

    /** Starts an activity as the launcher does: MAIN/LAUNCHER intent, created, started, resumed. */
    <T extends Activity> ActivityController<T> launch(Class<T> type) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, type);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        run();
        return controller;
    }

    /** Starts the activity that from started last, as the system would. */
    ActivityController<? extends Activity> follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            run();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The options menu as the activity builds and prepares it when the user opens it. */
    static Menu optionsMenu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Picks an item of the options menu, which must be shown, and runs the app. */
    void pickMenuItem(Activity activity, int id) {
        MenuItem item = optionsMenu(activity).findItem(id);
        if (item == null || !item.isVisible()) {
            throw new AssertionError("menu item not shown: " + activity.getResources().getResourceEntryName(id));
        }
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        run();
    }

    /**
     * Long-presses the view (a list row or a button) and runs the app: the titles of the context
     * menu it opens.
     */
    List<String> contextMenu(View view) {
        if (!view.performLongClick()) {
            throw new AssertionError("no context menu opened");
        }
        run();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /**
     * Long-presses the view, picks the context menu item with this title, which must be offered,
     * and runs the app.
     */
    void pickContextItem(View view, String title) {
        int index = contextMenu(view).indexOf(title);
        if (index < 0) {
            throw new AssertionError("context menu item not offered: " + title);
        }
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
        run();
    }

    /** Taps the row of the list and starts the episode screen it opens. */
    Activity openEpisode(ListActivity list, int position) {
        shadowOf(list.getListView()).performItemClick(position);
        return follow(list).get();
    }

    /** The text a TextView of the screen shows. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Moves the main looper's clock on by millis, running what falls due on the way. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** How many broadcasts with this action the app has sent. */
    static int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }
}
