/*
 * Checks the city picker through AppHost. Each test launches the app with no city stored, which
 * lands on the CityPicker. It then types into the entry field, settles so database and service
 * lookups finish, and reads the list adapter's rows. Outcomes are read from the picker's finishing
 * state, result code and intent, the database and the latest alert dialog. One test uses its own
 * WeatherServer and must restore the shared one in finally, so later tests are unaffected.
 */
package com.dorrezo.moxiworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class CityPickerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final AppHost host = new AppHost();
    private CityPicker picker;

    /** A fresh start imports the cities and, with no city yet, opens the picker. */
    private void openPicker() {
        host.launch();
        picker = (CityPicker) host.top();
    }

    /**
     * Setting the text starts the picker's own search; local matches appear without settling.
     */
    private void type(String text) {
        ((EditText) picker.findViewById(R.id.auto_entry)).setText(text);
    }

    private List<String> rows() {
        ListAdapter adapter = picker.getListView().getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }

    private void choose(String row) {
        ListView list = picker.getListView();
        int position = rows().indexOf(row);
        // Scrolls the row into view and settles, so it is laid out before the click.
        list.setSelection(position);
        host.settle();
        // ListView children cover only the visible rows, so the child index is the position minus
        // the first visible position.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void typedTextListsMatchingCitiesFromTheDatabase() {
        openPicker();
        type("Port");
        // Checked without settling, so these rows come straight from the local city table.
        assertEquals(List.of("Portland, ME", "Portland, OR"), rows());
    }

    @Test
    public void keywordSearchAddsTheServiceMatchesOnce() {
        openPicker();
        type("Paris");
        host.settle();
        // After settling, the service's matches are present and none is listed twice.
        assertEquals(List.of("Paris, France", "Paris, TX"), rows());
    }

    @Test
    public void scrollingToTheEndOfAFullPageAsksForTheNextOne() throws Exception {
        File data = folder.newFile("places.txt");
        try (PrintWriter out = new PrintWriter(data)) {
            // %03d gives Testville 001 to Testville 150, 150 places in all.
            for (int i = 1; i <= 150; i++) {
                out.printf("place|Testville %03d|ST||GMT|0|0|20|Clear|clear|21/10/Clear/clear%n", i);
            }
        }
        WeatherServer paging = new WeatherServer(0, data);
        try {
            openPicker();
            // Switched after launch, so start-up uses the shared server and only the search uses
            // this one.
            AppHost.useServer(paging);
            type("Testville");
            host.settle();
            // The first page holds 100 of the 150 matches.
            assertEquals(100, rows().size());

            // Row 99 is the last row of the full page. Reaching it asks for the next page, which
            // brings the other 50.
            picker.getListView().setSelection(99);
            host.settle();
            assertEquals(150, rows().size());
            // Row 149 is the 150th place, shown as its name and state.
            assertEquals("Testville 150, ST", rows().get(149));
        } finally {
            // Restores the shared server before stopping this one, so later tests do not point at
            // a closed port.
            AppHost.useServer(AppHost.sharedServer());
            paging.stop();
        }
    }

    @Test
    public void fiveDigitZipShowsThePlaceTheServiceFinds() {
        openPicker();
        type("12345");
        host.settle();
        assertEquals(List.of("Schenectady, NY"), rows());
    }

    @Test
    public void aSecondZipLookupWithoutAnswerKeepsTheFirstOnesPlace() throws Exception {
        openPicker();
        AsyncLocationQueryHandler lookups = (AsyncLocationQueryHandler)
                AppHost.field(CityPicker.class, "mLocationQueryHandler").get(picker);
        // Two lookups are queued before the screen handles either reply. 99999 finds no place, and
        // the list must still show the first lookup's result.
        lookups.startQueryLocation("12345");
        lookups.startQueryLocation("99999");
        shadowOf(lookups.getLooper()).idle(); // both answered before the screen takes the first
        host.settle();
        assertEquals(List.of("Schenectady, NY"), rows());
    }

    @Test
    public void choosingARowStoresTheCityWithItsTimeZoneAndReturnsItsId() {
        openPicker();
        type("Paris");
        host.settle();
        choose("Paris, TX");

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        long rowId = shadowOf(picker).getResultIntent().getLongExtra("_id", -1);
        Cursor row = DbAdapter.getInstance(host.app).rawQuery("select * from mycities where _id=" + rowId);
        assertTrue(row.moveToFirst());
        assertEquals("Paris, TX", row.getString(row.getColumnIndex("city")));
        assertEquals("Paris", row.getString(row.getColumnIndex("city_short")));
        assertEquals("America/Chicago", row.getString(row.getColumnIndex("timezone")));
    }

    @Test
    public void leavingThePickerEndsItsQueryThread() throws Exception {
        // Snapshot taken before launch, so only a LocationFind thread created by this picker is
        // picked up.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        openPicker();
        Thread worker = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("LocationFind") && !before.contains(t)) {
                worker = t;
            }
        }
        picker.finish();
        host.settle();
        // Waits up to 5 s for the thread to end.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void unknownAndDuplicateCitiesShowTheirDialogs() {
        openPicker();
        // A city the database knows but the service does not, so choosing it brings the not-found
        // dialog and the picker stays open.
        DbAdapter.getInstance(host.app).addCity("Atlantis", "Ocean", "GMT");
        type("Atlantis");
        host.settle();
        choose("Atlantis, Ocean");
        assertEquals("Atlantis, Ocean was not found.", dialogMessage());
        assertFalse(picker.isFinishing());

        // Already stored, so choosing it again brings the duplicate dialog and the count stays at
        // 1.
        host.addMyCity("Tokyo, Japan", "Asia/Tokyo");
        type("Tokyo");
        host.settle();
        choose("Tokyo, Japan");
        assertEquals("Tokyo, Japan is already in your cities.", dialogMessage());
        assertEquals(1, DbAdapter.getInstance(host.app).getMyCitiesCount());
    }
}
