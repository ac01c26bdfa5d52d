// Stand-in for Android-PickerView's OptionsPickerView (com.contrarywind:Android-PickerView, not
// served): a dialog with three lists side by side. Choosing in an upper list refills the lists
// below it from the chosen entry; confirm reports the three chosen indexes.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.contrarywind.interfaces.IPickerViewData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OptionsPickerView<T> {
    private final OptionsPickerBuilder mBuilder;
    private final Dialog mDialog;
    private final ListView[] mLists = new ListView[3];
    private List<T> mItems1;
    private List<List<T>> mItems2;
    private List<List<List<T>>> mItems3;
    private int mOption1;
    private int mOption2;
    private int mOption3;

    public OptionsPickerView(OptionsPickerBuilder builder) {
        mBuilder = builder;
        Context context = builder.context;
        float density = context.getResources().getDisplayMetrics().density;
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> mDialog.dismiss());
        TextView title = new TextView(context);
        title.setText(builder.titleText);
        title.setGravity(Gravity.CENTER);
        Button confirm = new Button(context);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(v -> {
            mDialog.dismiss();
            builder.listener.onOptionsSelect(mOption1, mOption2, mOption3, v);
        });
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(confirm);
        layout.addView(bar);

        View divider = new View(context);
        divider.setBackgroundColor(builder.dividerColor);
        layout.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) density)));

        LinearLayout lists = new LinearLayout(context);
        for (int i = 0; i < 3; i++) {
            final int level = i;
            mLists[i] = new ListView(context);
            mLists[i].setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            mLists[i].setOnItemClickListener((parent, view, position, id) -> choose(level, position));
            lists.addView(mLists[i], new LinearLayout.LayoutParams(0, (int) (220 * density), 1));
        }
        layout.addView(lists);
        mDialog.setContentView(layout);
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * All three lists are always shown, and a level given null or too few entries stays empty,
     * whereas Android-PickerView hides the wheel of a level whose items are null.
     */
    public void setPicker(List<T> options1Items, List<List<T>> options2Items, List<List<List<T>>> options3Items) {
        mItems1 = options1Items;
        mItems2 = options2Items;
        mItems3 = options3Items;
        fill(0, mItems1);
        choose(0, 0);
    }

    public void show() {
        mDialog.show();
    }

    /** Picks an entry at one level and refills the levels below it, which start at their first entry. */
    private void choose(int level, int position) {
        if (level == 0) {
            mOption1 = position;
            mOption2 = 0;
            mOption3 = 0;
        } else if (level == 1) {
            mOption2 = position;
            mOption3 = 0;
        } else {
            mOption3 = position;
        }
        if (level < 1) {
            fill(1, get(mItems2, mOption1));
        }
        if (level < 2) {
            fill(2, get(get(mItems3, mOption1), mOption2));
        }
    }

    private static <E> E get(List<E> list, int index) {
        return list != null && index < list.size() ? list.get(index) : null;
    }

    private void fill(int level, List<T> items) {
        List<String> texts = new ArrayList<>();
        for (T item : items != null ? items : Collections.<T>emptyList()) {
            texts.add(item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item));
        }
        ListView list = mLists[level];
        list.setAdapter(new ArrayAdapter<String>(list.getContext(), android.R.layout.simple_list_item_activated_1, texts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(mBuilder.textColorCenter);
                view.setTextSize(mBuilder.contentTextSize);
                return view;
            }
        });
        if (!texts.isEmpty()) {
            list.setItemChecked(0, true);
        }
    }
}
