package com.dortaria.universal;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out a list of download rows and reads back what each row shows: "title count toggle" for a
 * header, the title for an episode.
 */
public class Rows {

    public static List<String> shown(RecyclerView list) {
        int width = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(4800, View.MeasureSpec.EXACTLY);
        list.measure(width, height);
        list.layout(0, 0, 480, 4800);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.download_group_title);
            shown.add(title == null ? text(row, R.id.download_title)
                    : title.getText() + " " + text(row, R.id.download_group_count) + " " + text(row, R.id.download_group_toggle));
        }
        return shown;
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
