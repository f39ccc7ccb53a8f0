/*
 * Supplies rows for a list of local tracks the user can pick from. Each row shows the title, the
 * author, embedded artwork and a checkmark for picked rows. The track list is held by reference. A
 * parallel boolean array holds the picks, one slot per track. initSelection creates that array and
 * setSelected changes it. Because getView reads it, initSelection must run before setSelected or
 * the first getView. getView inflates add_song_list_row only for new rows and reuses the views of
 * recycled rows through a holder kept as the view's tag.
 */
package com.obralix.musicforsoundcloud.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.model.LocalTrack;

import java.util.List;

public class AddSongAdapter extends BaseAdapter {

    private Context context;
    private List<LocalTrack> tracks;
    /**
     * Indexed by list position and sized by initSelection from the track count at that moment, so
     * initSelection must run again if the list changes length.
     */
    private boolean[] selected;

    public AddSongAdapter(Context context, List<LocalTrack> tracks) {
        this.context = context;
        this.tracks = tracks;
    }

    public LocalTrack getTrack(int position) {
        return tracks.get(position);
    }

    public void initSelection() {
        selected = new boolean[tracks.size()];
    }

    public void setSelected(int position, boolean checked) {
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
        // The position doubles as the id, so an id moves when tracks are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // data for the layout
        LocalTrack track = getTrack(position);

        AddSongViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.add_song_list_row, parent, false);

            // create viewholder, wrap views needing updates
            viewHolder = new AddSongViewHolder();
            viewHolder.image = (ImageView) convertView.findViewById(R.id.track_image_4);
            viewHolder.title = (TextView) convertView.findViewById(R.id.track_title_4);
            viewHolder.author = (TextView) convertView.findViewById(R.id.track_author_4);
            viewHolder.checkmark = (ImageView) convertView.findViewById(R.id.button_add_song_added);
            convertView.setTag(viewHolder);

        } else {
            // we're being recycled, grab viewholder from tag
            viewHolder = (AddSongViewHolder) convertView.getTag();
        }

        // update with current track data
        viewHolder.title.setText(track.getTitle());
        viewHolder.author.setText(track.getAuthor());

        // set album artwork if we have one
        Bitmap thumb = track.getArtwork();
        // Both branches set the image, so a recycled row never keeps the previous track's artwork.
        if (thumb != null) {
            viewHolder.image.setImageBitmap(thumb);
        } else {
            // use a default
            viewHolder.image.setImageResource(R.drawable.ic_img_song_df);
        }

        // manage selections
        if (selected[position]) {
            viewHolder.checkmark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the checkmark's space, so the row layout does not
            // shift when picks change.
            viewHolder.checkmark.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private static class AddSongViewHolder {
        ImageView image;
        TextView title;
        TextView author;
        ImageView checkmark;
    }

}
