/*
 * Checks the main screen through AppHost. Each test marks the city import done, stores cities with
 * chosen weather columns, launches MainView and reads views from the grid rows or the detail page.
 * Temperatures are stored in Celsius, and the expectations fix how MainView converts, formats and
 * draws them. Actions that leave the app are read from host.leftApp.
 */
package com.dorrezo.moxiworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainViewTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final AppHost host = new AppHost();

    @Test
    public void gridBindsStoredCityInCelsiusAndFahrenheit() {
        host.skipImport();
        host.addMyCity("Paris, France", "Europe/Paris", "curr", 21, "high0", 25, "low0", 12, "icon0", 6);
        MainView main = (MainView) host.launch();

        View row = AppHost.grid(main).getChildAt(0);
        assertEquals("Paris, France", AppHost.text(row, R.id.city));
        assertEquals("21°C", AppHost.text(row, R.id.temp_curr));
        assertEquals("H:25/L:12", AppHost.text(row, R.id.temp_highLow));

        // Switching the unit preference; after settling, the row is expected to show Fahrenheit.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("temperatureUnit", false).commit();
        host.settle();
        row = AppHost.grid(main).getChildAt(0);
        // 21 °C is 69.8 °F but is expected as 69, and 12 °C is 53.6 °F but expected as 53, so the
        // fraction is dropped rather than rounded.
        assertEquals("69°F", AppHost.text(row, R.id.temp_curr));
        assertEquals("H:77/L:53", AppHost.text(row, R.id.temp_highLow));
    }

    @Test
    public void emptyListOpensPickerAndCancellingItFinishesMain() {
        host.skipImport();
        host.launch();
        assertTrue(host.top() instanceof CityPicker);

        // Cancels the picker, which has MainView beneath it; MainView is expected to finish in
        // turn, leaving nothing on the stack.
        host.top().finish();
        host.settle();
        assertNull("MainView finished too", host.top());
    }

    @Test
    public void detailViewBindsForecastAndTemperatureDigits() {
        host.skipImport();
        long now = System.currentTimeMillis();
        // day0 is 125 minutes ago, which gives "2 hours 5 minutes"; day1 and day2 are one and two
        // days ahead.
        host.addMyCity("Paris, France", "Europe/Paris", "curr", -12, "high0", 25, "low0", 12, "icon0", 6,
                "brief0", "Partly Cloudy", "day0", now - 125 * 60000,
                "day1", now + DAY, "high1", 20, "low1", 11, "icon1", 15,
                "day2", now + 2 * DAY, "high2", 90, "low2", 9, "icon2", 2);
        MainView main = (MainView) host.launch();
        // Clicking the row is expected to switch to the detail gallery.
        AppHost.grid(main).performItemClick(AppHost.grid(main).getChildAt(0), 0, 0);
        host.settle();

        View page = AppHost.gallery(main).getSelectedView();
        assertEquals("Partly Cloudy", AppHost.text(page, R.id.detail_brief));
        SimpleDateFormat weekday = new SimpleDateFormat("EEE");
        weekday.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        // The weekday is computed in the city's time zone and upper-cased.
        assertEquals(weekday.format(new Date(now + DAY)).toUpperCase(), AppHost.text(page, R.id.detail_day1));
        assertEquals("20/11°C", AppHost.text(page, R.id.detail_temp1));
        assertEquals("an invalid high shows as ?", "?/9°C", AppHost.text(page, R.id.detail_temp2));
        assertEquals("H:25 L:12", AppHost.text(page, R.id.detail_curr_high_low));
        assertEquals("Forecasted 2 hours 5 minutes ago", AppHost.text(page, R.id.detail_date_forecasted));

        LinearLayout digits = (LinearLayout) page.findViewById(R.id.detail_curr_temp);
        // -12 is drawn as one image per character: minus, 1, 2, then the Celsius sign.
        int[] expected = {R.drawable.minus, R.drawable.num1, R.drawable.num2, R.drawable.degree_c};
        assertEquals(expected.length, digits.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            ImageView digit = (ImageView) digits.getChildAt(i);
            assertEquals(expected[i], shadowOf(digit.getDrawable()).getCreatedFromResId());
        }

        // Back on the detail page returns to the grid, child 0 of the switcher.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("back returns to the grid", 0, ((ViewSwitcher) main.findViewById(R.id.switcher)).getDisplayedChild());
    }

    @Test
    public void contextMenuDeletesCityAfterConfirm() {
        host.skipImport();
        host.addMyCity("Paris, France", "Europe/Paris");
        host.addMyCity("Tokyo, Japan", "Asia/Tokyo");
        MainView main = (MainView) host.launch();

        // Row 0 is Paris. Menu entry 1 asks for deletion, which is confirmed with the positive
        // button.
        host.contextMenu(main, 0, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        assertEquals(1, DbAdapter.getInstance(host.app).getMyCitiesCount());
        assertEquals(1, AppHost.grid(main).getChildCount());
        assertEquals("Tokyo, Japan", AppHost.text(AppHost.grid(main).getChildAt(0), R.id.city));
    }

    @Test
    public void contextMenuShowsCityInMapApp() {
        host.skipImport();
        host.addMyCity("Paris, France", "Europe/Paris", "latitude", 48.86, "longitude", 2.35);
        MainView main = (MainView) host.launch();

        // Entry 2 sends a geo URI with the stored coordinates and zoom 6, which leaves the app.
        host.contextMenu(main, 0, 2);
        assertEquals("geo:48.86,2.35?z=6", host.leftApp.get(0).getData().toString());
    }

    @Test
    public void defaultBannerShowsWithoutAdAndOpensVendorPage() {
        host.skipImport();
        host.addMyCity("Paris, France", "Europe/Paris");
        MainView main = (MainView) host.launch();

        // The default banner is expected to be visible; clicking it sends a web intent that
        // AppHost records in leftApp.
        View banner = main.findViewById(R.id.default_ad);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        host.settle();
        assertEquals("http://m.vendor.example", host.leftApp.get(0).getData().toString());
    }
}
