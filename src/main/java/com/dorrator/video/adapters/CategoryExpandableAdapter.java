/*
 * Supplies an ExpandableListView with category groups and their subcategories. Groups come from
 * the header list. Each group's children come from the map entry keyed by that group's catId, so
 * every header's id needs a list in the map. Group rows are bold and change text and background
 * colors when expanded; child rows show the name formatted through the space string resource.
 */
package com.dorrator.video.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dorrator.video.R;
import com.dorrator.video.models.CategoryItem;

import java.util.HashMap;
import java.util.List;

public class CategoryExpandableAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private List<CategoryItem> listCatHeader;
    /**
     * Keyed by a header's catId, not by its position in listCatHeader.
     */
    private HashMap<Integer, List<CategoryItem>> listCatChild;
    
    /* Styles */
    private int mPrimaryColor;
    
    public CategoryExpandableAdapter(Context context, List<CategoryItem> listHeaders,
            HashMap<Integer, List<CategoryItem>> catItems) {
        this.mContext = context;
        this.listCatHeader = listHeaders;
        this.listCatChild = catItems;
    }
    
    /**
     * Until this is called the value is 0, which as an ARGB color is fully transparent; only the
     * text of expanded groups uses it.
     */
    public void setPrimaryColor(int color){
        mPrimaryColor = color;
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // A two-step lookup: the group position picks a header, and its catId keys the child list.
        // For example, group 1 with catId 7 reads listCatChild.get(7).get(childPosition).
        return this.listCatChild.get(listCatHeader.get(groupPosition).getCatId()).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, so they change when the lists change; hasStableIds reports false to
        // match.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        
        CategoryItem categoryItem = (CategoryItem) getChild(groupPosition, childPosition);
       
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null root, so the root layout attributes in the XML are not applied;
            // a recycled convertView skips inflation.
            convertView = inflater.inflate(R.layout.layout_exp_category_account, null);
        }
    
        TextView txtListChild = (TextView) convertView.findViewById(R.id.tvTitle);
    
        txtListChild.setText(mContext.getString(R.string.space,categoryItem.getCatName()));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Reads the same map entry that getChild reads, so both depend on the group's catId being
        // present in the map.
        return this.listCatChild.get(listCatHeader.get(groupPosition).getCatId()).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listCatHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listCatHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        
        CategoryItem categoryItem = (CategoryItem) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_exp_category_account, null);
        }
    
        TextView lblListHeader = (TextView) convertView.findViewById(R.id.tvTitle);
        // Both branches below set the text and background colors, so a recycled group view never
        // keeps the colors of its other state.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(categoryItem.getCatName());
        if (isExpanded) {
              lblListHeader.setTextColor(mPrimaryColor);
              convertView.setBackgroundColor(mContext.getResources().getColor(R.color.left_cat_bg_sel));
        } else {
            lblListHeader.setTextColor(mContext.getResources().getColor(R.color.iv_white));
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.left_cat_bg));
        }
    
        return convertView;
    }
    

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child reports as selectable, so child rows stay enabled for clicks.
        return true;
    }

}
