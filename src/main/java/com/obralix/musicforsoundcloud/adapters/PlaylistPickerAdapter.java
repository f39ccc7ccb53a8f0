/*
 * Supplies list rows for a list of Profile objects, each showing an image, a name and a check
 * marker. initCheckedState must run before the list draws any row, because getView reads
 * checkedState, which stays null until then. setChecked only changes the array, so a marker
 * changes on screen only when its row is next bound.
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

import com.bumptech.glide.Glide;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.model.Profile;

import java.util.List;

public class PlaylistPickerAdapter extends BaseAdapter {
    /**
     * Parallel to playlists by index. Its size is fixed when initCheckedState runs, so valid
     * positions are 0 to that size minus one.
     */
    private boolean[] checkedState;
    private Context context;
    private List<Profile> playlists;

    public PlaylistPickerAdapter(Context context, List<Profile> playlists) {
        this.context = context;
        this.playlists = playlists;
    }

    public Profile getPlaylist(int position) {
        return playlists.get(position);
    }

    /**
     * Allocates a new array in which every entry is false, so it also clears any earlier checks.
     */
    public void initCheckedState() {
        checkedState = new boolean[playlists.size()];
    }

    public void setChecked(int position, boolean value) {
        checkedState[position] = value;
    }

    @Override
    public int getCount() {
        return this.playlists.size();
    }

    @Override
    public Object getItem(int pos) {
        return getPlaylist(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View itemView = view;
        Profile profile = getPlaylist(position);
        PlaylistHolder playlistHolder = null;
        // A null view means the list has no row to reuse. The holder is stored as the tag so later
        // reuse skips the findViewById lookups.
        if (itemView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            itemView = inflater.inflate(R.layout.song_to_playlist_row, parent, false);

            playlistHolder = new PlaylistHolder();
            playlistHolder._img = (ImageView) itemView.findViewById(R.id.playlist_img_2);
            playlistHolder._name = (TextView) itemView.findViewById(R.id.playlist_name_2);
            playlistHolder._checked = (ImageView) itemView.findViewById(R.id.button_add_to_playlist_added);

            itemView.setTag(playlistHolder);
        } else {
            playlistHolder = (PlaylistHolder) itemView.getTag();
        }
        //Bind
        Bitmap img = profile.getAvatar();
        // An in-memory avatar bitmap is used when present. Otherwise Glide loads from whatever
        // getBio returns, and shows the default playlist image while loading and on error.
        if (img != null) {
            playlistHolder._img.setImageBitmap(img);
        } else {
            Glide.with(context)
                    .load(profile.getBio())
                    .placeholder(R.drawable.ic_img_playlist_default)
                    .error(R.drawable.ic_img_playlist_default)
                    .into(playlistHolder._img);
        }
        playlistHolder._name.setText(profile.getName());

        // Both branches set visibility because a reused row keeps the marker state of the profile
        // it showed before. INVISIBLE keeps the marker's space, so the row layout does not shift.
        if (checkedState[position]) {
            playlistHolder._checked.setVisibility(View.VISIBLE);
        } else {
            playlistHolder._checked.setVisibility(View.INVISIBLE);
        }

        return itemView;
    }

    private static class PlaylistHolder {
        ImageView _img, _checked;
        TextView _name;
    }
}
