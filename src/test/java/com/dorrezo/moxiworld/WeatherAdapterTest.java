/*
 * Calls WeatherAdapter's queries directly against the test weather server and checks what they
 * return. The cases are name resolution for a shared city name, null for an unknown place, and
 * defaults when the service sends N/A or fewer days. The remaining cases cover the icon codes for
 * cloudy conditions and the exception text for an HTTP 400. One test runs its own server over a
 * temporary place file and puts the shared server back afterwards.
 */
package com.dorrezo.moxiworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentValues;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import weather.WeatherServer;

/** The rules the service calls rest on, through the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeatherAdapterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final AppHost host = new AppHost();
    private final WeatherAdapter adapter = new WeatherAdapter();

    @Test
    public void aSharedNameFollowsTheLinksToTheFirstPlace() throws Exception {
        // With the keyword flag set, city is the full name of the first place the links lead to,
        // and city_short the bare name.
        ContentValues zone = adapter.queryTimezoneLocation("Springfield", true);
        assertEquals("Springfield, IL", zone.getAsString("city"));
        assertEquals("Springfield", zone.getAsString("city_short"));
        assertEquals("America/Chicago", zone.getAsString("timezone"));
        assertEquals("without keyword, city keeps the caller's text",
                "Springfield", adapter.queryTimezoneLocation("Springfield", false).getAsString("city"));

        // The weather query resolves the same name to the same place, whose latitude is 39.8.
        assertEquals("39.8", adapter.queryWeatherFromLocationName("Springfield").getAsString("latitude"));
    }

    @Test
    public void anUnknownPlaceGivesNoValues() throws Exception {
        // An unknown name gives null from both queries, not an empty set of values.
        assertNull(adapter.queryTimezoneLocation("Nowhere", true));
        assertNull(adapter.queryWeatherFromLocationName("Nowhere"));
    }

    @Test
    public void notAvailableAndMissingValuesBecomeZeroAndUnknownIcon() throws Exception {
        File data = folder.newFile("places.txt");
        // One place line: fields 8 and 9 are N/A, and field 10 has only two days. The first has
        // icon NA; the second has condition Rain but icon chancerain.
        Files.write(data.toPath(), List.of(
                "place|Nadir|NA||GMT|0|0|5|N/A|N/A|9/1/Unknown/NA;8/2/Rain/chancerain"));
        WeatherServer server = new WeatherServer(0, data);
        try {
            AppHost.useServer(server);
            ContentValues values = adapter.queryWeatherFromLocationName("Nadir, NA");
            // An NA icon gives the same code, 20, as a day missing entirely.
            assertEquals(Integer.valueOf(20), values.getAsInteger("icon0"));
            // The icon code follows the icon field, chancerain, rather than the condition word.
            assertEquals("chancerain, not rain", Integer.valueOf(2), values.getAsInteger("icon1"));
            assertEquals(Integer.valueOf(20), values.getAsInteger("icon2"));
            // The missing third day stores day 0 and no high.
            assertEquals(Long.valueOf(0), values.getAsLong("day2"));
            assertNull(values.getAsString("high2"));
            assertEquals("9", values.getAsString("high0"));
        } finally {
            // Restored in finally so later tests reach the shared server even when an assertion
            // fails, then this test's server is stopped.
            AppHost.useServer(AppHost.sharedServer());
            server.stop();
        }
    }

    @Test
    public void partlyAndMostlyCloudyKeepTheirOwnIcons() throws Exception {
        ContentValues values = adapter.queryWeatherFromLocationName("Auckland, New Zealand");
        // Partly and mostly cloudy map to different codes, 13 and 11.
        assertEquals("PARTLY_CLOUDY", Integer.valueOf(13), values.getAsInteger("icon0"));
        assertEquals("MOSTLY_CLOUDY", Integer.valueOf(11), values.getAsInteger("icon1"));
    }

    @Test
    public void aServiceErrorIsThrown() throws Exception {
        try {
            // A blank name makes the service answer HTTP 400, which surfaces as an exception with
            // this exact message; queryCityName behaves the same.
            adapter.queryTimezoneLocation(" ", true);
            fail("HTTP 400 must throw");
        } catch (Exception expected) {
            assertEquals("Invalid HttpResponseCode400", expected.getMessage());
        }
        try {
            adapter.queryCityName(" ");
            fail("HTTP 400 must throw");
        } catch (Exception expected) {
            assertEquals("Invalid HttpResponseCode400", expected.getMessage());
        }
    }
}
