/*
 * Shows a fixed five-page help pager in which every page carries a back button that reports to one
 * host callback. The pager calls instantiateItem to inflate a page, add it to the container and
 * return the page view itself as the page key. isViewFromObject and destroyItem rely on that key
 * being the view. Each back button's click comes to this adapter's onClick, which calls
 * btnActionBack on the public mHelpPagerInterface field once a host has assigned it.
 */
package com.cyvatix.idphotohd.activity.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.PagerAdapter;

import com.cyvatix.idphotohd.R;

public class HelpPagerAdapter extends PagerAdapter implements View.OnClickListener {
    /**
     * Kept only to inflate page layouts in instantiateItem.
     */
    private Context mContext;
    public HelpPagerAdapter(Context ctx) {
        mContext = ctx;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Positions 0 to 3 pick their own layout; position 4, and any other value, falls through
        // to the last layout.
        if(position == 0){
            View view = View.inflate(mContext,R.layout.help_item0,null);
            Button btn = view.findViewById(R.id.help_item0_button_back);
            // Every page routes its back button to this adapter, so onClick sees the clicks of all
            // five pages.
            btn.setOnClickListener(this);
            container.addView(view);
            return view;
        }else if(position == 1){
            View view = View.inflate(mContext,R.layout.help_item1,null);
            Button btn = view.findViewById(R.id.help_item1_button_back);
            btn.setOnClickListener(this);
            container.addView(view);
            return view;
        }else if(position == 2){
            View view = View.inflate(mContext,R.layout.help_item2,null);
            Button btn = view.findViewById(R.id.help_item2_button_back);
            btn.setOnClickListener(this);
            container.addView(view);
            return view;
        }else if(position == 3){
            View view = View.inflate(mContext,R.layout.help_item3,null);
            Button btn = view.findViewById(R.id.help_item3_button_back);
            btn.setOnClickListener(this);
            container.addView(view);
            return view;
        }else{
            View view = View.inflate(mContext,R.layout.help_item4,null);
            Button btn = view.findViewById(R.id.help_item4_button_back);
            btn.setOnClickListener(this);
            container.addView(view);
            return view;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, so the cast holds for pages made
        // here.
        container.removeView((View) object);
    }

    @Override
    public void onClick(View v) {
        // All five back buttons share one action, so they fall through to a single case.
        switch (v.getId()){
            case R.id.help_item0_button_back:
            case R.id.help_item1_button_back:
            case R.id.help_item2_button_back:
            case R.id.help_item3_button_back:
            case R.id.help_item4_button_back:
                // Until a host assigns the field, back taps do nothing.
                if(this.mHelpPagerInterface != null){
                    this.mHelpPagerInterface.btnActionBack();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getCount() {
        // Must stay in step with the branches in instantiateItem; positions 0 to 4 map to the five
        // layouts.
        return 5;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Identity comparison works because instantiateItem returns the page view as its key.
        return view == o;
    }

    /**
     * Public so the host can set it directly after construction; read on each back tap.
     */
    public HelpPagerInterface mHelpPagerInterface = null;

    public interface HelpPagerInterface{
        void btnActionBack();
    }
}
