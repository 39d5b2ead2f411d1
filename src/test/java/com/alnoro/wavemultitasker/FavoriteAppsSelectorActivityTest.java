/*
 * Robolectric tests for the favourites selector: one checks the list it builds, toggling
 * favourites up to a limit of eight, and handing the choice to the service; the other checks that
 * closing the selector before the service connects leaves no binding behind.
 */
package com.alnoro.wavemultitasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteAppsSelectorActivityTest {

    @Test
    public void listsTheAppsTogglesFavouritesUpToEightAndHandsThemOn() throws Exception {
        // The apps are installed out of alphabetical order, yet the expected list puts them in
        // title order between the Voice Search entry and the Wave MultiTasker entry.
        for (String name : new String[] { "Golf", "Alpha", "Foxtrot", "Bravo", "Echo", "Charlie", "Delta" })
            Host.installApp("com.example." + name.toLowerCase(), name);
        ProximityControl service = Host.service();
        App alpha = new App();
        alpha.setPackageName("com.example.alpha");
        alpha.setTitle("Alpha");
        // Alpha is saved as a favourite beforehand, so it starts toggled on and the counter reads
        // 1 / 8.
        service.setFavoriteApps(new ArrayList<App>(Arrays.asList(alpha)));
        FavoriteAppsSelectorActivity activity = Robolectric.buildActivity(FavoriteAppsSelectorActivity.class)
                .setup().get();
        Host.idle();
        ListView list = (ListView) activity.findViewById(R.id.appslist);
        TextView count = (TextView) activity.findViewById(R.id.txtFavsCount);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((App) list.getAdapter().getItem(i)).getTitle());
        assertEquals(Arrays.asList("Home", "Voice Search", "Alpha", "Bravo", "Charlie", "Delta", "Echo",
                "Foxtrot", "Golf", "Wave MultiTasker"), titles);
        assertEquals("1 / 8", count.getText().toString());

        // Builds the row views so the shadow can click them by position.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(2); // Alpha, already a favourite
        // After any click, the counter text has two spaces before the limit, unlike the text shown
        // at start.
        assertEquals("0 /  8", count.getText().toString());
        shadowOf(list).performItemClick(2);
        assertEquals("1 /  8", count.getText().toString());
        // The third click at position 2 turns Alpha off again, so the loop below starts from zero
        // favourites.
        shadowOf(list).performItemClick(2);

        // Positions 2 to 9 are the eight entries from Alpha to Wave MultiTasker, which fill the
        // limit; the click on Home at position 0 then adds no ninth favourite.
        for (int i = 2; i < 10; i++)
            shadowOf(list).performItemClick(i);
        shadowOf(list).performItemClick(0);
        assertEquals("8 /  8", count.getText().toString());

        activity.findViewById(R.id.button_favs_done).performClick();
        List<String> favorites = new ArrayList<String>();
        for (App app : service.getFavorites())
            favorites.add(app.getTitle());
        // The service receives the favourites in list order, which here is also the click order.
        assertEquals(titles.subList(2, 10), favorites);
    }

    @Test
    public void closingBeforeTheServiceConnectsReleasesTheBinding() {
        Host.service();
        for (Class<? extends Activity> selector : Arrays.asList(FavoriteAppsSelectorActivity.class,
                com.AlnoRo.WaveMultiTaskerLibrary.FavoriteAppsSelectorActivity.class)) {
            // The lifecycle runs without idling the main looper, so the connection is not
            // delivered before destroy; both the app's selector and the library's selector must
            // still leave no binding.
            Robolectric.buildActivity(selector).create().start().resume().pause().stop().destroy();
            assertTrue(selector.getName(), shadowOf(Host.app()).getBoundServiceConnections().isEmpty());
        }
    }
}
