/*
 * Hands out course background colors, so that courses shown together get different ones. Fourteen
 * drawable names are mapped to indexes 0 to 13. Callers record indexes already taken with
 * addUsedIndex; getColorIndex then returns the next index not taken, and getColorDrawableIdByIndex
 * turns an index into a drawable resource ID by reflection. The used list and the counter are
 * static and shared by all callers until clearUsedIndex resets the list.
 */
package com.dy.prta.util;

import com.dy.prta.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

public class CourseColorList {

    // 预赋值
    public static ArrayList<String> colorList = new ArrayList<String>(
            Arrays.asList("ic_course_bg_bohelv_multi", "ic_course_bg_cheng_multi", "ic_course_bg_cyan_multi",
                    "ic_course_bg_fen_multi", "ic_course_bg_huang_multi", "ic_course_bg_kafei_multi",
                    "ic_course_bg_lan_multi", "ic_course_bg_lv_multi", "ic_course_bg_molan_multi",
                    "ic_course_bg_pulan_multi", "ic_course_bg_qing_multi", "ic_course_bg_tao_multi",
                    "ic_course_bg_tuhuang_multi", "ic_course_bg_zi_multi")
    );

    // 计数器
    private static int colorIndex = 0;
    // 已使用的索引列表
    private static ArrayList<Integer> usedIndexList = new ArrayList<Integer>();

    public static void addUsedIndex(int usedIndex) {
        // Skipping duplicates keeps the list's size equal to the number of distinct used indexes,
        // which getColorIndex relies on.
        if (!usedIndexList.contains(usedIndex)) {
            usedIndexList.add(usedIndex);
        }
    }

    public static void clearUsedIndex() {
        usedIndexList.clear();
    }


    /**
     * 设置下号颜色索引
     * 此方法每调用一次，自动加一次
     */
    public static int getColorIndex() {
        // At most 13 distinct indexes are recorded here, so at least one of 0 to 13 is free and
        // the loop ends. Example: used [0, 1], counter 0: it skips 0 and 1, returns 2 and leaves
        // the counter at 3. A counter at 13 with 13 used wraps to 0.
        if (usedIndexList.size() < 14) {
            System.out.println("已用颜色不超过14种,取其中没用过的颜色");
            System.out.println("已有颜色 : " + usedIndexList.toString());
            System.out.println("当前colorIndex : " + colorIndex);
            while (usedIndexList.contains(colorIndex)) {
                System.out.println("已有颜色 colorIndex : " + colorIndex);
                colorIndex++;
                if (colorIndex >= 14) {
                    colorIndex = 0;
                }
            }

        } else {
            // Once all 14 are used, indexes are just handed out in a cycle, 0 to 13, repeating.
            if (colorIndex >= 14) {
                colorIndex = 0;
            }
        }

        return colorIndex++;
    }

    /**
     * 用索引获取颜色,目前索引规则是0~13
     * 为ic_course_bg_色名_multi
     *
     * @return 颜色对应drawable的ID
     */

    public static int getColorDrawableIdByIndex(int colorIndex) {
        // Fallback ID, returned when the index is out of range or the reflective lookup fails.
        int resId = R.drawable.ic_course_bg_zi_multi;
        // The bounds match the 14 entries in colorList.
        if ((colorIndex >= 0) && (colorIndex <= 13)) {
            String colorStr = colorList.get(colorIndex);
            Field f;
            Class<R.drawable> types = R.drawable.class;
            try {
                f = types.getDeclaredField(colorStr);
                // The field is static, so the object passed to getInt is ignored.
                resId = f.getInt(types);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return resId;
    }
}
