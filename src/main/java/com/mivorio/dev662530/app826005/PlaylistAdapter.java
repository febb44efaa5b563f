/*
 * Shows a Playlist in a RecyclerView, one row per AudioItem, with rows built from
 * R.layout.playlist_item and filled in onBindViewHolder from the playlist and the optional
 * CacheManager. The adapter does not observe either object: setPlaylist and setCacheManager redraw
 * every row, and any other change, such as a new current index, shows only after the owner calls a
 * notify method.
 */
package com.mivorio.dev662530.app826005;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Rows of a playlist: title, date and the download cache's status of each item. The current item's
 * title is bold. A tap and a long press are handed to the listeners with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * The index is the row's adapter position, which is also the item's index in the playlist.
     */
    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int index);
    }

    /**
     * Looks up the three text views once per inflated row, so that binding a recycled row does no
     * further lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            date = (TextView) itemView.findViewById(R.id.item_date);
            status = (TextView) itemView.findViewById(R.id.item_status);
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * May be null; the list then has no rows.
     */
    Playlist playlist;
    private CacheManager cacheManager;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist, CacheManager cacheManager) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheManager = cacheManager;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * null while the cache service is not bound; the rows then show no status.
     */
    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read when the tap happens, not when the row was bound, so it
                    // follows later changes; it can be RecyclerView.NO_POSITION (-1) while a
                    // removal is still being laid out, and the listener gets that value as it is.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // onBindViewHolder is only called for positions below getItemCount, so the playlist is not
        // null here.
        AudioItem item = playlist.getItem(position);
        if (item == null) {
            return;
        }
        // An item with no title, or an empty one, shows its uri instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // Both weights are set because holders are recycled: a row that was once bold must be
        // reset.
        holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);

        String date = "";
        if (item.date != null && item.date.length() > 0) {
            Date parsed = DateParser.parse(item.date);
            // A pubDate that DateParser reads becomes an abbreviated date in the device's locale;
            // one it cannot read is shown as the raw text.
            date = parsed != null ? DateUtils.formatDateTime(context, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item.date;
        }
        holder.date.setText(date);
        // An item with no date hides the date view, so the row takes no space for it.
        holder.date.setVisibility(date.length() > 0 ? View.VISIBLE : View.GONE);

        CacheItem.Status status = cacheManager != null ? cacheManager.getStatus(item.uri) : CacheItem.Status.NONE;
        // Both a null status and NONE hide the status view.
        boolean showStatus = status != null && status != CacheItem.Status.NONE;
        holder.status.setText(showStatus ? status.getDescription(context) : "");
        holder.status.setVisibility(showStatus ? View.VISIBLE : View.GONE);
    }
}
