package com.dorrezo.moxiworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private final AppHost host = new AppHost();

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
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(cities, progress.getMax());
        assertEquals("City database imported", ShadowToast.getTextOfLatestToast());
        assertTrue("no city yet, so MainView opened the picker", host.top() instanceof CityPicker);
    }

    @Test
    public void firstStartImportsCitiesThenLaterStartsGoStraightToMain() throws Exception {
        host.launch();
        assertImportedThenMainThenPicker();

        MoxiWorld again = Robolectric.buildActivity(MoxiWorld.class).create().get();
        assertTrue(again.isFinishing());
        assertEquals(MainView.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void checkUpdateActivityRunsTheSameImport() throws Exception {
        host.start(new Intent(host.app, CheckUpdateActivity.class));
        assertImportedThenMainThenPicker();
    }
}
