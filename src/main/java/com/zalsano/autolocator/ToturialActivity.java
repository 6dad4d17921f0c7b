/*
 * Shows four tutorial pages in a swipeable pager, with a row of four indicator images marking the
 * current page. initIntroducePages inflates every page once into mPageViews, and GuidePagerAdapter
 * attaches and detaches those same views as the pager needs them. Page changes reach
 * selectIndicator through the listener. tutorialViews and indicatorViews are parallel arrays: page
 * i lights indicator i.
 */
package com.zalsano.autolocator;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ToturialActivity extends AppCompatActivity
        implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    /**
     * Holds one image per page, indexed by pager position.
     */
    private ImageView[] indicators;

    private List<View> mPageViews;

    /**
     * Array order is page order. Because indicators is created with length 4 and is indexed by
     * page position, indicatorViews needs one entry per page and neither array may exceed four
     * entries.
     */
    private int[] tutorialViews = {R.layout.toturial_view_one, R.layout.toturial_view_two,
            R.layout.toturial_view_three, R.layout.toturial_view_four,};
    private int[] indicatorViews = {R.id.iv_indicators_one, R.id.iv_indicators_two,
            R.id.iv_indicators_three, R.id.iv_indicators_four,};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        initUI();
        initIntroducePages();
    }

    private void initUI() {
        TextView title = (TextView) findViewById(R.id.tv_center_title);
        title.setText(getText(R.string.settings_tv_tutorial));
        FrameLayout left_navigate = (FrameLayout) findViewById(R.id.fl_left_btn);
        ImageView navigate = new ImageView(this);
        navigate.setImageResource(R.mipmap.ic_prev_back);
        left_navigate.addView(navigate);
        left_navigate.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.fl_left_btn:
                finish();
                break;
        }
    }

    void initIntroducePages() {
        mPageViews = new ArrayList<View>();
        indicators = new ImageView[4];

        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < tutorialViews.length; i++) {
            // No parent is given here; the adapter adds each page to the pager when it is shown.
            View pager = inflater.inflate(tutorialViews[i], null);
            mPageViews.add(pager);
        }
        mViewPager = (ViewPager) findViewById(R.id.tutorial_view_flipper);
        mViewPager.setAdapter(new GuidePagerAdapter());
        mViewPager.addOnPageChangeListener(this);

        for (int i = 0; i < indicatorViews.length; i++) {
            indicators[i] = (ImageView) findViewById(indicatorViews[i]);
        }

        // The pager does not report its starting page as a selection, so the first indicator is
        // marked by hand.
        selectIndicator(0);
    }

    /**
     * Resets every indicator, then marks one; for position 2 the third image shows selected and
     * the other three show the plain tag.
     */
    void selectIndicator(int position) {
        for (int i = 0; i < indicatorViews.length; i++)
            indicators[i].setImageResource(R.mipmap.indicators_tag);
        indicators[position].setImageResource(R.mipmap.indicators_selected);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectIndicator(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    class GuidePagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view itself is the key object, so isViewFromObject can compare by identity.
            container.addView(mPageViews.get(position));
            return mPageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in mPageViews and is added again when the page
            // returns.
            container.removeView(mPageViews.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (object);
        }

        @Override
        public int getCount() {
            return mPageViews.size();
        }
    }

}
