/*
 * Hosts the color picker panel as a single horizontally scrolling list. The constructor inflates
 * the layout and sets the orientation, so callers only attach an adapter through the public
 * recyclerView field.
 */
package com.cyvatix.idphotohd.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvatix.idphotohd.R;

public class EditColorView extends LinearLayout {
    public RecyclerView recyclerView;

    public EditColorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.edit_color, this);
        recyclerView = findViewById(R.id.edit_color_recyclerView);
        // Without this manager the RecyclerView would lay out no items, and its orientation keeps
        // the color swatches in one scrolling row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
    }
}
