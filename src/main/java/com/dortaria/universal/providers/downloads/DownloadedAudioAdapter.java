/*
 * Turns a flat list of downloads into a two-level RecyclerView list, with one header row per
 * series followed by that series' episodes when it is expanded. rebuildRows regroups the items
 * into the rows list, and getItemCount, getItemViewType and onBindViewHolder all index that list.
 * Any change to items or to expandedSeries must therefore rebuild rows before notifying. Tapping a
 * header toggles its key in expandedSeries, while play and delete taps are passed to Listener.
 */
package com.dortaria.universal.providers.downloads;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortaria.universal.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DownloadedAudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types, also stored in Row.type so getItemViewType reads them straight from the row.
     */
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_AUDIO = 1;
    /**
     * Toggle labels shown on a series header for the expanded and collapsed states.
     */
    private static final String EXPANDED = "-";
    private static final String COLLAPSED = "\u2630";

    /**
     * Receives the tapped item; the adapter never removes anything itself, so after onDelete the
     * caller updates items and calls refreshSections.
     */
    public interface Listener {
        void onPlay(DownloadedAudio item);
        void onDelete(DownloadedAudio item);
    }

    /**
     * Held by reference; buildGroups sorts a copy, so the caller's order is left unchanged.
     */
    private final List<DownloadedAudio> items;
    private final Listener listener;
    private final ArrayList<Row> rows = new ArrayList<>();
    /**
     * Holds lowercase series keys and survives rebuilds, so expansion state persists across
     * refreshSections.
     */
    private final Set<String> expandedSeries = new HashSet<>();
    /**
     * Becomes true after the first build that finds any group, so a lone series is auto-expanded
     * at most once and stays collapsed if the user closes it.
     */
    private boolean sectionsInitialized;

    public DownloadedAudioAdapter(List<DownloadedAudio> items, Listener listener) {
        this.items = items;
        this.listener = listener;
        // Rows exist before the first layout, so getItemCount is already correct.
        rebuildRows();
    }

    /**
     * Call after items change; rows are rebuilt before notifyDataSetChanged because the notify
     * makes RecyclerView query getItemCount and rebind at once.
     */
    public void refreshSections() {
        rebuildRows();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_GROUP) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_downloaded_audio_group_row, parent, false);
            return new DownloadedAudioGroupViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_downloaded_audio_row, parent, false);
        return new DownloadedAudioViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Row row = rows.get(position);
        // Group rows have a null audio, so the holder type decides which bind runs.
        if (holder instanceof DownloadedAudioGroupViewHolder) {
            bindGroup((DownloadedAudioGroupViewHolder) holder, row);
            return;
        }
        if (holder instanceof DownloadedAudioViewHolder) {
            bindAudio((DownloadedAudioViewHolder) holder, row.audio);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    private void bindGroup(DownloadedAudioGroupViewHolder holder, final Row row) {
        // Captured at bind time, and the click relies on it; this stays correct because every
        // toggle rebuilds and rebinds all rows with fresh state.
        final boolean expanded = expandedSeries.contains(row.seriesKey);
        holder.title.setText(row.seriesTitle);
        // For example, a series with 3 episodes shows "3 odc.".
        holder.count.setText(row.count + " odc.");
        holder.toggle.setText(expanded ? EXPANDED : COLLAPSED);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    expandedSeries.remove(row.seriesKey);
                } else {
                    expandedSeries.add(row.seriesKey);
                }
                // Expanding a series with 4 episodes inserts 4 audio rows after its header, so
                // every position shifts and the whole list is rebound.
                rebuildRows();
                notifyDataSetChanged();
            }
        });
    }

    private void bindAudio(DownloadedAudioViewHolder holder, final DownloadedAudio item) {
        holder.title.setText(item.getTitle());
        holder.meta.setText(buildMeta(item));
        // Both the whole row and the play button call onPlay.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPlay(item);
            }
        });
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPlay(item);
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDelete(item);
            }
        });
    }

    private void rebuildRows() {
        rows.clear();
        LinkedHashMap<String, Group> groups = buildGroups();
        // On the first non-empty build, a lone series starts out expanded
        if (!sectionsInitialized && !groups.isEmpty()) {
            // With two series on the first build, neither is expanded, but the flag is still set.
            if (groups.size() == 1) {
                for (String key : groups.keySet()) {
                    expandedSeries.add(key);
                }
            }
            sectionsInitialized = true;
        }

        for (Map.Entry<String, Group> entry : groups.entrySet()) {
            String key = entry.getKey();
            Group group = entry.getValue();
            // The header is always added, and its count covers all episodes even while collapsed.
            rows.add(Row.group(key, group.title, group.items.size()));
            if (expandedSeries.contains(key)) {
                for (DownloadedAudio audio : group.items) {
                    rows.add(Row.audio(audio));
                }
            }
        }
    }

    private LinkedHashMap<String, Group> buildGroups() {
        ArrayList<DownloadedAudio> sorted = new ArrayList<>(items);
        // Series title ascending (case-insensitive), then newest first
        Collections.sort(sorted, new Comparator<DownloadedAudio>() {
            @Override
            public int compare(DownloadedAudio first, DownloadedAudio second) {
                // Equal titles fall through to the date; swapping the arguments puts a
                // modifiedDate of 200 before one of 100.
                int titleCompare = first.getSeriesTitle().compareToIgnoreCase(second.getSeriesTitle());
                if (titleCompare != 0) {
                    return titleCompare;
                }
                return Long.compare(second.getModifiedDate(), first.getModifiedDate());
            }
        });

        LinkedHashMap<String, Group> groups = new LinkedHashMap<>();
        for (DownloadedAudio audio : sorted) {
            // Lowercasing with Locale.US merges "News" and "news" into one key regardless of
            // device locale.
            String key = audio.getSeriesTitle().toLowerCase(Locale.US);
            Group group = groups.get(key);
            if (group == null) {
                // The header keeps the spelling of the first item seen, which after sorting is the
                // newest episode with that title.
                group = new Group(audio.getSeriesTitle());
                groups.put(key, group);
            }
            group.items.add(audio);
        }
        return groups;
    }

    /**
     * When size is zero or less, formatSize returns an empty string, so the text starts with " |
     * ".
     */
    private String buildMeta(DownloadedAudio audio) {
        String size = formatSize(audio.getSize());
        // Uses the device's default locale for the short date and time.
        String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(audio.getModifiedDate()));
        return size + " | " + date;
    }

    private String formatSize(long size) {
        if (size <= 0) return "";
        // For example, 5,242,880 bytes divided by 1,048,576 gives "5.0 MB"; Locale.US keeps the
        // dot as the decimal separator.
        double mb = size / (1024.0 * 1024.0);
        return String.format(Locale.US, "%.1f MB", mb);
    }

    /**
     * One entry per visible line: group rows carry key, title and count with a null audio, and
     * audio rows carry only the audio.
     */
    private static class Row {
        final int type;
        final String seriesKey;
        final String seriesTitle;
        final int count;
        final DownloadedAudio audio;

        private Row(int type, String seriesKey, String seriesTitle, int count, DownloadedAudio audio) {
            this.type = type;
            this.seriesKey = seriesKey;
            this.seriesTitle = seriesTitle;
            this.count = count;
            this.audio = audio;
        }

        static Row group(String seriesKey, String seriesTitle, int count) {
            return new Row(TYPE_GROUP, seriesKey, seriesTitle, count, null);
        }

        static Row audio(DownloadedAudio audio) {
            return new Row(TYPE_AUDIO, null, null, 0, audio);
        }
    }

    /**
     * Collects items in sorted order, newest first within the series.
     */
    private static class Group {
        final String title;
        final ArrayList<DownloadedAudio> items = new ArrayList<>();

        Group(String title) {
            this.title = title;
        }
    }

    /**
     * Looks up the header's views once, when the holder is created, and keeps them for reuse.
     */
    private static class DownloadedAudioGroupViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView count;
        TextView toggle;

        DownloadedAudioGroupViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.download_group_title);
            count = itemView.findViewById(R.id.download_group_count);
            toggle = itemView.findViewById(R.id.download_group_toggle);
        }
    }

    /**
     * Looks up the episode row's views once, when the holder is created, and keeps them for reuse.
     */
    private static class DownloadedAudioViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView meta;
        ImageButton playButton;
        ImageButton deleteButton;

        DownloadedAudioViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.download_title);
            meta = itemView.findViewById(R.id.download_meta);
            playButton = itemView.findViewById(R.id.download_play);
            deleteButton = itemView.findViewById(R.id.download_delete);
        }
    }

}
