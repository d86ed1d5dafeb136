/*
 * Shows two swipeable fragment pages in a ViewPager, TouristTeacherFragment first and
 * TouristSquareFragment second, under two tab headers and a login button. Tab headers and pages
 * stay in step along two paths. A header tap calls select, which moves the pager and restyles the
 * headers, and a swipe reaches changeTab through MyOnPageChangeListener. The activity registers
 * itself with UiCommon on resume, reports its destruction to it, and lets UiCommon handle the back
 * key first.
 */
package com.calviren.dc.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.adapter.FragmentAdapter;
import com.calviren.dc.fragment.TouristSquareFragment;
import com.calviren.dc.fragment.TouristTeacherFragment;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.ViewPagerScroller;

import java.util.ArrayList;
import java.util.List;

public class TouristHomeActivity extends FragmentActivity implements
        View.OnClickListener {
    // Tab
    private TextView tvLeft, tvRight;
    private LinearLayout llLineLeft, llLineRight;
    /**
     * Starts at 0, the page set on the pager, so changeTab(0) does nothing until the other tab has
     * been shown.
     */
    private int currentTab;
    // Fragment
    private ViewPager viewpager;
    private TouristTeacherFragment touristTeacherFragment;
    private TouristSquareFragment touristSquareFragment;
    private List<Fragment> fragmentList = new ArrayList<Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tourist_home);
        setupView();
    }

    private void setupView() {
        tvLeft = (TextView) findViewById(R.id.tvLeft);
        llLineLeft = (LinearLayout) findViewById(R.id.llLineLeft);
        tvRight = (TextView) findViewById(R.id.tvRight);
        llLineRight = (LinearLayout) findViewById(R.id.llLineRight);

        // 初始化ViewPager
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        // 实例化ViewPagerScroller
        ViewPagerScroller scroller = new ViewPagerScroller(this);
        // 为ViewPager设置滚动器
        scroller.initViewPagerScroll(viewpager);

        touristTeacherFragment = new TouristTeacherFragment();
        touristSquareFragment = new TouristSquareFragment();
        // List order fixes the page indexes: 0 is the teacher fragment, reached by llLeft, and 1
        // is the square fragment, reached by llRight.
        fragmentList.add(touristTeacherFragment);
        fragmentList.add(touristSquareFragment);
        viewpager.setAdapter(new FragmentAdapter(
                getSupportFragmentManager(), fragmentList));
        viewpager.setCurrentItem(0);
        viewpager.setOnPageChangeListener(new MyOnPageChangeListener());

        findViewById(R.id.llLeft).setOnClickListener(this);
        findViewById(R.id.llRight).setOnClickListener(this);
        findViewById(R.id.ivLogin).setOnClickListener(this);
    }

    private void changeTab(int index) {
        // Skips restyling when the tab is already current. Example: select(1) can reach this
        // method both through onPageSelected and directly; whichever call comes second finds
        // currentTab already 1 and returns.
        if (index != currentTab) {
            // Index 0 gives the left header the S style and shows its underline, and gives the
            // right header the E style with its underline hidden; any other index does the
            // reverse.
            if (index == 0) {
                tvLeft.setTextAppearance(TouristHomeActivity.this,
                        R.style.TextAppear_Theme_S_Size16);
                llLineLeft.setVisibility(View.VISIBLE);
                tvRight.setTextAppearance(TouristHomeActivity.this,
                        R.style.TextAppear_Theme_E_Size16);
                llLineRight.setVisibility(View.GONE);
            } else {
                tvLeft.setTextAppearance(TouristHomeActivity.this,
                        R.style.TextAppear_Theme_E_Size16);
                llLineLeft.setVisibility(View.GONE);
                tvRight.setTextAppearance(TouristHomeActivity.this,
                        R.style.TextAppear_Theme_S_Size16);
                llLineRight.setVisibility(View.VISIBLE);
            }

            currentTab = index;
        }
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            changeTab(arg0);
        }
    }

    public void select(int index) {
        viewpager.setCurrentItem(index);
        // Calls changeTab directly as well as through the page listener; the guard in changeTab
        // makes the second call a no-op.
        changeTab(index);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity with UiCommon each time it returns to the foreground.
        UiCommon.INSTANCE.setCurrActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reports the destruction to UiCommon after the framework's own teardown.
        UiCommon.INSTANCE.doOnActivityDestroy(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.llLeft:
            select(0);
            break;
        case R.id.llRight:
            select(1);
            break;
        
        // 登陆
        case R.id.ivLogin:
            Bundle bundle = new Bundle();
            bundle.putInt("type", 1);
            // Opens UiCommon screen 2 with type 1 in the bundle, sliding it in from the bottom.
            UiCommon.INSTANCE.showActivity(2, bundle);
            overridePendingTransition(R.anim.slide_in_from_bottom,
                    R.anim.slide_out_up);
            break;

        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A true return from UiCommon consumes the back key; otherwise the default handling
            // runs.
            if (UiCommon.INSTANCE.processBackKey()) {
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
}
