/*
 * Shows the screen that appears before login, with one row for registering and one for logging in.
 * onCreateView inflates the layout and hands each click to the host InitActivity's select method:
 * 0 for the register row and 2 for the login row. onResume and onPause report the page's start and
 * end to Umeng analytics under the same page name, so the time the page is visible can be
 * measured.
 */
package com.calviren.dc.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calviren.dc.R;
import com.calviren.dc.activity.account.InitActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 程序启动后，用户登录前的初始化选择界面
 *
 */
public class InitFragment extends Fragment {

    /**
     * Set only when the host is an InitActivity. Otherwise it stays null, and both click handlers
     * below call select on it.
     */
    private InitActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof InitActivity) {
            this.activity = (InitActivity) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_init, container, false);

        view.findViewById(R.id.llRegist).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Index 0 is passed for the register row; the login fragment's back button uses 1.
                activity.select(0);
            }
        });
        view.findViewById(R.id.llLogin).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.select(2);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This call must be paired with onPageEnd in onPause using the same name string, or the
        // page's visit is not closed.
        MobclickAgent.onPageStart("InitFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("InitFragment");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
}
