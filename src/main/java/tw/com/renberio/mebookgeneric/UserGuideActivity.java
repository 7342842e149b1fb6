/*
 * Shows a swipeable user guide of six HelpFragment pages held in a ViewPager. The fragments are
 * built once in onCreate, numbered 1 to 6, and handed to a FragmentPagerAdapter that serves them
 * by position. The pager starts on the first page, and the up arrow finishes the activity.
 */
package tw.com.renberio.mebookgeneric;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import java.util.ArrayList;

public class UserGuideActivity extends AppCompatActivity {

    private ArrayList<Fragment> mArrayOfHelpFragment;
    private HelpPageAdapter mHelpPageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        mArrayOfHelpFragment = new ArrayList<Fragment>();
        // Page numbers are 1-based while list positions are 0-based, so position 0 shows page 1
        // and position 5 shows page 6.
        for(int k=1; k<=6 ; k++) {
            HelpFragment helpFragment = new HelpFragment();
            helpFragment.setPageNo(k);
            mArrayOfHelpFragment.add(helpFragment);
        }

        mHelpPageAdapter = new HelpPageAdapter(getSupportFragmentManager(), mArrayOfHelpFragment);
        ViewPager pager = findViewById(R.id.viewpager);
        if(pager != null) {
            pager.setAdapter(mHelpPageAdapter);
            pager.setCurrentItem(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The up arrow closes the guide; any other item is left to the default handling.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Serves the pre-built fragments from the list it was given: getItem returns the entry at that
     * index and getCount is the list size.
     */
    private class HelpPageAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> mFragments;

        public HelpPageAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }
}
