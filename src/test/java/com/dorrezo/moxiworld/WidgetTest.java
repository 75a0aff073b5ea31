/*
 * Places the 4x1 and 4x2 home-screen widgets through AppHost, reads their drawn views, and fires
 * their alarms to check rotation and the minute redraw. The 4x1 widget shows one city at a time
 * and moves on with the next_city alarm. The 4x2 widget keeps My City in the large slot and
 * rotates the others through two small slots. The last tests check the city queries behind the
 * rotation, and that the update alarm outlives the app's unschedule while a widget exists.
 */
package com.dorrezo.moxiworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import com.dorrezo.moxiworld.widget.WidgetProviderExt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The two home-screen widgets and the rules their rotation and alarms rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final AppHost host = new AppHost();

    /** A zone where it is midday now, so the widget draws day icons. */
    private static String middayZone() {
        // Etc/GMT zones carry the inverted sign: at UTC hour 3 the offset is 9, and Etc/GMT-9 is
        // nine hours ahead of UTC, so it is noon there. Hours 0 to 23 give offsets 12 to -11, all
        // existing Etc/GMT zones.
        int offset = 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        return offset == 0 ? "Etc/GMT" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset);
    }

    private static String text(View widget, int id) {
        return AppHost.text(widget, id);
    }

    @Test
    public void fourByOneDrawsACityRotatesOnTheCityAlarmAndOpensTheApp() {
        host.skipImport();
        // icon0 1 at a local midday is expected to draw the day icon w01d.
        host.addMyCity("Noon, Z", middayZone(), "curr", 21, "high0", 25, "low0", 12, "icon0", 1,
                "brief0", "Chance of Flurries");
        host.addMyCity("Tokyo, Japan", "Asia/Tokyo", "curr", 8);
        int id = host.placeWidget(WidgetProvider.class, R.layout.appwidget);

        View widget = host.widgetView(id);
        assertEquals("Noon, Z", text(widget, R.id.CityName));
        assertEquals("21°C", text(widget, R.id.Temp));
        assertEquals("H:25°/L:12°", text(widget, R.id.TempMinMax));
        assertEquals("Chance of Flurries", text(widget, R.id.WeatherStatus));
        // Noon local time reads 12:mm with PM.
        assertTrue(text(widget, R.id.Time).matches("12:\\d\\d"));
        assertEquals("PM", text(widget, R.id.AmPm));
        assertEquals("the widget-size day icon", R.drawable.w01d,
                shadowOf(((ImageView) widget.findViewById(R.id.WeatherIcon)).getDrawable()).getCreatedFromResId());

        // The city alarm moves the 4x1 widget to the next city in order.
        host.fireAlarm("next_city=true");
        assertEquals("Tokyo, Japan", text(host.widgetView(id), R.id.CityName));
        // The minute alarm redraws the same city; a further rotation would have wrapped back to
        // Noon.
        host.fireAlarm(WidgetProvider.WIDGET_TIME_UPDATE);
        assertEquals("the minute alarm redraws without moving on", "Tokyo, Japan", text(host.widgetView(id), R.id.CityName));

        // Tapping the widget opens MainView.
        host.widgetView(id).findViewById(R.id.WidgetLayout).performClick();
        host.settle();
        assertTrue(host.top() instanceof MainView);
    }

    @Test
    public void fourByOneWithoutCitiesSaysNoCity() {
        host.skipImport();
        // With no cities, the placeholder shows and the city data layout is gone.
        View widget = host.widgetView(host.placeWidget(WidgetProvider.class, R.layout.appwidget));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.NoCityData).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.ShowCityDataLayout).getVisibility());
    }

    @Test
    public void fourByTwoShowsMyCityLargeAndRotatesTheSubCities() {
        host.skipImport();
        host.addMyCity("Paris, France", "Europe/Paris");
        host.addMyCity("Tokyo, Japan", "Asia/Tokyo");
        long seoul = host.addMyCity("Seoul, South Korea", "Asia/Seoul");
        host.addMyCity("Sydney, Australia", "Australia/Sydney");
        // Seoul is made My City although added third, so the large slot does not simply take the
        // first row.
        DbAdapter.getInstance(host.app).updateWidgetDefCity(seoul, true);
        int id = host.placeWidget(WidgetProviderExt.class, R.layout.appwidget_ext);

        View widget = host.widgetView(id);
        // Sub-slots show the other cities in insertion order, skipping My City.
        assertEquals("Seoul, South Korea", text(widget, R.id.CityName));
        assertEquals("Paris, France", text(widget, R.id.SubCityName1));
        assertEquals("Tokyo, Japan", text(widget, R.id.SubCityName2));

        // widget_type=1 targets the 4x2 widget's alarm; each firing moves both sub-slots one city
        // along.
        host.fireAlarm("widget_type=1&next_city=true");
        assertEquals("Tokyo, Japan", text(host.widgetView(id), R.id.SubCityName1));
        assertEquals("Sydney, Australia", text(host.widgetView(id), R.id.SubCityName2));

        host.fireAlarm("widget_type=1&next_city=true");
        assertEquals("Sydney, Australia", text(host.widgetView(id), R.id.SubCityName1));
        // The sub-cities cycle Paris, Tokyo, Sydney without My City, so Paris follows Sydney.
        assertEquals("wraps past My City", "Paris, France", text(host.widgetView(id), R.id.SubCityName2));
        assertEquals("Seoul, South Korea", text(host.widgetView(id), R.id.CityName));
    }

    @Test
    public void fourByTwoWithTwoCitiesHidesTheSecondSubSlotAndDoesNotRotate() {
        host.skipImport();
        host.addMyCity("Paris, France", "Europe/Paris");
        host.addMyCity("Tokyo, Japan", "Asia/Tokyo");
        View widget = host.widgetView(host.placeWidget(WidgetProviderExt.class, R.layout.appwidget_ext));

        // With no My City set, the first city takes the large slot and the other fills the first
        // sub-slot.
        assertEquals("Paris, France", text(widget, R.id.CityName));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.ShowSubCityDataLayout1).getVisibility());
        assertEquals("Tokyo, Japan", text(widget, R.id.SubCityName1));
        assertEquals(View.GONE, widget.findViewById(R.id.ShowSubCityDataLayout2).getVisibility());
        // One sub-city has nothing to rotate to, so no rotation alarm is scheduled.
        assertNull(host.alarm("widget_type=1&next_city=true"));
    }

    /**
     * Returns city names in the order the query gives them, for the mode and direction passed in.
     */
    private List<String> cities(int mode, boolean descending) {
        Cursor c = DbAdapter.getInstance(host.app).fetchAllMyCities(mode, descending);
        List<String> names = new ArrayList<String>();
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("city")));
        }
        c.close();
        return names;
    }

    @Test
    public void widgetCityQueriesKeepMyCityFirstAndApart() {
        host.skipImport();
        DbAdapter db = DbAdapter.getInstance(host.app);
        long a = host.addMyCity("A, X", "GMT");
        long b = host.addMyCity("B, X", "GMT");
        host.addMyCity("C, X", "GMT");
        // A is unchecked for the widget, B is My City, and C is plain and checked.
        db.updateWidgetChecked(a, false);
        db.updateWidgetDefCity(b, true);

        // The expected lists show mode 4 leaving out unchecked A and reversing when descending,
        // while mode 5 keeps My City B first either way.
        assertEquals(List.of("B, X", "C, X"), cities(4, false));
        assertEquals(List.of("C, X", "B, X"), cities(4, true));
        assertEquals(List.of("B, X", "C, X"), cities(5, false));
        assertEquals("My City stays first when descending", List.of("B, X", "C, X"), cities(5, true));
        // With A made My City, mode 5 includes it although unchecked, and mode 6 is expected to
        // return only C.
        db.updateWidgetDefCity(a, true);
        assertEquals("My City counts even when unchecked", List.of("A, X", "B, X", "C, X"), cities(5, false));
        assertEquals(List.of("C, X"), cities(6, false));
    }

    @Test
    public void unscheduleByTheAppKeepsTheUpdateAlarmWhileAWidgetExists() {
        host.skipImport();
        // FLAG_APP marks the schedule and unschedule as the app's own; with no widget placed,
        // unscheduling removes the alarm.
        UpdateService.schedule(host.app, 5, false, UpdateService.FLAG_APP);
        UpdateService.unschedule(host.app, UpdateService.FLAG_APP);
        assertNull(host.alarm(UpdateService.ACTION_UPDATE_EXPIRED));

        host.placeWidget(WidgetProvider.class, R.layout.appwidget);
        // With a widget placed, the app's unschedule leaves the update alarm in place.
        UpdateService.schedule(host.app, 5, false, UpdateService.FLAG_APP);
        UpdateService.unschedule(host.app, UpdateService.FLAG_APP);
        assertNotNull(host.alarm(UpdateService.ACTION_UPDATE_EXPIRED));
    }
}
