/*
 * Maps a clicked drawer row position to an action. Row 0 and rows 3 onward replace the fragment in
 * content_frame, while rows 1 and 2 start activities using the list's context. Every click then
 * closes the drawer at its start edge.
 */
package com.dy.prta.listener;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dy.imsa.MslActivity;
import com.dy.prta.R;
import com.dy.prta.activity.ShopOrdersCenterActivity;
import com.dy.prta.view.fragment.MainFragment;

/**
 * The drawer's rows: the header (row 0) brings back the main tabs, then the rows of
 * left_menu_item: my orders, messages, settings, about. The drawer closes after each.
 */
public class LeftMenuOnItemClickListener implements AdapterView.OnItemClickListener {
	private FragmentManager fm;
	private DrawerLayout drawerLayout;

	public LeftMenuOnItemClickListener(FragmentManager fm, DrawerLayout drawerLayout) {
		this.fm = fm;
		this.drawerLayout = drawerLayout;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
		case 0:
			// Creates a new MainFragment each time, replacing whatever content_frame shows.
			fm.beginTransaction().replace(R.id.content_frame, new MainFragment()).commit();
			break;
		case 1:
			parent.getContext().startActivity(new Intent(parent.getContext(), ShopOrdersCenterActivity.class));
			break;
		case 2:
			parent.getContext().startActivity(new Intent(parent.getContext(), MslActivity.class));
			break;
		// Every other row, settings and about included, shows the same BuildingFragment page.
		default:
			fm.beginTransaction().replace(R.id.content_frame, new BuildingFragment()).commit();
			break;
		}
		// Runs after every branch, including the ones that start a new activity.
		drawerLayout.closeDrawer(Gravity.START);
	}

	/** A page whose function is not there yet. */
	public static class BuildingFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// attachToRoot is false because the fragment manager attaches the returned view to
			// container itself.
			return inflater.inflate(R.layout.fragment_building, container, false);
		}
	}
}
