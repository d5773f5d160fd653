/*
 * Shows a list of ItemStatus rows, held by reference and themed light or dark; the selection is
 * kept in each item's state field, not in the adapter. Click handling is wired once per holder in
 * onCreateViewHolder and finds the row at click time. In selectable mode a click rewrites every
 * item's state and redraws the list; otherwise it passes the item and its position to onItemEdit.
 * setList, updateItem and setLight swap the data or theme and trigger the matching refresh.
 */
package marklist;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvaro.tools.soundmeter.models.ItemStatus;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.util.List;

import utils.TimeUtils;

/**
 * Rows of the marks list: number, time, level and title of each mark. A tap edits the mark, or,
 * when the list is selectable, makes it the one selected item (state 1) and reports it.
 */
public class MarkListAdapter extends RecyclerView.Adapter<MarkListAdapter.MarkViewHolder> {
    private final Context context;
    private boolean isLight;
    private final boolean selectable;
    /**
     * Not copied: the caller's list is used directly, so edits to it show on the next bind.
     */
    private List<ItemStatus> list;
    private final OnItemListener listener;

    public MarkListAdapter(Context context, boolean isLight, boolean selectable, List<ItemStatus> list,
                           OnItemListener listener) {
        this.context = context;
        this.isLight = isLight;
        this.selectable = selectable;
        this.list = list;
        this.listener = listener;
    }

    public void setList(List<ItemStatus> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void updateItem(List<ItemStatus> list, int position) {
        // Only the given row is rebound; changes elsewhere in the new list stay hidden until
        // another refresh.
        this.list = list;
        notifyItemChanged(position);
    }

    public void setLight(boolean isLight) {
        this.isLight = isLight;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MarkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_main_mark, parent, false);
        MarkViewHolder holder = new MarkViewHolder(view);
        view.setOnClickListener(v -> {
            // Read at click time because the holder is reused for other rows; it is NO_POSITION
            // while the row is being removed or before the list is laid out again after a full
            // refresh.
            int position = holder.getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            ItemStatus item = list.get(position);
            if (selectable) {
                for (ItemStatus status : list) {
                    // Compared by identity; e.g. tapping the third of five rows leaves states 0,
                    // 0, 1, 0, 0.
                    status.setState(status == item ? 1 : 0);
                }
                // A full refresh is needed because the previously selected row could be anywhere
                // in the list.
                notifyDataSetChanged();
                listener.onItemSelected(item);
            } else {
                listener.onItemEdit(item, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MarkViewHolder holder, int position) {
        ItemStatus item = list.get(position);
        // itemCount is the mark's time in tenths of a second, position its level in dB.
        holder.timeText.setText((position + 1) + ". " + TimeUtils.formatTime(item.getItemCount() * 100L));
        holder.dbText.setText(item.getPosition() + " " + context.getString(R.string.db));
        holder.titleText.setText(item.getTitle());
        int textColor = context.getResources().getColor(isLight ? R.color.light_text_color : R.color.dark_text_color);
        int desColor = context.getResources().getColor(isLight ? R.color.light_des_text_color : R.color.dark_des_text_color);
        holder.timeText.setTextColor(textColor);
        holder.dbText.setTextColor(textColor);
        holder.titleText.setTextColor(desColor);
        // Outside selectable mode no row is highlighted, even if its state is 1.
        if (selectable && item.getState() == 1) {
            holder.itemView.setBackgroundColor(context.getResources().getColor(
                    isLight ? R.color.record_delete_theme_02_selected : R.color.record_delete_theme_04_selected));
        } else {
            // The highlight is cleared explicitly because holders are recycled; without this, a
            // reused view would keep another row's selection colour.
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class MarkViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder, so binding does not search the view tree.
         */
        final TextView timeText, dbText, titleText;

        MarkViewHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.mark_item_tv_time);
            dbText = itemView.findViewById(R.id.mark_item_tv_db);
            titleText = itemView.findViewById(R.id.mark_item_tv_title);
        }
    }

    public interface OnItemListener {
        void onItemSelected(ItemStatus status);

        void onItemEdit(ItemStatus status, int position);
    }
}
