/*
 * Shows a column of lesson rows, each with a lesson number and a fixed start time for lessons 1 to
 * 11. Each row is obtained through ViewHolder.get with the row layout and position, its children
 * are read with getView by id, and getContentView is returned. Each row's height is set from the
 * screen width and a margin resource, so rows scale with the device. refresh replaces or clears
 * the lesson list and redraws.
 */
package com.dy.prta.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dy.prta.R;

import java.util.List;

public class CourseTableAdapter extends BaseAdapter {

	private List<Integer> lessons;
	private Context context;
	
	public CourseTableAdapter(Context context,List<Integer> lessons) {
		this.context = context;
		this.lessons = lessons;
	}

	@Override
	public int getCount() {
		return lessons.size();
	}

	@Override
	public Object getItem(int position) {
		return lessons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ViewHolder viewHolder = ViewHolder.get(context,R.layout.titlebar_course_lesson_item, position, convertView, parent);
		LinearLayout linearLayout = (LinearLayout) viewHolder.getView(R.id.listview_course_table_linearlayout);
		TextView textViewLesson = (TextView) viewHolder.getView(R.id.listview_course_table_text);
		TextView textViewTime = (TextView) viewHolder.getView(R.id.listview_course_table_time);
		
		try{
			textViewLesson.setText(String.valueOf(lessons.get(position)));
			
			String realTime = "";
			
			// Lessons 1 to 11 map to a start time, e.g. lesson 3 shows "10:10"; any other number
			// leaves the time blank. A null entry fails when unboxed in the switch and is caught
			// below, so the time text is left unchanged.
			switch (lessons.get(position)) {
			case 1:
				realTime = "8:30";
				break;
			case 2:
				realTime = "9:20";
				break;
			case 3:
				realTime = "10:10";
				break;
			case 4:
				realTime = "11:00";
				break;
			case 5:
				realTime = "13:30";
				break;
			case 6:
				realTime = "14:20";
				break;
			case 7:
				realTime = "15:10";
				break;
			case 8:
				realTime = "16:00";
				break;
			case 9:
				realTime = "18:30";
				break;
			case 10:
				realTime = "19:20";
				break;
			case 11:
				realTime = "20:10";
				break;
			default:
				break;
			}
			textViewTime.setText(realTime);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
		int mScreenWidth = outMetrics.widthPixels;
		
		int marginLessonDp = context.getResources().getDimensionPixelSize(R.dimen.listview_course_table_lesson_margin);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
		// Height is (screen width − margin) / 5 in pixels with integer division, e.g. a screen
		// 1080 wide with a 30 px margin gives 210.
		params.height = (mScreenWidth-marginLessonDp)/5;
		linearLayout.setLayoutParams(params);
		
		// Setting a listener, even an empty one, marks the content view clickable, so taps on it
		// land here and do nothing.
		viewHolder.getContentView().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		return viewHolder.getContentView();
	}

	//刷新Adapter
	public void refresh(List<Integer> list){
		// On null, the current list is cleared in place; otherwise the new list is held, and the
		// grid redraws.
		if(list == null){
			lessons.clear();
		}else{
			lessons = list;
		}
		notifyDataSetChanged();
	}
	
}
