package com.belvemex.onthejob;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.TabPageIndicator;

/**
 * etbTimePickJobActivity: lets the user pick a job
 */
public class etbTimePickJobActivity extends BaseActivity {

    //---------------------------------------------------------------------------
    // Member Variables
    //
    private Context context;

    /**
     * These belong to this activity instance. They are set when the adapter creates or restores
     * each page fragment.
     */
    private etbJobListFragment recentJobsFragment;
    private etbJobListFragment allJobsFragment;

    // Format and field name info
    private String contextType; // etb_extra_context
    // etb_extra_context_event / etb_extra_context_task: pick Job from All Jobs only, no page picker
    // other contexts: pick Job on 2 pages, with page picker

    // View layout fields
    private int pageCount = 2;  // number of tab pages

    private PickJobPagerAdapter pagerAdapter;

    // View resource IDs
    protected ViewPager  viewPager;
    protected TabPageIndicator tabIndicator;

    //---------------------------------------------------------------------------
    // Methods
    //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.etb_time_pick_job_activity);

        // Get intent values.
        Intent intent = getIntent();

        // A missing extra gives null, which falls into the two-page mode below.
        contextType = intent.getStringExtra("etb_extra_context");

        // Set the toolbar title
        Toolbar toolbar =(Toolbar)findViewById(R.id.headerToolbar);
        toolbar.setTitle("  Select Job");

        // Lookup the ViewPager and TabPageIndicator from the layout
        viewPager = (ViewPager) findViewById(R.id.pager);
        tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);

        // For event and task contexts, there is only the "All Jobs" page and no page picker
        if ("etb_extra_context_event".equals(contextType) || "etb_extra_context_task".equals(contextType)) {
            tabIndicator.setVisibility(View.GONE);

            // getCount reads pageCount, so it must be set before setAdapter.
            pageCount = 1;
        }

        // Initialize the ViewPager PagerAdapter
        pagerAdapter = new PickJobPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // Initialize the TabPageIndicator
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }

            @Override
            public void onPageSelected(int position) {

                // The fragment may not have been created yet by the adapter.
                if (allJobsFragment != null) {
                    if ("etb_extra_context_event".equals(contextType) ||
                            "etb_extra_context_task".equals(contextType)) {
                        allJobsFragment.setShowPickActions(true);

                    } else {
                        // In two-page mode position 1 is All Jobs, so pick actions show only on
                        // that page.
                        allJobsFragment.setShowPickActions(position == 1);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing
            }
        });
    }


    @Override
    public void onRestart() {

        super.onRestart();

        // refresh pages
        if (allJobsFragment != null) {
            allJobsFragment.refresh();
        }
        if (recentJobsFragment != null) {
            recentJobsFragment.refresh();
        }
    }



    /**
     * onBackPressed override: the all jobs fragment may dismiss a popup instead
     */
    @Override
    public void onBackPressed() {

        // With no allJobsFragment, back behaves normally.
        if (allJobsFragment != null) {
            if (!allJobsFragment.dismissPopup()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }


    /**
     * onActivityResult: return a picked job to the caller
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request code 1 is the job pick. Only a positive job id is returned; otherwise this
        // activity stays open for another pick.
        if (requestCode == 1) {
            if (intent != null) {

                if (intent.getLongExtra("etb_extra_job_id", 0) > 0) {

                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }


    //---------------------------------------------------------------------------
    // Inner classes

    /**
     * PagerAdapter for TabPageIndicator viewPager
     */
    public class PickJobPagerAdapter extends FragmentPagerAdapter {

        public PickJobPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // 1 for event or task contexts, 2 for all others, as set in onCreate.
            return pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Restored fragments do not pass through getItem, so record them here.
            Object item = super.instantiateItem(container, position);
            if (position == pageCount - 1) {
                allJobsFragment = (etbJobListFragment) item;
            } else {
                recentJobsFragment = (etbJobListFragment) item;
            }
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            if ("etb_extra_context_event".equals(contextType) || "etb_extra_context_task".equals(contextType)) {
                switch (position) {
                    case 0: return "ALL JOBS";
                }

            } else {
                switch (position) {
                    case 0: return "RECENT JOBS";
                    case 1: return "ALL JOBS";
                }
            }
            // Positions outside the page range have no title.
            return null;
        }

        /**
         * Return the Fragment associated with a specified position.
         */
        @Override
        public Fragment getItem(int position) {

            if ("etb_extra_context_event".equals(contextType) || "etb_extra_context_task".equals(contextType)) {
                switch (position) {
                    case 0:
                        allJobsFragment = new etbJobListFragment();
                        allJobsFragment.enablePickJobMode();

                        // Post setShowPickActions so it runs after the fragment is set up
                        Handler handler = new Handler();
                        // onPageSelected does not fire for the single starting page, so pick
                        // actions are enabled once here. The post delays this until after getItem
                        // returns.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                allJobsFragment.setShowPickActions(true);
                            }
                        });

                        return allJobsFragment;
                }

            } else {
                switch (position) {
                    case 0:
                        recentJobsFragment = new etbJobListFragment();
                        recentJobsFragment.enablePickRecentJobMode();
                        return recentJobsFragment;

                    case 1:
                        allJobsFragment = new etbJobListFragment();
                        allJobsFragment.enablePickJobMode();
                        // Pick actions start off here and are turned on by onPageSelected when the
                        // page is reached.
                        return allJobsFragment;
                }
            }

            // Only reached for positions beyond pageCount.
            return null;
        }
    }
}
