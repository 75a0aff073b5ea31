/*
 * Checks the webcam screen reached from a city's detail view, and the message shown when no camera
 * is near. The first test opens the detail by tapping the grid, builds the options menu by hand
 * and selects the webcam item. It then keys the gallery items by the first line of their caption.
 * That checks the three cameras near Paris, and which show a downloaded picture or the offline
 * image. The second starts WebCamView directly with string coordinates.
 */
package com.dorrezo.moxiworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** Webcams near a city, from the detail view's menu. */
@RunWith(RobolectricTestRunner.class)
public class WebCamViewTest {
    /**
     * Id of the webcam item in the detail view's options menu.
     */
    private static final int MENU_CITY_WEBCAM = Menu.FIRST + 8;
    private final AppHost host = new AppHost();

    @Test
    public void detailMenuListsTheCamsNearTheCity() {
        host.skipImport();
        // Latitude and longitude are stored on the row, because the camera search near the city
        // uses them.
        host.addMyCity("Paris, France", "Europe/Paris", "latitude", 48.86, "longitude", 2.35);
        MainView main = (MainView) host.launch();
        // Tapping the first grid item opens the city's detail within MainView, so the menu is then
        // built on main.
        AppHost.grid(main).performItemClick(AppHost.grid(main).getChildAt(0), 0, 0);
        host.settle();

        // A RoboMenu filled by onPrepareOptionsMenu lets the test select the webcam item without
        // an on-screen menu.
        RoboMenu menu = new RoboMenu(main);
        main.onPrepareOptionsMenu(menu);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(MENU_CITY_WEBCAM));
        host.settle();

        WebCamView cams = (WebCamView) host.top();
        // The status text is hidden when cameras were found.
        assertEquals(View.GONE, cams.findViewById(R.id.webcam_status).getVisibility());
        Gallery gallery = (Gallery) cams.findViewById(R.id.gallery);
        Map<String, View> items = new HashMap<String, View>();
        for (int i = 0; i < gallery.getChildCount(); i++) {
            View item = gallery.getChildAt(i);
            // Keyed by the caption's first line; names must be unique or items overwrite each
            // other and the size check fails.
            items.put(AppHost.text(item, R.id.LastUpdates).split("\n")[0], item);
        }
        assertEquals(3, items.size());
        ImageView eiffel = (ImageView) items.get("Eiffel Tower").findViewById(R.id.Cam_image);
        assertTrue("downloaded picture", eiffel.getDrawable() instanceof BitmapDrawable);
        // Once the picture is in, the loading indicator is hidden.
        assertEquals(View.GONE, items.get("Eiffel Tower").findViewById(R.id.Load_image).getVisibility());
        ImageView offline = (ImageView) items.get("Montmartre (camera offline)").findViewById(R.id.Cam_image);
        // An offline camera shows the no_webcam drawable instead of a picture.
        assertEquals(R.drawable.no_webcam, shadowOf(offline.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void noCamNearbyShowsNoData() {
        // The coordinates arrive as string extras, not doubles.
        WebCamView cams = host.start(new Intent(host.app, WebCamView.class)
                .putExtra("latitude", "-1.29").putExtra("longitude", "36.82"));
        assertEquals("No webcam near this city", AppHost.text(cams.getWindow().getDecorView(), R.id.webcam_status));
    }
}
