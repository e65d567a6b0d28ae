/*
 * Shows category rows from a cursor below a blank header whose height can change at runtime;
 * headers and rows have separate create and bind methods. Each row holder stores the category id,
 * level and name from its latest bind and passes them to the OnItemClickListener when its title is
 * tapped. Row holders copy mListener when they are created, so it must be set before rows are
 * built.
 */
package com.dorrator.video.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrator.video.R;
import com.dorrator.video.common.view.HeaderCursorAdapter;

/**
 * Category list adapter with a header row of adjustable height.
 */
public class HomeCategoryAdapter extends HeaderCursorAdapter<HomeCategoryAdapter.HomeCategoryHolder> {

    /*  Member Variables  */
    private Context mContext;
    private OnItemClickListener mListener;


    /**
     * Header height in pixels; it is 0 until setHeaderMargin is called.
     */
    private int mHeaderMargin;

    public HomeCategoryAdapter(Context context, Cursor c) {
        super(context, c, 0);
        mContext = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    protected void onContentChanged() {
        // stub for custom cursor
    }

    public void setHeaderMargin(int height) {
        mHeaderMargin = height;
        // Refreshes only position 0 so that the header rebinds with the new height; rows are not
        // redrawn.
        notifyItemChanged(0);
    }

    @Override
    public HomeCategoryHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View header = new View(mContext);
        // The list attaches the header itself; the view only gets the params that it lays out with.
        header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderMargin));

        return new HeaderViewHolder(header);
    }

    @Override
    public HomeCategoryHolder onCreateRowViewHolder(ViewGroup parent,
                                                    HeaderCursorAdapter.OnItemClickListener listener) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.layout_exp_category_account, parent, false);
        // Each row holder captures the mListener value at this moment; later
        // setOnItemClickListener calls do not reach holders that already exist.
        return new HomeCategoryHolder(itemView, mListener );
    }

    @Override
    public void onBindHeaderViewHolder(HomeCategoryHolder viewHolder, Cursor cursor) {
        // The cast works because the RecyclerView.LayoutParams set when the header was created
        // extends MarginLayoutParams.
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams)viewHolder.itemView.getLayoutParams();

        // The header is created only once, so setting the height again here is what lets
        // setHeaderMargin resize an existing header.
        params.height = mHeaderMargin;
        viewHolder.itemView.setLayoutParams(params);
    }

    @Override
    public void onBindRowViewHolder(HomeCategoryHolder holder, Cursor cursor) {

        // Columns are resolved by name on every bind, so the cursor needs the _id, name and
        // category_level columns.
        final int COL_CAT_ID = cursor.getColumnIndex("_id");
        final int COL_CAT_NAME = cursor.getColumnIndex("name");
        final int COL_CAT_LEVEL = cursor.getColumnIndex("category_level");

        holder.catId = cursor.getInt(COL_CAT_ID);
        holder.catLevel = cursor.getInt(COL_CAT_LEVEL);
        holder.catName = cursor.getString(COL_CAT_NAME);

        holder.titleText.setText(holder.catName);
        holder.titleText.setTextColor(mContext.getResources().getColor(R.color.iv_black));
        holder.titleText.setBackgroundColor(mContext.getResources().getColor(R.color.iv_white));
        // The cast only works while tvTitle is the root of the inflated row, because only direct
        // children of a RecyclerView get RecyclerView.LayoutParams.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                holder.titleText.getLayoutParams();

        // A 1 px top margin on each row leaves a thin gap between rows; the params object is
        // changed in place.
        params.setMargins(0, 1, 0, 0);
    }

    public class HomeCategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView titleText;
        public int catId;
        public int catLevel;
        public String catName;

        private OnItemClickListener mListener;

        public HomeCategoryHolder(View itemView) {
            super(itemView);
        }

        public HomeCategoryHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.mListener = listener;
            titleText = (TextView)itemView.findViewById(R.id.tvTitle);
            titleText.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(v == titleText){
                mListener.onCategorySelected(v, catId, catLevel, catName);
            }
        }
    }

    public class HeaderViewHolder extends HomeCategoryHolder {
        /**
         * Uses the bare constructor, so titleText and mListener stay null and the spacer header
         * never handles clicks.
         */
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClickListener{
        public void onCategorySelected(View v, int catId, int catLevel, String catName);
    }

}
