/*
 * Binds a Playlist to RecyclerView rows: the row count and each row's title and description come
 * from the current playlist, which setPlaylist can replace while the adapter lives. Each holder
 * wires its row once, when created, to the two listeners. Both listeners receive the holder's
 * adapter position at the moment of the tap or long press, not the position it was first bound to,
 * so a row reused for another track reports that track's index.
 */
package com.peltano.cantodelambu.peroxo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description. A tap selects the row;
 * a long press opens the row's context menu, which the listener fills.
 */
public class PlaylistAdapter
        extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /**
     * Called with the tapped row's current adapter position.
     */
    public interface OnRowSelectedListener
    {
        void onRowSelected(int index);
    }

    public interface OnRowContextMenuListener
    {
        void onCreateRowContextMenu(ContextMenu menu, int index);
    }

    /**
     * Keeps the row's two text views so that each bind needs no lookup.
     */
    static class RowHolder
            extends RecyclerView.ViewHolder
    {
        final TextView title;

        final TextView description;

        RowHolder(View row)
        {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;

    private final OnRowSelectedListener selectedListener;

    private final OnRowContextMenuListener contextMenuListener;

    /**
     * Inflated once per row; it must hold views with the ids row_title and row_description, or
     * binding fails on a null view.
     */
    private final int layoutRes;

    /**
     * May be null, and then the list has no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context,
                           OnRowSelectedListener selectedListener,
                           OnRowContextMenuListener contextMenuListener,
                           Playlist playlist,
                           int layoutRes)
    {
        inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in size and content throughout.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index)
    {
        return (playlist != null) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView adds the row itself, while parent still
        // supplies the layout parameters.
        final RowHolder holder = new RowHolder(inflater.inflate(layoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectedListener.onRowSelected(holder.getAdapterPosition());
            }
        });
        // Setting this listener makes a long press open the row's context menu; the activity's
        // onContextItemSelected handles the chosen item.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                contextMenuListener.onCreateRowContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // Called only for positions below getItemCount, which is 0 for a null playlist, so
        // playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
    }
}
