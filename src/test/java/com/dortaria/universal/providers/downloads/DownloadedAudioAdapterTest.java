/*
 * Drives DownloadedAudioAdapter directly, using a hand-built list of episodes that have no files
 * behind them. It checks how series are ordered and merged, which headers start expanded, and the
 * size and date line. Each test fills items and calls show() to bind a new adapter, then may
 * change items and call refreshSections, reading the rows back through Rows.shown.
 */
package com.dortaria.universal.providers.downloads;

import static com.dortaria.universal.Rows.shown;
import static com.dortaria.universal.Rows.text;
import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaria.universal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadedAudioAdapterTest {

    private final List<DownloadedAudio> items = new ArrayList<>();
    private DownloadedAudioAdapter adapter;
    private RecyclerView list;

    private void show() {
        list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        // A null listener is enough, because no test here taps play or delete.
        adapter = new DownloadedAudioAdapter(items, null);
        list.setAdapter(adapter);
    }

    private static DownloadedAudio episode(String title, String series, long size, long modified) {
        return new DownloadedAudio(title, series, "file:///" + title, size, modified);
    }

    @Test
    public void sortsSeriesIgnoringCaseAndKeepsATappedHeadersStateAcrossARefresh() {
        // A case-sensitive sort would put "Gamma" before "beta".
        items.add(episode("g1", "Gamma", 0, 5));
        items.add(episode("b-old", "beta", 0, 1));
        items.add(episode("b-new", "Beta", 0, 2));
        show();
        // The case variants share one header, spelt as the newest episode's.
        assertEquals(Arrays.asList("Beta 2 odc. \u2630", "Gamma 1 odc. \u2630"), shown(list));

        // Tapping the Beta header expands it, and the rebuild by refreshSections must keep it
        // expanded.
        list.getChildAt(0).performClick();
        adapter.refreshSections();
        assertEquals(Arrays.asList("Beta 2 odc. -", "b-new", "b-old", "Gamma 1 odc. \u2630"), shown(list));

        list.getChildAt(0).performClick();
        assertEquals(Arrays.asList("Beta 2 odc. \u2630", "Gamma 1 odc. \u2630"), shown(list));
    }

    @Test
    public void aLoneSeriesExpandsOnTheFirstNonEmptyBuildWithSizeAndDate() {
        show();
        // An empty list shows no rows at all, not even a header.
        assertEquals(Collections.emptyList(), shown(list));

        // 5242880 bytes is 5 × 1024 × 1024, which the row shows as "5.0 MB".
        items.add(episode("big", "Solo", 5242880, 2000));
        items.add(episode("empty", "Solo", 0, 1000));
        adapter.refreshSections();
        assertEquals(Arrays.asList("Solo 2 odc. -", "big", "empty"), shown(list));

        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        assertEquals("5.0 MB | " + format.format(new Date(2000)), text(list.getChildAt(1), R.id.download_meta));
        // A zero-byte episode shows no size, only the " | " separator and the date.
        assertEquals(" | " + format.format(new Date(1000)), text(list.getChildAt(2), R.id.download_meta));
    }

    @Test
    public void aSeriesLeftAloneLaterStaysCollapsed() {
        items.add(episode("a1", "A", 0, 1));
        items.add(episode("b1", "B", 0, 1));
        show();
        // Solo in the previous test was alone at its first non-empty build and so opened expanded.
        // A was not alone when first built, so it stays collapsed after B goes.
        items.remove(1);
        adapter.refreshSections();
        assertEquals(Arrays.asList("A 1 odc. \u2630"), shown(list));
    }
}
