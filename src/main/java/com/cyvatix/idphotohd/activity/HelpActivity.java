/*
 * Shows the help pages in a ViewPager and ends with RESULT_OK when a page reports its back action
 * through the adapter's callback.
 */
package com.cyvatix.idphotohd.activity;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.cyvatix.idphotohd.BaseActivity;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.activity.model.HelpPagerAdapter;

/**
 * First-start help: five pages of HelpPagerAdapter. Any page's back button ends the screen, and
 * MainActivity then sets up its tabs on request 1280.
 */
public class HelpActivity extends BaseActivity implements HelpPagerAdapter.HelpPagerInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        HelpPagerAdapter adapter = new HelpPagerAdapter(this);
        // Wires the adapter's back buttons to btnActionBack below.
        adapter.mHelpPagerInterface = this;
        ViewPager viewPager = findViewById(R.id.help_view_pager);
        viewPager.setAdapter(adapter);
    }

    @Override
    public void btnActionBack() {
        // RESULT_OK is set on this path only; leaving by the system back key gives
        // RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }
}
