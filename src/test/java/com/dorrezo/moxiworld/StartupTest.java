/*
 * Checks the first-start import of the city list and what later starts do.
 * assertImportedThenMainThenPicker compares the imported row count with the asset's own line count
 * and checks the progress dialog and toast. It then expects the city picker on top, because no My
 * City exists yet. importReads swaps the asset text for one test by giving TaskController an
 * Application whose assets come from a zip in a temporary folder, and it runs before host.launch
 * so the import reads it.
 */
package com.dorrezo.moxiworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final AppHost host = new AppHost();

    /** The import that the next start runs reads this text as its cities.dat asset. */
    private void importReads(String citiesDat) throws Exception {
        // A zip with an assets/cities.dat entry has the layout an asset path expects, so the entry
        // is read as the cities.dat asset.
        File apk = folder.newFile("assets.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/cities.dat"));
            out.write(citiesDat.getBytes(StandardCharsets.UTF_8));
        }
        // The AssetManager constructor and addAssetPath are not public API, so both are reached by
        // reflection.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        TaskController.getInstance(new Application() {
            {
                // The instance initializer attaches the test app as base context, so every call
                // other than getAssets goes to it.
                attachBaseContext(host.app);
            }

            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
    }

    /**
     * Counts the asset's lines minus one for the header line; that number is the city count the
     * import is expected to store.
     */
    private int cityLinesInAsset() throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(host.app.getAssets().open("cities.dat")));
        int lines = 0;
        while (reader.readLine() != null) {
            lines++;
        }
        return lines - 1;
    }

    private void assertImportedThenMainThenPicker() throws Exception {
        int cities = cityLinesInAsset();
        assertEquals(cities, DbAdapter.getInstance(host.app).fetchAllCities(null).getCount());
        // The first dialog shown is the import's progress dialog, whose maximum is the city count.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(cities, progress.getMax());
        assertEquals("City database imported", ShadowToast.getTextOfLatestToast());
        assertTrue("no city yet, so MainView opened the picker", host.top() instanceof CityPicker);
    }

    @Test
    public void firstStartImportsCitiesThenLaterStartsGoStraightToMain() throws Exception {
        host.launch();
        assertImportedThenMainThenPicker();

        // A second start of the launcher activity finishes at once and starts MainView. The
        // shown-dialog count staying at one means no second import ran.
        MoxiWorld again = Robolectric.buildActivity(MoxiWorld.class).create().get();
        assertTrue(again.isFinishing());
        assertEquals(MainView.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void checkUpdateActivityRunsTheSameImport() throws Exception {
        // CheckUpdateActivity, started directly, must give the same import, dialog, toast and
        // picker as the launcher.
        host.start(new Intent(host.app, CheckUpdateActivity.class));
        assertImportedThenMainThenPicker();
    }

    @Test
    public void commentOnlyAndBlankLinesOfTheCityDataAreSkipped() throws Exception {
        // Five lines: header, a comment line, two cities and a blank line between them; only the
        // two city lines become rows.
        importReads("Version: 5\n# city, state or country, time zone\nOslo, Norway, Europe/Oslo\n\n"
                + "Lima, Peru, America/Lima\n");
        host.launch();
        assertEquals(2, DbAdapter.getInstance(host.app).fetchAllCities(null).getCount());
        assertEquals("City database imported", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof CityPicker);
    }

    @Test
    public void aLineCountOtherThanTheHeaderSaysImportsAgainOnTheNextStart() throws Exception {
        // A header with one city line under it; after this import the data version is expected not
        // to be stored.
        importReads("Version: 9\nOslo, Norway, Europe/Oslo\n");
        host.launch();
        assertNotEquals("version not saved",
                DbAdapter.getCityDataVersion(host.app), Settings.getCityVersion(host.app));
        // Deleting the cities and launching again shows that the unsaved version makes the next
        // start import once more, bringing back the one city.
        DbAdapter.getInstance(host.app).deleteAllCities();

        host.launch();
        assertEquals(1, DbAdapter.getInstance(host.app).fetchAllCities(null).getCount());
    }
}
