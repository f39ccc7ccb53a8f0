package com.obralix.musicforsoundcloud;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithFiveTabs() {
        MainActivity activity = TestSupport.startMain();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            TextView title = (TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.textView_tab_title);
            assertEquals(new String[]{"TopHit", "Search", "Recent", "Local", "Playlist"}[i], title.getText().toString());
        }
    }
}
