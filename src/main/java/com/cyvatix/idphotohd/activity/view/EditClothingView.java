/*
 * Hosts the clothing editor panel, which has a back button and two horizontally scrolling lists.
 * The constructor inflates the layout and gives each list a horizontal layout manager. Callers
 * then only need to attach adapters and click handlers through the public fields.
 */
package com.cyvatix.idphotohd.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvatix.idphotohd.R;

public class EditClothingView extends LinearLayout {
    public Button mBtnBack;
    public RecyclerView mRecyclerViewClothes;
    public RecyclerView mRecyclerViewBar;

    public EditClothingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.edit_clothing, this);
        mBtnBack = findViewById(R.id.edit_clothing_button_back);
        mRecyclerViewClothes = findViewById(R.id.edit_clothing_recyclerView_clothes);
        mRecyclerViewBar = findViewById(R.id.edit_clothing_recyclerView_bar);
        // Each list gets its own manager, because a RecyclerView layout manager can serve only one
        // RecyclerView at a time.
        LinearLayoutManager clothesLayoutManager = new LinearLayoutManager(getContext());
        clothesLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        LinearLayoutManager barLayoutManager = new LinearLayoutManager(getContext());
        barLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        // Without a layout manager a RecyclerView lays out no items, so both are set before any
        // adapter can show content.
        mRecyclerViewClothes.setLayoutManager(clothesLayoutManager);
        mRecyclerViewBar.setLayoutManager(barLayoutManager);
    }
}
