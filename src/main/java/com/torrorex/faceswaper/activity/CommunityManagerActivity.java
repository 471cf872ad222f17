package com.torrorex.faceswaper.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.arcsoft.yizdmf.gucdxj.R;
import com.torrorex.faceswaper.adapter.CommunityPagerAdapter;
import com.torrorex.faceswaper.fragment.CommunityManagerFragment;

import java.util.ArrayList;
import java.util.List;

public class CommunityManagerActivity extends FragmentActivity implements View.OnClickListener {
    ViewPager viewPager;
    ImageView backButton;
    CommunityPagerAdapter pagerAdapter;
    CommunityManagerFragment managerFragment;

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.activity_community_manager);

        viewPager = (ViewPager)findViewById(R.id.viewPager);
        backButton = (ImageView)findViewById(R.id.iv_left);
        backButton.setOnClickListener(this);

        List<Fragment> fragments = new ArrayList<>();

        managerFragment = new CommunityManagerFragment();
        Bundle bundle0 = new Bundle();
        managerFragment.setArguments(bundle0);
        fragments.add(managerFragment);

        pagerAdapter = new CommunityPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_left:
                finish();
                break;
        }
    }
}
