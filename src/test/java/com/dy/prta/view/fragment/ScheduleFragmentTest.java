/*
 * Hosts ScheduleFragment in a bare FragmentActivity under Robolectric and checks the timetable it
 * builds. It covers thirteen course cells placed by day and lesson in steps of one cell size, one
 * colour per distinct course name, the week picker under the title, and the header scrolling along
 * with the table. It also checks that colours are kept when the page is rebuilt or read back from
 * the courseColor preferences. Before every test the static counter and the used set of
 * CourseColorList are reset so that no colour picks carry over between tests. open builds a fresh
 * page each time, and colours reads the cell backgrounds into a map from name to colour.
 */
package com.dy.prta.view.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dy.prta.R;
import com.dy.prta.util.CourseColorList;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScheduleFragmentTest {
	// The demo courses in the order ScheduleFragment adds them: name, day, first and last lesson.
	static final Object[][] COURSES = { { "语文\n(王芳)", 1, 1, 2 }, { "数学\n(徐静蕾)", 2, 1, 2 }, { "语文\n(王芳)", 2, 4, 5 },
			{ "英语\n(徐静蕾)", 2, 6, 7 }, { "劳动\n(孙强)", 3, 4, 5 }, { "英语\n(徐静蕾)", 4, 4, 5 }, { "数学\n(赵红)", 3, 2, 3 },
			{ "语文\n(王芳)", 4, 2, 3 }, { "英语\n(徐静蕾)", 1, 3, 4 }, { "音乐\n(方文山)", 1, 6, 7 }, { "英语\n(徐静蕾)", 5, 1, 3 },
			{ "语文\n(王芳)", 5, 5, 6 }, { "音乐\n(方文山)", 4, 7, 7 } };

	ActivityController<FragmentActivity> controller;
	View page;

	@Before
	public void freshProcess() throws Exception {
		// CourseColorList keeps its counter in statics, which a new app process starts at 0.
		Field f = CourseColorList.class.getDeclaredField("colorIndex");
		f.setAccessible(true);
		// A null target is allowed because colorIndex is a static field.
		f.setInt(null, 0);
		CourseColorList.clearUsedIndex();
	}

	void open() {
		controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		// The commit is only posted, so the idle that follows runs it; without that idle the
		// fragment's views would not exist yet.
		controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ScheduleFragment()).commit();
		shadowOf(getMainLooper()).idle();
		// getRootView gives the whole window, so any id of the page can be found through page.
		page = controller.get().findViewById(R.id.titlebar_title_layout).getRootView();
	}

	Map<String, Integer> colours() {
		Map<String, Integer> m = new HashMap<String, Integer>();
		ViewGroup frame = (ViewGroup) page.findViewById(R.id.titlebar_course_table_framelayout);
		for (int i = 0; i < frame.getChildCount(); i++) {
			View cell = frame.getChildAt(i);
			String name = ((TextView) cell.findViewById(R.id.titlebar_course_item_tx)).getText().toString();
			// Cell backgrounds are expected to be GradientDrawables, and their colour is taken
			// from the default state.
			int colour = ((GradientDrawable) cell.getBackground()).getColor().getDefaultColor();
			Integer old = m.put(name, colour);
			// Repeated names must share one colour, so for example the four 语文 cells make a single
			// map entry.
			assertTrue(name, old == null || old == colour);
		}
		return m;
	}

	int cell() {
		// One day column is the screen width minus the lesson-number margin, divided by the five
		// weekdays; lesson rows use the same size.
		return (page.getResources().getDisplayMetrics().widthPixels - page.getResources().getDimensionPixelSize(R.dimen.listview_course_table_lesson_margin)) / 5;
	}

	@Test
	public void timetableShowsCoursesPicksWeeksAndKeepsColours() {
		open();
		TextView title = (TextView) page.findViewById(R.id.titlebar_title_tv);
		assertEquals("第4周", title.getText().toString());
		// There is one cell per COURSES entry, but only six distinct names, each with its own
		// colour.
		assertEquals(13, ((ViewGroup) page.findViewById(R.id.titlebar_course_table_framelayout)).getChildCount());
		Map<String, Integer> colours = colours();
		assertEquals(6, colours.size());
		assertEquals(6, new java.util.HashSet<Integer>(colours.values()).size());

		page.findViewById(R.id.titlebar_title_layout).performClick();
		View weeks = page.findViewById(R.id.titlebar_weeks_layout);
		assertEquals(View.VISIBLE, weeks.getVisibility());
		ViewGroup detail = (ViewGroup) page.findViewById(R.id.titlebar_weeks_detail_layout);
		assertEquals(20, detail.getChildCount());
		// Child 9 is week 10, so the children are weeks 1 to 20 in order; only the chosen week
		// shows its check mark.
		detail.getChildAt(9).performClick();
		assertEquals("第10周", title.getText().toString());
		assertEquals(View.VISIBLE, detail.getChildAt(9).findViewById(R.id.titlebar_weeks_item_select_iv).getVisibility());
		assertEquals(View.GONE, detail.getChildAt(3).findViewById(R.id.titlebar_weeks_item_select_iv).getVisibility());
		page.findViewById(R.id.titlebar_title_layout).performClick();
		assertEquals(View.GONE, weeks.getVisibility());

		// After the looper runs for a second, the header scroll view must have followed the table
		// by exactly one column.
		page.findViewById(R.id.titlebar_course_table_horizontalscrollview).scrollTo(cell(), 0);
		shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(cell(), page.findViewById(R.id.titlebar_course_title_horizontalscrollview).getScrollX());

		// The activity is rebuilt without touching CourseColorList or preferences, so equal maps
		// show that colours survive a new fragment.
		controller.pause().stop().destroy();
		open();
		assertEquals(colours, colours());
	}

	@Test
	public void eachCourseSitsInItsDayAndLessonCells() {
		open();
		int cell = cell();
		ViewGroup frame = (ViewGroup) page.findViewById(R.id.titlebar_course_table_framelayout);
		for (int i = 0; i < COURSES.length; i++) {
			View v = frame.getChildAt(i);
			FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
			assertEquals(COURSES[i][0], ((TextView) v.findViewById(R.id.titlebar_course_item_tx)).getText().toString());
			// Margins divided by the cell size give zero-based positions: entry 2 (day 2, lessons
			// 4 to 5) needs leftMargin/cell 1 and topMargin/cell 3.
			assertEquals("day " + i, (int) (Integer) COURSES[i][1] - 1, p.leftMargin / cell);
			assertEquals("lesson " + i, (int) (Integer) COURSES[i][2] - 1, p.topMargin / cell);
			// The height is rounded, not truncated: entry 10 (lessons 1 to 3) must come to 3
			// cells.
			assertEquals("span " + i, (Integer) COURSES[i][3] - (Integer) COURSES[i][2] + 1, Math.round((float) p.height / cell));
		}
		ListView lessons = (ListView) page.findViewById(R.id.titlebar_course_table_listview);
		// Position 4 is lesson 5, which starts at 13:30, and each row is one cell high so that the
		// rows line up with the course cells.
		View row = lessons.getAdapter().getView(4, null, lessons);
		assertEquals("5", ((TextView) row.findViewById(R.id.listview_course_table_text)).getText().toString());
		assertEquals("13:30", ((TextView) row.findViewById(R.id.listview_course_table_time)).getText().toString());
		assertEquals(cell, row.findViewById(R.id.listview_course_table_linearlayout).getLayoutParams().height);
	}

	@Test
	public void savedColoursAreRestoredAndNotGivenToOtherCourses() {
		// Saved before open, so the fragment must give 语文 colour index 13, whose colour is checked
		// against the zi drawable below.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("courseColor", 0).edit()
				.putString("courseColorJson", "[{\"courseName\":\"语文\\n(王芳)\",\"colorIndex\":13}]").commit();
		open();
		Map<String, Integer> colours = colours();
		int zi = ((GradientDrawable) page.getResources().getDrawable(R.drawable.ic_course_bg_zi_multi)).getColor().getDefaultColor();
		assertEquals(zi, (int) colours.remove("语文\n(王芳)"));
		// No other course may reuse the restored colour, and the remaining five courses still get
		// five distinct colours.
		assertFalse(colours.containsValue(zi));
		assertEquals(5, new java.util.HashSet<Integer>(colours.values()).size());
	}
}
