/*
 * Binds the history list: a fixed-height blank header followed by one row per RecordInfo, showing
 * title, start date, duration and min/avg/max levels in light or dark colours. A row click first
 * flips that row's check mark and records it in the shared selectedStates, and only then runs the
 * click listener. A long press goes to its own listener and is consumed only when one is set. The
 * activity owns records and selectedStates and must call a notify method after changing them;
 * setAllSelected does so itself.
 */
package adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvaro.tools.soundmeter.models.RecordInfo;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import utils.TimeUtils;

/**
 * History rows under a spacer header at position 0, so adapter positions and the keys of
 * selectedStates are one-based against the list. A null selectedStates shows no check marks.
 */
public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types returned by getItemViewType; only position 0 is the header.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_RECORD = 1;
    private final Context context;
    private final List<RecordInfo> records;
    private final boolean isLight;
    /**
     * Written in place by taps and setAllSelected, so the caller reads the selection from the very
     * instance it passed in; keys never written read as false.
     */
    private final SparseBooleanArray selectedStates;
    /**
     * Built once per adapter in the device's default locale; the pattern stops at minutes, so two
     * records started in the same minute show the same date text.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position, RecordViewHolder holder);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position, RecordViewHolder holder);
    }

    public RecordAdapter(Context context, List<RecordInfo> records, boolean isLight, SparseBooleanArray selectedStates) {
        this.context = context;
        this.records = records;
        this.isLight = isLight;
        this.selectedStates = selectedStates;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * Keys run from 1 to records.size() to skip the header: with 3 records, true goes to keys 1, 2
     * and 3. Clearing first means deselecting leaves no keys at all. Only meant for adapters built
     * with a selection map.
     */
    public void setAllSelected(boolean selected) {
        selectedStates.clear();
        if (selected) {
            for (int i = 1; i <= records.size(); i++) {
                selectedStates.put(i, true);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_RECORD;
    }

    @Override
    public int getItemCount() {
        // One more than the records for the header, so an empty list still shows the spacer: 0
        // records give 1, 3 records give 4.
        return records.size() + 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The header is a plain View sized by a dimen and never bound, leaving a gap above the
            // first row.
            View spacer = new View(context);
            spacer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    context.getResources().getDimensionPixelSize(R.dimen.record_list_header_height)));
            return new RecyclerView.ViewHolder(spacer) {
            };
        }
        RecordViewHolder holder = new RecordViewHolder(LayoutInflater.from(context).inflate(R.layout.item_record, parent, false));
        // A tap toggles the check mark (when rows are selectable) before the listener reads it.
        holder.itemView.setOnClickListener(v -> {
            // Read at click time rather than captured at creation, since a recycled holder serves
            // different positions.
            int position = holder.getAdapterPosition();
            if (selectedStates != null) {
                // The view's own selected state is flipped first and then copied into the map, so
                // the map and the drawn mark agree when the listener reads either.
                holder.checkView.setSelected(!holder.checkView.isSelected());
                selectedStates.put(position, holder.checkView.isSelected());
            }
            if (clickListener != null) {
                clickListener.onItemClick(position, holder);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (longClickListener == null) {
                // Leaving the press unconsumed lets lifting the finger still deliver a normal
                // click when no long-press listener is set.
                return false;
            }
            longClickListener.onItemLongClick(holder.getAdapterPosition(), holder);
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // The header has nothing to bind.
        if (position == 0) {
            return;
        }
        RecordViewHolder holder = (RecordViewHolder) viewHolder;
        // Shifted by one for the header: position 1 shows records.get(0), position 3 shows
        // records.get(2).
        RecordInfo record = records.get(position - 1);
        // An empty or null title falls back to the formatted start time, the same text
        // HistoryActivity matches searches against.
        holder.titleText.setText(TextUtils.isEmpty(record.getTitle()) ?
                TimeUtils.formatTime(record.getStartTime()) : record.getTitle());
        holder.dateText.setText(dateFormat.format(new Date(record.getStartTime())));
        holder.durationText.setText(TimeUtils.formatTime(record.getDuration()));
        holder.levelsText.setText(context.getString(R.string.record_item_levels,
                record.getMinValue(), record.getAvgValue(), record.getMaxValue()));
        // Looked up again on every bind; isLight is fixed for the adapter's life, so every row
        // gets the same pair of colours.
        int textColor = ContextCompat.getColor(context, isLight ? R.color.light_text_color : R.color.white);
        int desColor = ContextCompat.getColor(context, isLight ? R.color.light_des_text_color : R.color.dark_des_text_color);
        holder.titleText.setTextColor(textColor);
        holder.dateText.setTextColor(desColor);
        holder.durationText.setTextColor(desColor);
        holder.levelsText.setTextColor(desColor);
        // Without a map the check mark is removed from layout entirely; with one, positions never
        // tapped read false and show unchecked.
        if (selectedStates == null) {
            holder.checkView.setVisibility(View.GONE);
        } else {
            holder.checkView.setVisibility(View.VISIBLE);
            holder.checkView.setSelected(selectedStates.get(position));
        }
    }

    /**
     * Caches the row's views once per inflated layout; only checkView is reachable from listeners
     * outside the adapter.
     */
    public static class RecordViewHolder extends RecyclerView.ViewHolder {
        public final ImageView checkView;
        private final TextView titleText;
        private final TextView dateText;
        private final TextView durationText;
        private final TextView levelsText;

        RecordViewHolder(View itemView) {
            super(itemView);
            checkView = itemView.findViewById(R.id.record_item_iv_check);
            titleText = itemView.findViewById(R.id.record_item_tv_title);
            dateText = itemView.findViewById(R.id.record_item_tv_date);
            durationText = itemView.findViewById(R.id.record_item_tv_duration);
            levelsText = itemView.findViewById(R.id.record_item_tv_levels);
        }
    }
}
