/*
 * Drives the preference screen and the widget city screen through the UI, from a main view holding
 * Tokyo (curr 8) and Paris (curr 21). Each test starts with startWithTwoCities, reaches Settings
 * through the options menu, and acts through click, choose and back. It then reads the grid, the
 * preference summaries, the scheduled alarms or the mycities rows. Every UI action is followed by
 * host.settle() so its effects land before the next assertion. The settings field is only valid
 * once openSettings has run.
 */
package com.dorrezo.moxiworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.view.Menu;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.dorrezo.moxiworld.widget.WidgetProviderExt;
import com.dorrezo.moxiworld.widget.WidgetSelectActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings and the widget cities screen, opened as a user opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Id of the options menu item that opens Settings; clickMenuItem reaches whatever screen
     * MainView gives this id.
     */
    private static final int MENU_SETTINGS = Menu.FIRST + 5;
    private final AppHost host = new AppHost();
    private MainView main;
    private Settings settings;
    private long tokyo;
    private long paris;

    /**
     * Skips the city import so the launch lands on MainView with Tokyo added first and Paris
     * second; the row ids are kept for direct database reads.
     */
    private void startWithTwoCities() {
        host.skipImport();
        tokyo = host.addMyCity("Tokyo, Japan", "Asia/Tokyo", "curr", 8);
        paris = host.addMyCity("Paris, France", "Europe/Paris", "curr", 21);
        main = (MainView) host.launch();
    }

    /**
     * The screen on top after the menu click and settle is taken as Settings; the cast fails if
     * the item opened something else.
     */
    private void openSettings() {
        shadowOf(main).clickMenuItem(MENU_SETTINGS);
        host.settle();
        settings = (Settings) host.top();
    }

    private Preference preference(String key) {
        return settings.getPreferenceScreen().findPreference(key);
    }

    /**
     * Finds the preference's row by identity among the adapter items and clicks it as a tap would.
     * A key with no row fails with an AssertionError carrying the key, so a renamed or hidden
     * preference shows up by name.
     */
    private void click(String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                host.settle();
                return;
            }
        }
        throw new AssertionError(key);
    }

    /**
     * entry is the zero-based index tapped in the list dialog the preference opens, taken as the
     * most recent alert dialog.
     */
    private void choose(String listKey, int entry) {
        click(listKey);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        host.settle();
    }

    /**
     * Finishing Settings returns to MainView, whose grid the tests then read to see the preference
     * applied.
     */
    private void back() {
        settings.finish();
        host.settle();
    }

    /**
     * Reads one text view from each grid child in display order; only children currently laid out
     * are seen, which with two cities is all of them.
     */
    private List<String> grid(int column) {
        GridView grid = AppHost.grid(main);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            texts.add(AppHost.text(grid.getChildAt(i), column));
        }
        return texts;
    }

    @Test
    public void temperatureUnitSwitchesTheGrid() {
        startWithTwoCities();
        openSettings();
        // One tap switches to Fahrenheit. 8°C is 46.4°F and 21°C is 69.8°F, so the expected 46 and
        // 69 show the fraction is dropped, not rounded.
        click("temperatureUnit");
        back();
        assertEquals(List.of("46°F", "69°F"), grid(R.id.temp_curr));
    }

    @Test
    public void sortByAndSortOrderChangeTheGridOrder() {
        startWithTwoCities();
        // Before any sort preference is set, the grid keeps insertion order, Tokyo then Paris.
        assertEquals(List.of("Tokyo, Japan", "Paris, France"), grid(R.id.city));
        openSettings();
        // Entry 1 sorts by city name, putting Paris before Tokyo, and the summary shows that
        // entry's label.
        choose("sortBy", 1);
        assertEquals("City name", preference("sortBy").getSummary());
        back();
        assertEquals(List.of("Paris, France", "Tokyo, Japan"), grid(R.id.city));

        openSettings();
        // Toggling the sort order reverses the name order, so Tokyo comes first again.
        click("sortOrder");
        back();
        assertEquals(List.of("Tokyo, Japan", "Paris, France"), grid(R.id.city));
    }

    @Test
    public void updatePolicySchedulesOrCancelsTheUpdateAlarm() {
        startWithTwoCities();
        // With automatic updates, the expiry alarm is already scheduled after launch.
        assertNotNull(host.alarm(UpdateService.ACTION_UPDATE_EXPIRED));
        openSettings();
        // Each tap toggles the policy: the first switches to manual and cancels the alarm, the
        // second schedules it again.
        click("updatePolicy");
        assertNull("manual updates", host.alarm(UpdateService.ACTION_UPDATE_EXPIRED));
        click("updatePolicy");
        assertNotNull("automatic updates", host.alarm(UpdateService.ACTION_UPDATE_EXPIRED));
    }

    @Test
    public void widgetIntervalShowsItsEntryNeedsTwoWidgetCitiesAndAboutOpens() {
        startWithTwoCities();
        openSettings();
        // Both cities start checked for the widget, so the rotation interval is enabled.
        assertTrue(preference("widgetDisplayInterval").isEnabled());
        // Entry 3 of the interval list carries the label 30 seconds.
        choose("widgetDisplayInterval", 3);
        assertEquals("30 seconds", preference("widgetDisplayInterval").getSummary());

        click("about");
        assertTrue(AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("MoxiWorld: world weather and world clock."));
        // Dismissed so the about dialog stays out of the way of later dialog lookups.
        ShadowDialog.getLatestDialog().dismiss();

        // Unchecking Tokyo in the database leaves one widget city. Settings is then reopened so
        // the enabled state is computed from the new count, and one city is not enough to rotate.
        DbAdapter.getInstance(host.app).updateWidgetChecked(tokyo, false);
        back();
        openSettings();
        assertFalse(preference("widgetDisplayInterval").isEnabled());
    }

    /**
     * Reads one integer column of a mycities row, with column and rowId joined into the SQL text.
     * A missing row leaves moveToFirst false and getInt throws.
     */
    private int flag(long rowId, String column) {
        Cursor c = DbAdapter.getInstance(host.app).rawQuery("select " + column + " from mycities where _id=" + rowId);
        c.moveToFirst();
        int value = c.getInt(0);
        c.close();
        return value;
    }

    @Test
    public void widgetCitiesCheckListAndMyCitySpinner() {
        startWithTwoCities();
        openSettings();
        // Opening the widget city screen is expected to mark Tokyo, the first city, as My City.
        click("selectCityforWidget");
        WidgetSelectActivity select = (WidgetSelectActivity) host.top();
        assertEquals("opening makes the first city My City", 1, flag(tokyo, "def_city"));

        ListView list = (ListView) select.findViewById(R.id.widget_select_list);
        // Row 0 is Paris, not Tokyo, so the current My City is not among the check rows.
        CheckedTextView parisRow = (CheckedTextView) list.getChildAt(0).findViewById(R.id.select_city_checkbox);
        assertEquals("Paris, France", parisRow.getText().toString());
        // Tapping the row unchecks Paris for the widget, stored at once as widget_checked 0.
        parisRow.performClick();
        host.settle();
        assertEquals(0, flag(paris, "widget_checked"));

        ((Spinner) select.findViewById(R.id.widget_select_spinner)).setSelection(1);
        host.settle();
        // Spinner position 1 makes Paris My City and rechecks it for the widget, and Tokyo's
        // def_city is cleared, so only one row holds def_city 1.
        assertEquals(1, flag(paris, "def_city"));
        assertEquals("My City is shown in the widgets", 1, flag(paris, "widget_checked"));
        assertEquals(0, flag(tokyo, "def_city"));

        // Clearing earlier broadcasts means only those sent when the screen closes are counted.
        shadowOf(host.app).clearBroadcastIntents();
        select.finish();
        host.settle();
        List<String> updated = new ArrayList<String>();
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())) {
                updated.add(sent.getComponent().getClassName());
            }
        }
        // Closing the screen asks both widget providers to redraw, WidgetProvider first and then
        // WidgetProviderExt.
        assertEquals(List.of(WidgetProvider.class.getName(), WidgetProviderExt.class.getName()), updated);
    }

    @Test
    public void aDatabaseFromVersion20090203GainsTheWidgetAndMyCityColumns() {
        host.skipImport();
        tokyo = host.addMyCity("Tokyo, Japan", "Asia/Tokyo");
        DbAdapter old = DbAdapter.getInstance(host.app);
        // Rebuilds the database as an older install had it: both columns are dropped and the
        // schema version set back, so the next open must run the upgrade.
        old.execSql("ALTER TABLE mycities DROP COLUMN widget_checked");
        old.execSql("ALTER TABLE mycities DROP COLUMN def_city");
        old.getWritableDatabase().setVersion(20090203);
        // Closed before the restart so the upgrade runs when the database is opened again.
        old.close();
        new AppHost(); // the app starts again over the installed database

        main = (MainView) host.launch();
        openSettings();
        click("selectCityforWidget");
        // The upgrade leaves the existing city checked for the widget, and opening the selection
        // screen then makes it My City.
        assertEquals(1, flag(tokyo, "widget_checked"));
        assertEquals("opening makes the first city My City", 1, flag(tokyo, "def_city"));
    }
}
