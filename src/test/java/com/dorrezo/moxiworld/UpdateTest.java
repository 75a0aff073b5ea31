/*
 * Checks weather updates against the place data in stubs/weather/places.txt, which the weather
 * service serves. serviceData reads a place's line split on '|', and row reads a mycities row into
 * ContentValues. assertUpdatedFromService compares the two field by field. The tests start updates
 * from the context menu, from refresh-all, on resume for an expired city, and with listeners added
 * mid-update. One removes the network to see the failure toast.
 */
package com.dorrezo.moxiworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.view.Menu;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Weather updates: each stores the service's values in the city's row and the grid follows. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final int MENU_REFRESH_ALL = Menu.FIRST + 6;
    private final AppHost host = new AppHost();

    /** The stand-in's line for a place: temperature at [7], today's "high/low/..." first in [10]. */
    private static String[] serviceData(String name) throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/weather/places.txt"))) {
            if (line.startsWith("place|" + name + "|")) {
                return line.split("\\|");
            }
        }
        throw new AssertionError(name);
    }

    private ContentValues row(long rowId) {
        Cursor c = DbAdapter.getInstance(host.app).rawQuery("select * from mycities where _id=" + rowId);
        c.moveToFirst();
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, values);
        c.close();
        return values;
    }

    private void assertUpdatedFromService(long rowId, String name) throws Exception {
        String[] place = serviceData(name);
        // Field 10 holds days separated by ';', each split by '/' into high first and low second;
        // only today and tomorrow are checked.
        String[] today = place[10].split(";")[0].split("/");
        String[] tomorrow = place[10].split(";")[1].split("/");
        ContentValues row = row(rowId);
        assertEquals(place[7], row.getAsString("curr"));
        assertEquals(place[8], row.getAsString("brief0"));
        assertEquals(today[0], row.getAsString("high0"));
        assertEquals(today[1], row.getAsString("low0"));
        assertEquals(tomorrow[0], row.getAsString("high1"));
        // Latitude comes back as a double, so it is compared to field 5 within a tiny tolerance.
        assertEquals(Double.parseDouble(place[5]), row.getAsDouble("latitude"), 1e-9);
        // day5 greater than day1 shows the forecast days were stored as increasing time values.
        assertTrue(row.getAsLong("day5") > row.getAsLong("day1"));
    }

    @Test
    public void refreshFromContextMenuUpdatesThatCityAndTheGrid() throws Exception {
        host.skipImport();
        long tokyo = host.addMyCity("Tokyo, Japan", "Asia/Tokyo");
        MainView main = (MainView) host.launch();
        // A city never updated shows N/A in the grid.
        assertEquals("N/A", AppHost.text(AppHost.grid(main).getChildAt(0), R.id.temp_curr));

        // Refreshes the first grid item through its context menu; afterwards the row and the grid
        // cell must both carry the service's temperature.
        host.contextMenu(main, 0, 0);

        assertUpdatedFromService(tokyo, "Tokyo");
        assertEquals(serviceData("Tokyo")[7] + "°C", AppHost.text(AppHost.grid(main).getChildAt(0), R.id.temp_curr));
        assertTrue(AppHost.text(main.getWindow().getDecorView(), R.id.text_last_updated).startsWith("Last updated: "));
    }

    @Test
    public void refreshAllUpdatesEveryCity() throws Exception {
        host.skipImport();
        long tokyo = host.addMyCity("Tokyo, Japan", "Asia/Tokyo");
        long seoul = host.addMyCity("Seoul, South Korea", "Asia/Seoul");
        MainView main = (MainView) host.launch();

        // Refresh all updates every city, so both rows must match the service data.
        shadowOf(main).clickMenuItem(MENU_REFRESH_ALL);
        host.settle();

        assertUpdatedFromService(tokyo, "Tokyo");
        assertUpdatedFromService(seoul, "Seoul");
    }

    @Test
    public void resumingUpdatesOnlyExpiredCities() throws Exception {
        host.skipImport();
        // Tokyo's updated time is set two hours back (2 × 3600 × 1000 ms) so it counts as expired.
        // Seoul gets a curr of 50, so any update to it would show.
        long tokyo = host.addMyCity("Tokyo, Japan", "Asia/Tokyo", "updated", System.currentTimeMillis() - 2 * 3600 * 1000L);
        long seoul = host.addMyCity("Seoul, South Korea", "Asia/Seoul", "curr", 50);
        // Launching resumes MainView, which is expected to update expired cities without any menu
        // action.
        host.launch();

        assertUpdatedFromService(tokyo, "Tokyo");
        assertEquals("updated within the hour, so left alone", "50", row(seoul).getAsString("curr"));
    }

    @Test
    public void aListenerAddedWhileAnUpdateRunsLetsTheUpdateFinish() throws Exception {
        host.skipImport();
        long tokyo = host.addMyCity("Tokyo, Japan", "Asia/Tokyo");
        host.launch();
        // inCallback tells the test thread that the update has reached a listener; screenCameUp
        // holds that listener until the test has added another one.
        final CountDownLatch inCallback = new CountDownLatch(1);
        final CountDownLatch screenCameUp = new CountDownLatch(1);
        TaskController tasks = TaskController.getInstance(host.app);
        // Two blocking listeners are added so that whichever runs first, the update still has one
        // to call after the new listener is added. This puts the addition in the middle of the
        // calls.
        for (int i = 0; i < 2; i++) { // whichever is called first still has one after it
            tasks.addListener(new TaskListener() {
                @Override
                public void updateServiceStarted() {
                    // Only the first call blocks; the later one finds the latch already at zero
                    // and returns at once.
                    if (inCallback.getCount() > 0) {
                        inCallback.countDown();
                        try {
                            // The 5-second limit keeps the update from waiting forever if the test
                            // never releases it.
                            screenCameUp.await(5, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag that catching the exception cleared, so
                            // callers can still see it.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            });
        }

        tasks.updateWeatherByIdAsync(tokyo);
        assertTrue(inCallback.await(5, TimeUnit.SECONDS));
        // This addition happens while the update is blocked inside a listener call.
        tasks.addListener(new TaskListener());
        screenCameUp.countDown();
        // Settling lets the update finish and store its values before they are compared.
        host.settle();

        assertUpdatedFromService(tokyo, "Tokyo");
    }

    @Test
    public void withoutNetworkRefreshShowsConnectionFailed() {
        host.skipImport();
        host.addMyCity("Tokyo, Japan", "Asia/Tokyo");
        MainView main = (MainView) host.launch();
        // With no active network, refresh is expected to fail with the connection toast instead of
        // updating.
        shadowOf((ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        shadowOf(main).clickMenuItem(MENU_REFRESH_ALL);
        host.settle();

        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
    }
}
