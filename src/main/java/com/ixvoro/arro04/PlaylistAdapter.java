/*
 * Presents a Playlist as list rows: the row position equals the playlist index and the row id, and
 * getView binds the title, the description and the current-track bold. The playlist is held by
 * reference, so cursor moves appear once notifyDataSetChanged runs, which setPlaylist does when it
 * swaps lists.
 */
package com.ixvoro.arro04;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows its track's title and description, the current track's title in
 * bold. The row layout (given per screen) holds android.R.id.text1 and text2.
 */
final class PlaylistAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int rowLayout;
    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist yields an empty list, so the ListView never asks getView or getItem for
        // a row.
        return playlist != null ? playlist.size() : 0;
    }

    /** The playlist's item at this index. */
    @Override
    public Object getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
        AudioItem item = playlist.getItem(position);
        TextView title = (TextView) row.findViewById(android.R.id.text1);
        TextView description = (TextView) row.findViewById(android.R.id.text2);
        title.setText(item.getTitle());
        // Set on every bind, since convertView may be a recycled row still bold from the previous
        // current track.
        title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        description.setText(item.getDescription());
        return row;
    }
}
