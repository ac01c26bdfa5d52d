/*
 * Feeds a ViewPager with plain ImageView pages, one for each drawable resource ID in the list,
 * each stretched to fill its page.
 */
package com.cyvatix.idphotohd.activity.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class AlbumPagerAdapter extends PagerAdapter {
    private Context mContext;
    private List<Integer> mList;

    public AlbumPagerAdapter(Context context, List<Integer> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    /**
     * The view itself is returned as the page key, which is why isViewFromObject compares by
     * identity and destroyItem casts the key back to a View.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imgView = new ImageView(mContext);
        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        imgView.setImageResource(mList.get(position));

        container.addView(imgView);
        return imgView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
