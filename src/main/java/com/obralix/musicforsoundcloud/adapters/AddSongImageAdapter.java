/*
 * Supplies the same pickable rows of local tracks as a plain list, but Glide loads each row's
 * artwork from the track's file path instead of using a bitmap held by the track. Picks live in a
 * boolean array with one slot per track, which initSelection creates and setSelected updates.
 * getView reads that array, so initSelection must run first. Rows are inflated from
 * add_song_list_row once and then reused through a holder kept in the view's tag.
 */
package com.obralix.musicforsoundcloud.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.model.LocalTrack;

import java.util.List;

public class AddSongImageAdapter extends BaseAdapter {

    private Context context;
    private List<LocalTrack> tracks;
    /**
     * Sized when initSelection runs, so positions at or beyond the track count at that time are
     * out of range.
     */
    private boolean[] selected;

    public AddSongImageAdapter(Context context, List<LocalTrack> tracks) {
        this.context = context;
        this.tracks = tracks;
    }

    public LocalTrack getTrack(int position) {
        return tracks.get(position);
    }

    /*
     * Use this to keep track of user's selections.
     */
    public void initSelection() {
        selected = new boolean[tracks.size()];
    }

    public void setSelected(int position, boolean checked) {
        // Only stores the flag; the checkmark changes the next time the list redraws that row
        // through getView.
        selected[position] = checked;
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Object getItem(int position) {
        return getTrack(position);
    }

    @Override
    public long getItemId(int position) {
        // Position serves as the id, so ids move when tracks are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // data for the layout
        LocalTrack track = getTrack(position);

        AddSongImageViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.add_song_list_row, parent, false);

            // create viewholder, wrap views needing updates
            viewHolder = new AddSongImageViewHolder();
            // This image view is the Glide target, so a recycled row shows the default placeholder
            // until the new track's artwork load finishes.
            viewHolder.image = (ImageView) convertView.findViewById(R.id.track_image_4);
            viewHolder.title = (TextView) convertView.findViewById(R.id.track_title_4);
            viewHolder.author = (TextView) convertView.findViewById(R.id.track_author_4);
            viewHolder.checkmark = (ImageView) convertView.findViewById(R.id.button_add_song_added);
            convertView.setTag(viewHolder);

        } else {
            // we're being recycled, grab viewholder from tag
            viewHolder = (AddSongImageViewHolder) convertView.getTag();
        }

        // update with current track data
        viewHolder.title.setText(track.getTitle());
        viewHolder.author.setText(track.getAuthor());

        // load album artwork for this track
        Glide
            .with(context)
            .load(track.getFilePath())
            .placeholder(R.drawable.ic_img_song_df)
            .error(R.drawable.ic_img_song_df)
            .into(viewHolder.image);

        // manage selections
        if (selected[position]) {
            viewHolder.checkmark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the checkmark's space, so picked and unpicked rows share one layout.
            viewHolder.checkmark.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private static class AddSongImageViewHolder {
        ImageView image;
        TextView title;
        TextView author;
        ImageView checkmark;
    }
}
