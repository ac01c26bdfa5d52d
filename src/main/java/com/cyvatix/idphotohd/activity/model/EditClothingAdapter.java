/*
 * Lists clothing choices for photo editing: a "no clothing" cell for items of type 0 and an image
 * cell for every other type. Selection lives in the ClothesManager singleton, not in the adapter.
 * Binding asks the singleton whether each cell's ID is selected. A tap writes the new current ID
 * there, rebinds every cell so the highlight moves, and then calls the host's callback.
 */
package com.cyvatix.idphotohd.activity.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvatix.idphotohd.MyApplication;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.util.DMAdaptScreenUtils;
import com.cyvatix.idphotohd.util.DTUtils;
import com.cyvatix.idphotohd.util.clothes.ClothesManager;
import com.cyvatix.idphotohd.util.clothes.ClothingItem;

import java.io.File;
import java.util.List;

public class EditClothingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    public List<ClothingItem> mData;
    private LayoutInflater mLayoutInflater;

    /**
     * Must be set by the host before the first tap, because the click handler calls it without a
     * null check.
     */
    public EditClothingInterface mEditClothingInterface;

    public EditClothingAdapter(Context context, List<ClothingItem> data) {
        mContext = context;
        mData = data;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // The item's mType is used directly as the view type, so 0 gives the "no clothing" cell
        // and any other value gives an image cell.
        return mData.get(position).mType;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new ViewHolderNO(mLayoutInflater.inflate(R.layout.edit_clothing_no_item, parent, false));
        }
        return new ViewHolderClothing(mLayoutInflater.inflate(R.layout.edit_clothing_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ClothingItem data = mData.get(position);
        if (holder instanceof ViewHolderNO) {
            ViewHolderNO viewHolder = (ViewHolderNO) holder;
            // The "no clothing" cell counts as selected when ClothesManager reports the ID "-1" as
            // selected.
            boolean selected = ClothesManager.getInstance().clothesSelectedWithID("-1");
            if (selected) {
                // edit_clothing_style1 marks the selected cell and style2 marks the rest; the
                // image cells below use the same pair.
                viewHolder.mTextView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.edit_clothing_style1));
            }
            else {
                viewHolder.mTextView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.edit_clothing_style2));
            }

        }
        else if (holder instanceof ViewHolderClothing) {
            ViewHolderClothing viewHolder = (ViewHolderClothing) holder;
            // 读图
            if (data.mIsLocal) {
                // Bundled items are read by relative path; for example, mFileName "shirt" gives
                // "clothes/shirt_small.png".
                String path = "clothes/" + data.mFileName + "_small.png";
                Bitmap bitmap = DTUtils.readClothesBitmap(path, 0);
                viewHolder.mImgView.setImageBitmap(bitmap);
            }
            else {
                // Downloaded items are read from the first external files directory; if the file
                // is absent, decodeFile returns null and the image view is left empty.
                File[] files = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED);
                File file = new File(files[0], data.mFileName + "_small.png");

                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                viewHolder.mImgView.setImageBitmap(bitmap);
            }

            // 选中标志
            boolean selected = ClothesManager.getInstance().clothesSelectedWithID(data.mClothesID);
            if (selected) {
                viewHolder.mImgView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.edit_clothing_style1));
            }
            else {
                viewHolder.mImgView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.edit_clothing_style2));
            }
        }

        // The listener captures this binding's item, so a recycled holder gets a new listener with
        // its new item on its next bind.
        holder.itemView.setOnClickListener(v -> {
            if (data.mType == 0) {
                // Picking the "no clothing" cell clears the current ID instead of storing one.
                ClothesManager.getInstance().resetCurrentClothesID();
            }
            else {
                ClothesManager.getInstance().mCurrentClothesID = data.mClothesID;
            }

            // A full rebind is needed because the old and new selected cells can be anywhere in
            // the list.
            notifyDataSetChanged();
            mEditClothingInterface.callBack();
        });
    }

    static class ViewHolderNO extends RecyclerView.ViewHolder {
        TextView mTextView;

        ViewHolderNO(@NonNull View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.edit_clothing_text_view_no);
        }
    }

    static class ViewHolderClothing extends RecyclerView.ViewHolder {
        ImageView mImgView;

        ViewHolderClothing(@NonNull View itemView) {
            super(itemView);
            mImgView = itemView.findViewById(R.id.edit_clothing_image_view);

            // Rounds the thumbnail corners with an 8 pt radius converted to pixels;
            // setClipToOutline makes the image follow that shape.
            ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                            DMAdaptScreenUtils.pt2Px(8));
                }
            };
            mImgView.setOutlineProvider(viewOutlineProvider);
            mImgView.setClipToOutline(true);
        }
    }

    public interface EditClothingInterface {
        public void callBack();
    }
}
