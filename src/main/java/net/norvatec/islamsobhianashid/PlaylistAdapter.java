/*
 * Binds each entry of a Playlist into a RecyclerView row, inflating one fixed row layout and
 * filling whichever views that layout contains. RowHolder looks up all seven row views by id once.
 * The bind step fills the play-state icon only when the layout has one, and fills the date,
 * duration, cache status and progress views only when it has a date view, so layouts with and
 * without those views share one code path. setPlaylist and setCacheData swap data and redraw every
 * row. Taps and context-menu requests go back to the two listeners with the row's adapter
 * position.
 */
package net.norvatec.islamsobhianashid;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a playlist: title and description, the current row marked with its play state. In
 * its podcast form (a row layout and the cache's data) a row also shows the episode's date,
 * duration, cache status and saved progress.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of a tapped row, which can be RecyclerView.NO_POSITION (-1) if
     * the row is being removed, so callers must check it.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row; the optional views it contains decide what
     * onBindViewHolder fills.
     */
    private final int rowLayout;
    private Playlist playlist;
    /**
     * May be null, in which case every row shows a blank cache status and no progress bar.
     */
    private CacheData cacheData;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        // Uses the plain row layout with no cache data.
        this(context, clickListener, menuListener, playlist, null, R.layout.playlist_row);
    }

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, CacheData cacheData, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheData = cacheData;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Only whole-list changes are known here, so every row is rebound.
        notifyDataSetChanged();
    }

    public void setCacheData(CacheData cacheData) {
        this.cacheData = cacheData;
        notifyDataSetChanged();
    }

    /**
     * Returns null instead of throwing while no playlist is set.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows while the playlist is null, so onBindViewHolder is never reached with a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed for layout params, but attachToRoot is false because RecyclerView
        // adds the row itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Bold marks the playlist's current index; other rows are reset to normal, since recycled
        // holders keep their old typeface.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        if (holder.state != null) {
            boolean paused = playlist.playerState == AudioService.PlayerState.Paused;
            // The icon appears only on the current row, and only while the player is not stopped;
            // INVISIBLE keeps its space so the row layout does not shift.
            holder.state.setVisibility(current && playlist.playerState != AudioService.PlayerState.Stopped ? View.VISIBLE : View.INVISIBLE);
            // Paused shows the pause icon; every other state shows the play icon.
            holder.state.setImageResource(paused ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_black_24dp);
        }
        // A date view marks the podcast layout; duration, status and progress are used unguarded
        // below, so any layout with row_date must also have those three.
        if (holder.date != null) {
            Date date = DateParser.parse(item.date);
            // A parsed date is shown relative to now, such as "2 days ago"; an unparseable date
            // string is shown as it is.
            holder.date.setText(date != null ? DateUtils.getRelativeTimeSpanString(date.getTime()) : item.date);
            // A duration of 0 or less leaves the field blank.
            holder.duration.setText(item.duration > 0 ? TimeFormat.formatSeconds(item.duration) : "");
            CacheItem.Status status = cacheData != null ? cacheData.getStatus(item.uri) : CacheItem.Status.NONE;
            holder.status.setText(status == CacheItem.Status.NONE ? "" : status.getLabel(context));
            // -1 when there is no cache data, which also hides the bar below.
            int progress = cacheData != null ? cacheData.getProgress(item.uri) : -1;
            holder.progress.setVisibility(progress > 0 && item.duration > 0 ? View.VISIBLE : View.GONE);
            // The maximum is the duration in milliseconds, so a 90-second episode gives 90000 and
            // saved progress is measured against that.
            holder.progress.setMax(item.duration * 1000);
            holder.progress.setProgress(progress);
        }
    }

    /**
     * findViewById returns null for ids the inflated layout lacks, and those nulls are what
     * onBindViewHolder checks.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, description, date, duration, status;
        final ImageView state;
        final ProgressBar progress;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            state = view.findViewById(R.id.row_state);
            date = view.findViewById(R.id.row_date);
            duration = view.findViewById(R.id.row_duration);
            status = view.findViewById(R.id.row_status);
            progress = view.findViewById(R.id.row_progress);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, not bind time, so inserts or removals since
            // binding don't send the tap to the wrong item.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
