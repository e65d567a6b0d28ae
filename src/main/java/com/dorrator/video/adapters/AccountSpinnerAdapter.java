/*
 * Cursor adapter for an account spinner. getView ignores the cursor and always shows the change
 * label with a down arrow, while views built by newView and bindView show each account's name and
 * bold the selected account. Tapping an unselected row marks it selected and reports its id;
 * tapping the selected row reports 0. The adapter starts with a null cursor, so it has no rows
 * until a cursor is supplied.
 */
package com.dorrator.video.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.dorrator.video.R;

public class AccountSpinnerAdapter extends CursorAdapter {
    
    /*  Member Variables  */
    private int mSelectedId;
    /**
     * Read once in the constructor; it decides which cursor columns make up the displayed name.
     */
    private boolean mIsWhiteLabel = false;
    private Context mContext;

    /* Listener */
    private OnItemClickListener mListener;

    public AccountSpinnerAdapter(Context context) {
        super(context, null, false);
        mContext =context;
        mIsWhiteLabel = context.getResources().getBoolean(R.bool.is_white_label);
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.mListener = listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

        View itemView = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.layout_exp_category_account, viewGroup, false);
        final ViewsHolder holder = new ViewsHolder();
        holder.nameText = (TextView)itemView.findViewById(R.id.tvTitle);

        itemView.setTag(holder);
        
        return itemView;
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        final ViewsHolder holder = (ViewsHolder)view.getTag();
        // Column 0 is read as the row id; these reads go by position, so the cursor's columns must
        // come in a fixed order.
        holder.id = cursor.getInt(0);
        
        // Bind Text Name
        if(mIsWhiteLabel){
            // In white-label builds, columns 2 and 3 are formatted through the account_name
            // string; otherwise column 1 is shown as it is.
            holder.nameText.setText(mContext.getString(R.string.account_name,
                    cursor.getString(2), cursor.getString(3)));
        }else{
            holder.nameText.setText(cursor.getString(1));
        }
        
        // mSelectedId starts at 0, so no row with a nonzero id is bold until setItemSelected is
        // called with that id.
        if(mSelectedId == holder.id){
            holder.nameText.setTypeface(null, Typeface.BOLD);
        }else{
            holder.nameText.setTypeface(null, Typeface.NORMAL);
        }
        holder.nameText.setTextColor(mContext.getResources().getColor(R.color.iv_black));
        // The click handler reads holder.id when the tap happens, so it reports the id from this
        // view's most recent bind.
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(holder.id != mSelectedId){
                    setItemSelected(holder.id);
                    mListener.onClick(v, holder.id);
                }else{
                    // A second tap on the selected row sends 0 but leaves mSelectedId unchanged,
                    // so the row stays bold.
                    mListener.onClick(v, 0);
                }
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view;
        ViewsHolder mViewHolder;
        if(convertView == null){

            mViewHolder = new ViewsHolder();

            view = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.layout_exp_category_account, viewGroup, false);
            mViewHolder.nameText = (TextView)view.findViewById(R.id.tvTitle);
            view.setTag(mViewHolder);
        }else{
            view = convertView;
            mViewHolder = (ViewsHolder)view.getTag();
        }

        mViewHolder.nameText.setPadding(0,0,0,0);
        mViewHolder.nameText.setTextColor(mContext.getResources()
                .getColor(R.color.acc_text));
        mViewHolder.nameText.setText(R.string.change);
        mViewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_hardware_keyboard_arrow_down, 0);
        mViewHolder.nameText.setCompoundDrawablePadding(5);
        mViewHolder.nameText.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    public void setItemSelected(int id){
        mSelectedId = id;
        // Rebinding every row moves the bold style from the old selection to the new one.
        notifyDataSetChanged();
    }

    class ViewsHolder{
        protected int id;
        protected TextView nameText;
    }

    public interface OnItemClickListener{
        public void onClick(View v, int id);
    }
}
