/*
 * Backs an expandable contact list in which each Address is a group and its users are the
 * children, so every count and lookup indexes straight into the address list and then into that
 * group's user list. Group rows show the group name, its user count, and an arrow and parting line
 * that change with the expanded state. Child rows show a user's name, an icon when the group's
 * type is TEACHER, and a rounded portrait loaded from the user's first image entry. refresh swaps
 * in a new list, or empties the current one on null, and then redraws.
 */
package com.dy.prta.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dy.prta.R;
import com.dy.prta.pojo.Address;
import com.dy.prta.pojo.AddressUser;

import java.util.List;

/**
 * 通讯录展开后列表
 */
@SuppressLint("InflateParams") 
public class AddressListAdapter extends BaseExpandableListAdapter {		

	/**
	 * Groups in display order; the positions the list view passes in index straight into this
	 * list, and refresh replaces or clears it.
	 */
	private List<Address> address;
	/**
	 * Corner radius in pixels for child portraits, read once from a dimension resource in the
	 * constructor.
	 */
	private int radius;
	private Context context;
	
	/**
	 * These hold the views of the group row built most recently; each getGroupView call overwrites
	 * them.
	 */
	private TextView groupText;
	private TextView countText;
	private ImageView mArrow;
	private View partingLine;
	
	/**
	 * Holder for the child row built most recently; each getChildView call replaces it.
	 */
	private ViewHolder viewHolder;
	
	public AddressListAdapter(Context context ,List<Address> address){
		this.context = context;
		this.address = address;
		radius = context.getResources().getDimensionPixelSize(R.dimen.ic_friend_portrait_others_width);
	}
	

	@Override
	public int getGroupCount() {
		return address.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return address.get(groupPosition).getUsers().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return address.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return address.get(groupPosition).getUsers().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions within their group, so they repeat across groups: the first
		// child of every group has id 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// A new row is inflated on every call, so the bindings below are always looked up on a
		// fresh view.
		convertView = LayoutInflater.from(context).inflate(
				R.layout.address_list_listview_header_item, null);
		mArrow = (ImageView)convertView.findViewById(R.id.address_list_group_arrow);
		groupText = (TextView) convertView.findViewById(R.id.address_list_group_name);
		countText = (TextView) convertView.findViewById(R.id.address_list_group_count);
		partingLine= convertView.findViewById(R.id.address_list_group_parting_line);

		// Expanded groups show the selected arrow and hide the parting line; collapsed groups show
		// the normal arrow and the line.
		if (isExpanded) {
			mArrow.setImageResource(R.drawable.ic_address_list_group_select);
			partingLine.setVisibility(View.GONE);
		} else {
			partingLine.setVisibility(View.VISIBLE);
			mArrow.setImageResource(R.drawable.ic_address_list_group_normal);
		}
		
		// Name and count sit in separate try blocks, so a failure in one, such as a null user
		// list, still lets the other be set and the row be returned.
		try{
			groupText.setText(address.get(groupPosition).getName());
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			// Concatenating with a string turns the size into text, e.g. 12 users gives "12", so
			// setText does not take the int as a resource id.
			countText.setText(""+address.get(groupPosition).getUsers().size());
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		convertView = LayoutInflater.from(context).inflate(
				R.layout.address_list_listview_child_item, null);
		
		viewHolder = new ViewHolder();
		viewHolder.mImageView = (org.cny.awf.view.ImageView) convertView.findViewById(R.id.address_list_item_portrait_others);
		viewHolder.mUsername = (TextView) convertView.findViewById(R.id.address_list_item_portrait_others_name);
		viewHolder.mImageView.setRoundCorner(radius);
		// 解析缓存
		convertView.setTag(viewHolder);
		
		try{
			viewHolder.mUsername.setText(((AddressUser) address.get(groupPosition).getUsers().get(childPosition)).getName());
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			// Only groups whose type equals TEACHER get the icon at the right end of the name, and
			// every other group has its compound drawables cleared. A null type throws here and is
			// caught, so the row is left with no drawable.
			if(address.get(groupPosition).getType().equals("TEACHER")){
				viewHolder.mUsername.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chat_teacher, 0);
			}else{
				viewHolder.mUsername.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			// Only the first image entry is used. An empty or null image list throws and is
			// caught, so the portrait gets no URL.
			if(((AddressUser) address.get(groupPosition).getUsers().get(childPosition)).getImg().get(0) != null){
				viewHolder.mImageView.setUrl((String) ((AddressUser) address.get(groupPosition).getUsers().get(childPosition)).getImg().get(0));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return convertView;
	}


	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}


	static class ViewHolder{
		org.cny.awf.view.ImageView mImageView;
		TextView mUsername;
	}
	
	/**
	 * On null, the list the adapter already holds is cleared rather than replaced; otherwise the
	 * new list is kept as it is. In both cases notifyDataSetChanged makes the list view ask for
	 * counts and views again.
	 */
	public void refresh(List<Address> address){
		if(address == null){
			this.address.clear();
		}else{
			this.address = address;
		}
		notifyDataSetChanged();
	}
}
