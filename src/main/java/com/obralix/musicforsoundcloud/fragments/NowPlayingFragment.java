/*
 * Shows the current track's art as a circular image that can spin, with a native ad that a
 * countdown timer shows and hides over it. setSong stores the track and context, and updateArt
 * draws the art once the views are bound. onViewCreated binds the views from the activity's tree,
 * draws the art, applies any spin state saved earlier by setSpinning and calls showAd. showAd
 * picks between a timed show/hide cycle when there is art and a single delayed ad when there is
 * not; hideAd and the close button stop the cycle. updateArt and showAd share hasArt, so the art
 * must be updated before showAd runs, as both refresh and onViewCreated do.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.util.BitmapUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;

public class NowPlayingFragment extends Fragment {
    private ImageView albumArt;
    private LocalTrack song;
    private RotateAnimation spinAnimation;
    /**
     * Title of the last track drawn. updateArt redraws only when the title changes, so a new track
     * with the same title keeps the old art.
     */
    private String lastSongTitle = null;
    /**
     * Set by updateArt when art was loaded or a load was started; showAd reads it to choose how
     * the ad behaves.
     */
    private boolean hasArt;
    /**
     * Spin state requested before albumArt exists; onViewCreated applies it.
     */
    private boolean pendingSpin;
    private NativeExpressAdView adView;
    private TextView closeAdButton;

    private CountDownTimer adTimer;

    /**
     * Context passed to setSong and used to start Glide loads; it is null until setSong runs.
     */
    private Context context;

    private void updateArt() {
        if (this.song != null) {
            String newSongTitle = song.getTitle();
            if (lastSongTitle == null || !lastSongTitle.equals(newSongTitle)) {
                lastSongTitle = newSongTitle;
                // The track's file path is the source handed to Glide. hasArt is set before the
                // load finishes, so it stays true even if the load later fails.
                String artUrl = song.getFilePath();
                if (artUrl != null && !artUrl.isEmpty()) {
                    this.hasArt = true;

                    Glide.with(this.context)
                    .load(artUrl)
                    .asBitmap()
                    .dontAnimate()
                    .into(new BitmapImageViewTarget(albumArt) {

                        @Override
                        protected void setResource(Bitmap resource) {
                            // Crops the loaded bitmap to a square, scales it to the
                            // dp_big_image_size dimension in pixels and wraps it as a circular
                            // drawable.
                            int imgSize = (int) getResources().getDimension(R.dimen.dp_big_image_size);
                            Bitmap bitmap = BitmapUtils.resize(BitmapUtils.cropToSquare(resource), imgSize, imgSize);
                            RoundedBitmapDrawable roundedDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                            roundedDrawable.setCircular(true);
                            albumArt.setImageDrawable(roundedDrawable);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            //Use Default Image from Resource
                            Bitmap bitmap = BitmapUtils.toBitmap(BitmapUtils.fromResource(getResources(), R.drawable.ic_img_song_df_big));
                            albumArt.setImageBitmap(bitmap);
                        }
                    });

                } else if (song.getArtwork() != null) {
                    // Embedded artwork is cropped and resized the same way but shown as a plain
                    // square bitmap, not a circular one. A null result from BitmapUtils falls back
                    // to the default image.
                    int imgSize = (int) getResources().getDimension(R.dimen.dp_big_image_size);
                    Bitmap bitmap = BitmapUtils.resize(BitmapUtils.cropToSquare(song.getArtwork()), imgSize, imgSize);
                    if (bitmap != null) {
                        albumArt.setImageBitmap(bitmap);
                        this.hasArt = true;
                    } else {
                        albumArt.setImageResource(R.drawable.ic_img_song_df_big);
                        this.hasArt = false;
                    }
                } else {
                    albumArt.setImageResource(R.drawable.ic_img_song_df_big);
                    this.hasArt = false;
                }
            }
        } else {
            // No track: the default image is shown. lastSongTitle is kept, so a later track with
            // that same title will not redraw.
            albumArt.setImageResource(R.drawable.ic_img_song_df_big);
            this.hasArt = false;
        }
    }

    /**
     * Hides the ad, stops the timer so the ad does not come back, and removes the close button.
     * showAd starts the cycle again.
     */
    private void hideAd() {
        if (adView.getVisibility() == View.VISIBLE) {
            adView.setVisibility(View.INVISIBLE);
        }

        if (adTimer != null) {
            adTimer.cancel();
            adTimer = null;
        }
        closeAdButton.setVisibility(View.GONE);
    }

    private void startAdTimer(final NativeExpressAdView adView) {
        // The countdown length in milliseconds is the track's getStreamUrl value parsed as a long;
        // a non-numeric value makes parseLong throw NumberFormatException.
        long millis = Long.parseLong(song.getStreamUrl());

        // Any running countdown is cancelled first, so only one timer drives the ad.
        if (adTimer != null) {
            adTimer.cancel();
            adTimer = null;
        }

        adTimer = new CountDownTimer(millis, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division: 11999 ms left gives 11 seconds. At 12 seconds both checks
                // match: the first shows and loads the ad, then the second hides it on the same
                // tick, so at each multiple of 12 the tick always ends with the ad hidden.
                long seconds = millisUntilFinished / 1000;

                // Show the ad on every third second, hide it again on every twelfth
                if ((seconds % 3) == 0 && adView.getVisibility() != View.VISIBLE) {
                    adView.setVisibility(View.VISIBLE);

                    adView.loadAd(HomeConfig.adRequest);
                }

                if ((seconds % 12) == 0 && adView.getVisibility() == View.VISIBLE) {
                    adView.setVisibility(View.INVISIBLE);
                    closeAdButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFinish() {
                // Clearing the reference lets hideAd and showAd see that no timer is running.
                adTimer.cancel();
                adTimer = null;
            }
        }.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.frag_playing_player, container, false);

        // One full turn about the image centre every 30 seconds, repeated without end at constant
        // speed.
        spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setDuration(30000);
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setInterpolator(new LinearInterpolator());

        return layout;
    }

    public void showAd() {
        // With art, the ad starts hidden and the timer shows it. Without art, the ad appears after
        // one second and any running timer is cancelled, so it stays up.
        if (hasArt) {
            adView.setVisibility(View.INVISIBLE);

            startAdTimer(adView);
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adView.setVisibility(View.VISIBLE);

                    adView.loadAd(HomeConfig.adRequest);
                }
            }, 1000);

            if (adTimer != null) {
                adTimer.cancel();
                adTimer = null;
            }
        }
    }

    /**
     * Before the view is bound only the fields are stored; onViewCreated draws the art then.
     */
    public void setSong(Context context, LocalTrack song) {
        this.context = context;
        this.song = song;
        if (albumArt != null) {
            updateArt();
        }
    }

    /**
     * Redraws the page for the current song: its art, then the ad cycle over it. Nothing to do
     * before the view exists; onViewCreated draws it then.
     */
    public void refresh() {
        if (albumArt != null) {
            updateArt();
            showAd();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up in the activity's view tree, not the inflated layout, so the ids
        // must be reachable from the activity once this fragment's view is attached.
        albumArt = (ImageView)getActivity().findViewById(R.id.iv_song_avatar);
        adView = (NativeExpressAdView) getActivity().findViewById(R.id.nav_ads);

        // The close button appears only after an ad finishes loading. closeAdButton is assigned
        // below, before showAd can start any load.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                closeAdButton.setVisibility(View.VISIBLE);
            }
        });

        closeAdButton = (TextView) getActivity().findViewById(R.id.tv_close_ads);
        closeAdButton.setVisibility(View.GONE);
        closeAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAd();
            }
        });

        // Art is drawn first so that hasArt is current when showAd chooses its branch.
        updateArt();
        setSpinning(pendingSpin);
        showAd();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops ticks that would otherwise keep touching adView after the view is destroyed.
        if (adTimer != null) adTimer.cancel();
    }

    /**
     * The request is only recorded when the view is not bound yet. Once bound, pendingSpin is left
     * as it is and the animation is started or cleared directly.
     */
    public void setSpinning(boolean on) {
        if (albumArt != null) {
            if (on) {
                albumArt.startAnimation(spinAnimation);
            } else {
                albumArt.clearAnimation();
            }
        } else {
            pendingSpin = on;
        }
    }
}
