/*
 * Builds one tab per name in main_page_tab_item, with the icon at the same index in
 * main_page_tab_icon, and switches main_page_fragment between five child fragments by tab index.
 * Each tab carries its index as a tag, and a click passes it to select, which hides the current
 * fragment and shows or first adds the new one in a single transaction. The fragments are only
 * hidden, never removed, so each keeps its views and state while it is out of sight.
 */
package com.dy.prta.view.fragment;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dy.imsa.msl.IM;
import com.dy.imsa.msl.MsL;
import com.dy.prta.R;

/**
 * The main screen's tab host: one tab per entry of main_page_tab_item / main_page_tab_icon, each
 * showing its fragment in main_page_fragment: the home grid, the chat list, the timetable and the
 * contacts.
 */
public class MainFragment extends Fragment implements View.OnClickListener {
	private Fragment[] fragments;
	private LinearLayout tabBar;
	/**
	 * -1 means nothing is shown yet, so the first select hides nothing.
	 */
	private int current = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_page, container, false);
		tabBar = (LinearLayout) v.findViewById(R.id.main_page_tab);
		String[] names = getResources().getStringArray(R.array.main_page_tab_item);
		// A TypedArray must be recycled after use, which the loop below does once every resource
		// id has been read.
		TypedArray icons = getResources().obtainTypedArray(R.array.main_page_tab_icon);
		for (int i = 0; i < names.length; i++) {
			View tab = inflater.inflate(R.layout.main_page_tab_item, tabBar, false);
			((TextView) tab.findViewById(R.id.main_page_tab_item)).setText(names[i]);
			((ImageView) tab.findViewById(R.id.main_page_tab_item_img))
					.setImageResource(icons.getResourceId(i, 0));
			// Tab indexes double as indexes into fragments, so the name array may not have more
			// entries than the fragments array has.
			tab.setTag(i);
			tab.setOnClickListener(this);
			tabBar.addView(tab);
		}
		icons.recycle();
		fragments = new Fragment[] { new HomeFragment(), new ChatFragment(), new ScheduleFragment(),
				new AddressListFragment(), new CircleFriendFragment() };
		// Opens on the first tab.
		select(0);
		return v;
	}

	@Override
	public void onClick(View tab) {
		select((Integer) tab.getTag());
	}

	/** Shows the fragment of tab i (adding it the first time) and marks its tab selected. */
	private void select(int i) {
		// A click on the tab already shown does nothing, so the transaction is not repeated.
		if (i == current) {
			return;
		}
		FragmentTransaction t = getChildFragmentManager().beginTransaction();
		if (current >= 0) {
			t.hide(fragments[current]);
		}
		// The first visit adds the fragment; later visits only show it again, keeping its state.
		// For example, going 0 → 2 → 0 adds HomeFragment, then hides it and adds ScheduleFragment,
		// then hides that and shows HomeFragment.
		if (fragments[i].isAdded()) {
			t.show(fragments[i]);
		} else {
			t.add(R.id.main_page_fragment, fragments[i]);
		}
		t.commit();
		// Exactly one tab view ends up selected, the one at index i.
		for (int k = 0; k < tabBar.getChildCount(); k++) {
			tabBar.getChildAt(k).setSelected(k == i);
		}
		current = i;
	}

	/** The recent conversations (the IM module's MsL). */
	public static class ChatFragment extends Fragment {
		/**
		 * Set in onCreateView, so onResume and onPause may only run after the view exists.
		 */
		private MsL msl;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.activity_msl, container, false);
			msl = (MsL) v.findViewById(R.id.msl_rview);
			msl.init();
			return v;
		}

		@Override
		public void onResume() {
			super.onResume();
			// Receiving is registered only while the fragment is resumed, and the unread count is
			// asked for again each time it comes back into view.
			msl.regRec();
			IM.chkUnread();
		}

		@Override
		public void onPause() {
			// Unregistered before super.onPause, pairing with the registration in onResume.
			msl.unregRec();
			super.onPause();
		}
	}
}
