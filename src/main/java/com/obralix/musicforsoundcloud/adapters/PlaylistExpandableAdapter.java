/*
 * Drives an expandable list whose groups are playlists (TrackInfo) and whose children are
 * LocalTrack rows, found in childrenMap under each group's getTrackId value. Group rows are
 * recycled through a holder stored in the view tag, while child rows are inflated fresh on every
 * call. A child row's buttons either start SongToPlaylistActivity with the track, or record the
 * track in the DownloadRecords singleton and run a DownloadTask. Each row also reads the shared
 * SessionInfo and two integers from the AppDataStore singleton to decide whether to show the
 * playing icon. A child titled NO_EXP_TRACK renders the empty-playlist layout instead.
 */
package com.obralix.musicforsoundcloud.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.activities.SongToPlaylistActivity;
import com.obralix.musicforsoundcloud.model.DownloadRecords;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.SessionInfo;
import com.obralix.musicforsoundcloud.model.TrackInfo;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.network.DownloadTask;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import java.util.HashMap;
import java.util.List;

public class PlaylistExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<TrackInfo> groups;
    /**
     * Children per playlist, keyed by the playlist's getTrackId value; a missing key means no
     * children.
     */
    private HashMap<String, List<LocalTrack>> childrenMap;
    /**
     * Compared with the session email when deciding the playing icon.
     */
    private String userId;

    public PlaylistExpandableAdapter(Context ctx, List<TrackInfo> playlists,
                                     HashMap<String, List<LocalTrack>> children,
                                     String userId) {
        this.context = ctx;
        this.groups = playlists;
        this.childrenMap = children;
        this.userId = userId;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with no map entry reports zero children, so the list never asks getChild for it.
        int childCnt = 0;
        // Playlist group ID
        String id = groups.get(groupPosition).getTrackId();

        // Get corresponding children of group at groupPosition
        List<LocalTrack> children = childrenMap.get(id);
        if (children != null) {
            childCnt = children.size();
        }
        return childCnt;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String id = groups.get(groupPosition).getTrackId();
        List<LocalTrack> tracks = childrenMap.get(id);
        // Assumes the map holds a list for this group. getChildrenCount returns zero otherwise, so
        // the list view does not request children there.
        return tracks.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which shift whenever the data changes, so they are not reported as
        // stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = null;
        GroupViewHolder holder;
        TrackInfo playlist = (TrackInfo) getGroup(groupPosition);
        // Only a new row is inflated and gets its view lookups cached in the tag; a recycled
        // convertView reuses its stored holder.
        if (convertView == null) {
            v = LayoutInflater.from(context).inflate(R.layout.exp_list_group, parent, false);
            holder = new GroupViewHolder();
            holder.avatar = (ImageView) v.findViewById(R.id.iv_exp_playlist_avatar);
            holder.name = (TextView) v.findViewById(R.id.tv_exp_playlist_name);
            holder.username = (TextView) v.findViewById(R.id.tv_exp_playlist_username);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (GroupViewHolder) v.getTag();
        }

        // Glide replaces any earlier request on the reused avatar and falls back to the default
        // playlist image while loading or on error.
        Glide.with(context)
                .load(playlist.getArtworkUrl())
                .placeholder(R.drawable.ic_img_playlist_default)
                .error(R.drawable.ic_img_playlist_default)
                .into(holder.avatar);
        holder.name.setText(playlist.getTitle());
        holder.username.setText(playlist.getUsername());
        return v;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v = null;
        final ChildViewHolder holder;
        final LocalTrack track = (LocalTrack) getChild(groupPosition, childPosition);
        // A child whose title is NO_EXP_TRACK marks an empty playlist. convertView is ignored in
        // both branches, so a normal row and the placeholder row are never mixed up by reuse.
        if (!track.getTitle().equals("NO_EXP_TRACK")) {
            holder = new ChildViewHolder();
            v = LayoutInflater.from(context).inflate(R.layout.exp_list_item, parent, false);
            holder.avatar = (ImageView) v.findViewById(R.id.iv_exp_item_avatar);
            holder.title = (TextView) v.findViewById(R.id.tv_exp_item_title);
            holder.author = (TextView) v.findViewById(R.id.tv_exp_item_author);
            holder.duration = (TextView) v.findViewById(R.id.tv_exp_item_duration);
            holder.addToPlaylistButton = (ImageButton) v.findViewById(R.id.ib_exp_item_add_to_playlist);
            holder.downloadButton = (ImageButton) v.findViewById(R.id.ib_exp_item_download);
            holder.playingIcon = (ImageView) v.findViewById(R.id.iv_exp_item_playing);

            holder.title.setText(track.getTitle());
            holder.author.setText(track.getAuthor());

            // The duration text is produced by formatDurationString from the track's getStreamUrl
            // value.
            holder.duration.setText(AppUtils.formatDurationString(track.getStreamUrl()));

            // Artwork is loaded from the track's file path, with the default song image as
            // placeholder and error image.
            Glide.with(context)
                    .load(track.getFilePath())
                    .placeholder(R.drawable.ic_img_song_df)
                    .error(R.drawable.ic_img_song_df)
                    .into(holder.avatar);

            holder.addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs the shared fade animation on the button, then passes the whole track to
                    // SongToPlaylistActivity as the SELECTED_SONG extra.
                    v.startAnimation(HomeConfig.fadeAnimation);
                    Intent toPlaylistIntent = new Intent(context, SongToPlaylistActivity.class);
                    toPlaylistIntent.putExtra("SELECTED_SONG", track);
                    context.startActivity(toPlaylistIntent);
                }
            });

            // The button shows only for tracks not yet downloaded. A download already recorded
            // with the same title, author, permalink and code 111 shows the loading gif instead of
            // the download icon.
            if (!track.isDownloaded()) {
                holder.downloadButton.setVisibility(View.VISIBLE);
                // Downloading
                if (DownloadRecords.getInstance().contains(track.getTitle(), track.getAuthor(), track.getPermalinkUrl(), 111)) {
                    holder.downloadButton.setContentDescription("Gif");
                    Glide.with(context)
                            .load(AppUtils.getLoadingIcon(context, true))
                            .asGif()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .crossFade()
                            .into(holder.downloadButton);
                } else {
                    holder.downloadButton.setImageResource(R.drawable.ic_download_mini);
                }
            } else {
                holder.downloadButton.setVisibility(View.GONE);
            }

            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(HomeConfig.fadeAnimation);

                    String permalinkUrl = track.getPermalinkUrl();
                    // Without a permalink no download starts; only a toast is shown.
                    if (permalinkUrl == null) {
                        Toast.makeText(context, R.string.msg_track_no_support_download, Toast.LENGTH_SHORT).show();
                    } else {
                        // The client id is appended as a query string, e.g. a permalink ending in
                        // /song becomes /song?client_id= followed by HomeConfig.clientId.
                        String trackUrl = permalinkUrl + "?client_id=" + HomeConfig.clientId;

                        // Add to downloading list
                        DownloadRecords.getInstance().add(track.getTitle(), track.getAuthor(), track.getPermalinkUrl(), 111);

                        // The record added above uses the same four values the contains check
                        // tests, so a rebind while the task runs shows the loading gif. The button
                        // is handed to the task together with the track and code 111.
                        DownloadTask downloadTask = new DownloadTask(context, holder.downloadButton, track, 111, null);
                        // Arguments in order: request URL, title, the mp3 format string, author
                        // and file path.
                        downloadTask.execute(trackUrl, track.getTitle(), "mp3", track.getAuthor(), track.getFilePath());
                    }
                }
            });

            // Keys 4 and 5 must hold Integers when a track row renders; unboxing a missing value
            // throws NullPointerException.
            SessionInfo session = (SessionInfo) AppDataStore.getInstance().get(7);
            int parentType = (Integer) AppDataStore.getInstance().get(4);
            int parentSubType = (Integer) AppDataStore.getInstance().get(5);

            // The playing icon appears only when both values are 1 and the track's title, author
            // and permalink, plus this adapter's user id, equal the session's token, user name,
            // avatar URL and email.
            if (parentType == 1 && parentSubType == 1) {
                String token = session.getAccessToken();
                String username = session.getUserName();
                String avatarUrl = session.getAvatarUrl();
                String email = session.getEmail();

                String trackTitle = track.getTitle();
                String trackAuthor = track.getAuthor();
                String trackAvatarUrl = track.getPermalinkUrl();

                // Only the permalink comparison uses TextUtils.equals, which accepts nulls; title,
                // author and userId must be non-null for the other equals calls.
                if (trackTitle.equals(token)
                        && trackAuthor.equals(username)
                        && TextUtils.equals(trackAvatarUrl, avatarUrl)
                        && userId.equals(email)) {
                    holder.playingIcon.setVisibility(View.VISIBLE);
                    // A logged-in session gets the animated raw playing icon; otherwise a static
                    // inactive drawable is shown.
                    if (session.isLoggedIn()) {
                        holder.playingIcon.setContentDescription("Gif");
                        Glide.with(context)
                                .load(R.raw.playing_icon)
                                .asGif()
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .crossFade()
                                .into(holder.playingIcon);
                    } else {
                        holder.playingIcon.setImageResource(R.drawable.playing_icon_inactive);
                    }
                } else {
                    holder.playingIcon.setVisibility(View.GONE);
                }
            } else {
                holder.playingIcon.setVisibility(View.GONE);
            }
        } else {
            // Show empty playlist view
            v = LayoutInflater.from(context).inflate(R.layout.exp_list_item_notrack, parent, false);
        }
        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child, including the empty-playlist placeholder, is reported as selectable.
        return true;
    }

    /**
     * Stored in each group row's tag, so a recycled row skips the view lookups.
     */
    private static class GroupViewHolder {
        ImageView avatar;
        TextView name;
        TextView username;
    }

    /**
     * Created on each child call and never stored in a tag; the download listener keeps it to pass
     * the button to DownloadTask.
     */
    private static class ChildViewHolder {
        ImageView avatar;
        ImageView playingIcon;
        TextView title;
        TextView author;
        TextView duration;
        ImageButton addToPlaylistButton;
        ImageButton downloadButton;
    }

}
