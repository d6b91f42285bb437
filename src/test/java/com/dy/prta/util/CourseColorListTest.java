/*
 * Checks CourseColorList's static colour picking. With every index from 0 to 13 used except 5,
 * getColorIndex returns 5 on both calls, so asking does not mark it used. Indices 0 and 5 map to
 * their own drawables, while 14 and -1 fall back to the zi drawable.
 */
package com.dy.prta.util;

import static org.junit.Assert.assertEquals;

import com.dy.prta.R;

import org.junit.Test;

public class CourseColorListTest {
	@Test
	public void nextColourSkipsUsedOnesAndIndexesOutOfRangeFallBack() {
		CourseColorList.clearUsedIndex();
		for (int i = 0; i < 14; i++) {
			if (i != 5) {
				CourseColorList.addUsedIndex(i);
			}
		}
		assertEquals(5, CourseColorList.getColorIndex());
		assertEquals(5, CourseColorList.getColorIndex());
		CourseColorList.clearUsedIndex();
		assertEquals(R.drawable.ic_course_bg_kafei_multi, CourseColorList.getColorDrawableIdByIndex(5));
		assertEquals(R.drawable.ic_course_bg_bohelv_multi, CourseColorList.getColorDrawableIdByIndex(0));
		assertEquals(R.drawable.ic_course_bg_zi_multi, CourseColorList.getColorDrawableIdByIndex(14));
		assertEquals(R.drawable.ic_course_bg_zi_multi, CourseColorList.getColorDrawableIdByIndex(-1));
	}
}
