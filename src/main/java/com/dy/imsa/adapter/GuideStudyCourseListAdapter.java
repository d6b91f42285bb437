/*
 * Lists three fixed course names, "课程1" to "课程3", and marks the selected row by showing its select
 * button. Each row is inflated once and then reused through convertView.
 */
package com.dy.imsa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dy.imsa.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The course list of the guide-study student screen; the first course is the selected one.
 */
public class GuideStudyCourseListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<String> courses = new ArrayList<String>();
	/**
	 * This field is private and has no setter, so it stays 0 and only the first row is ever
	 * marked.
	 */
	private int selected = 0;

	public GuideStudyCourseListAdapter(Context ctx) {
		inflater = LayoutInflater.from(ctx);
		for (int i = 1; i <= 3; i++) {
			courses.add("课程" + i);
		}
	}

	@Override
	public int getCount() {
		return courses.size();
	}

	@Override
	public Object getItem(int position) {
		return courses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.msl_chat_student_info_by_guide_study_teacher_courselist_item, parent, false);
		}
		((TextView) v.findViewById(R.id.guide_study_courselist_coursename)).setText(courses.get(position));
		// The visibility is set for every row, both ways, because a reused row may still show the
		// button from another position. INVISIBLE keeps the button's space, so the names stay
		// aligned.
		v.findViewById(R.id.guide_study_courselist_select_btn)
				.setVisibility(position == selected ? View.VISIBLE : View.INVISIBLE);
		return v;
	}
}
