/*
 * Lets the user swipe through background images and pick one, returning it to the caller and
 * saving it in private preferences. The prev and next buttons move the pager one page at a time. A
 * page-change listener then shows or hides those buttons, treating page 0 as the first page and
 * page 8 as the last. The chosen value is the element of BackgroundPagerAdapter.backgrounds at the
 * current pager position, so pager pages and that array must line up index for index.
 */
package com.obralix.musicforsoundcloud.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.adapters.BackgroundPagerAdapter;
import com.obralix.musicforsoundcloud.util.HomeConfig;

public class BgChooserActivity extends AppCompatActivity {
    ViewPager viewPager;
    BackgroundPagerAdapter adapter;
    ImageButton prevButton, nextButton;
    Button setButton;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved bundle makes the activity start fresh rather than
        // restore saved view state after recreation.
        super.onCreate(null);
        setContentView(R.layout.activity_bgchooser);

        viewPager = (ViewPager) findViewById(R.id.vp_bg_chooser);
        prevButton = (ImageButton) findViewById(R.id.iv_pre_bg);
        nextButton = (ImageButton) findViewById(R.id.iv_next_bg);
        setButton = (Button) findViewById(R.id.btn_set_bg);

        //the pager starts at the first wallpaper, so there is no previous one
        prevButton.setVisibility(View.GONE);
        //adapter for viewpager (using Wallpaper List)
        adapter = new BackgroundPagerAdapter(this);

        //show or hide prev and next buttons when the page changes
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only page 0 hides prev, only page 8 hides next, and every other page shows both.
                // For example, going 1→0 hides prev but leaves next visible from before, while
                // going 0→1 falls to default and shows both again.
                switch (position) {
                    case 0:
                        prevButton.setVisibility(View.GONE);
                        break;
                    case 8:
                        nextButton.setVisibility(View.GONE);
                        break;
                    default:
                        prevButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });

        viewPager.setAdapter(adapter);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                // The smooth-scroll page change fires onPageSelected, which updates the button
                // visibility for the new page.
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        });

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                Intent data = new Intent();
                // The extra carries the array element for the current page, not the page number.
                data.putExtra("SELECTED_WALLPAPER", BackgroundPagerAdapter.backgrounds[viewPager.getCurrentItem()]);

                // Result code 20 is a custom value rather than RESULT_OK, so the calling activity
                // must check for 20 to read SELECTED_WALLPAPER.
                setResult(20, data);

                //Save user choice;
                SharedPreferences sharedPref = getSharedPreferences("com.obralix.musicforsoundcloud.WALLPAPER_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // Despite the key name, this stores the same array element as the returned extra,
                // not the pager position.
                editor.putInt("WALLPAPER_INDEX", BackgroundPagerAdapter.backgrounds[viewPager.getCurrentItem()]);
                // apply() writes in the background, so finishing right after does not wait for the
                // disk write.
                editor.apply();

                finish();
            }
        });
    }
}
