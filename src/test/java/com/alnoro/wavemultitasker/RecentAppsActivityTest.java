/*
 * Robolectric tests for RecentAppsActivity, opened with an intent shaped like the ones
 * ProximityControl builds: once with no list, where the entries come from the running tasks set on
 * the activity manager, and once with a list in the "recent apps" bundle. Each test taps entries
 * and checks the started intent or the error toast.
 */
package com.alnoro.wavemultitasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentAppsActivityTest {

    /**
     * setup() runs create, start and resume, and the idle then runs whatever the main looper has
     * queued.
     */
    private ListView open(Intent intent) {
        RecentAppsActivity activity = Robolectric.buildActivity(RecentAppsActivity.class, intent).setup().get();
        Host.idle();
        return (ListView) activity.findViewById(R.id.appslist);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((App) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    /**
     * Only the base activity of the task is filled in.
     */
    private static ActivityManager.RunningTaskInfo task(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(packageName, packageName + ".Main");
        return task;
    }

    @Test
    public void listsTheRecentTasksVoiceSearchAndHomeAndLaunchesATappedEntry() throws Exception {
        Host.installApp("com.example.zeta", "Zeta");
        Host.installApp("com.example.alpha", "Alpha");
        Host.installApp("com.example.launcher", "Pixel Launcher");
        ActivityManager am = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
        // Four tasks are set, one of them this app's own, yet only Alpha and Zeta are expected in
        // the list, with Alpha first.
        shadowOf(am).setTasks(Arrays.asList(task("com.example.zeta"), task(Host.app().getPackageName()),
                task("com.example.launcher"), task("com.example.alpha")));
        // The Voice extra adds the Voice Search entry before Home.
        Intent intent = new Intent(Host.app(), RecentAppsActivity.class)
                .putExtra("com.AlnoRo.WaveMultiTasker.Voice", true);

        ListView list = open(intent);
        assertEquals(Arrays.asList("Alpha", "Zeta", "Voice Search", "Home"), titles(list));
        shadowOf(list).performItemClick(0);
        assertEquals("com.example.alpha", Host.nextStarted().getComponent().getPackageName());

        // A fresh activity is opened for each tap; Home at position 3 starts an intent with the
        // home category.
        shadowOf(open(intent)).performItemClick(3);
        assertTrue(Host.nextStarted().hasCategory(Intent.CATEGORY_HOME));

        // No app that handles web voice search is installed here, so the tap on position 2 gives
        // the not-found toast.
        shadowOf(open(intent)).performItemClick(2);
        assertEquals("Voice Search not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingAppGivesAnErrorToast() {
        App gone = new App();
        gone.setPackageName("com.example.gone");
        gone.setTitle("Gone");
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("recent", new ArrayList<App>(Arrays.asList(gone)));
        // Passes the list the way listIntent does, nested under "recent" inside the "recent apps"
        // bundle.
        Intent intent = new Intent(Host.app(), RecentAppsActivity.class).putExtra("recent apps", bundle);

        ListView list = open(intent);
        // Home is added after the given list, and Voice Search is absent because the Voice extra
        // is not set.
        assertEquals(Arrays.asList("Gone", "Home"), titles(list));
        shadowOf(list).performItemClick(0);
        // com.example.gone is never installed, so no launch intent exists for it.
        assertEquals("Error: Gone not found", ShadowToast.getTextOfLatestToast());
    }
}
