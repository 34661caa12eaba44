package com.calrera.lagurohanilirik;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app here, with Robolectric as its Android host: each MAIN/LAUNCHER activity of the
 * manifest is started as the launcher would, with the app's services and the stand-in podcast
 * host, and what its screen shows is printed: its title and the rows of its list. Not a test (its
 * name keeps it out of mvn test); run it with mvn -B -q test -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        AppHost.startPodcastHost();
        AppHost host = new AppHost();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo launcher : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            Activity activity = host.launch(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class)).get();
            ListAdapter rows = null;
            if (activity instanceof ListActivity) {
                ListActivity list = (ListActivity)activity;
                try {
                    // An expandable playlist arrives from its playlist manager.
                    host.runUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
                } catch (AssertionError e) {
                    // Show the screen as it is.
                }
                rows = list.getListAdapter();
            }
            ActionBar bar = activity.getActionBar();
            System.out.println((bar != null ? bar.getTitle() : activity.getTitle()) + "  [" + launcher.activityInfo.name + "]");
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                System.out.println("    " + texts(rows.getView(i, null, ((ListActivity)activity).getListView())));
            }
        }
    }

    /** The texts a row shows, left to right. */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView)view).getText() + "  ";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup)view).getChildAt(i)));
        }
        return texts.toString();
    }
}
