/*
 * Builds a timetable screen from a title bar with a twenty-week picker, a header of seven day
 * columns, a lesson-number list and a FrameLayout in which each course is an absolutely positioned
 * block sized from its day and lesson range. Every size comes from the screen width: a cell is one
 * fifth of the width left after the lesson column, so five days fit on screen, and horizontal
 * scrolling moves the course grid and the day header together. Course colours are stored in the
 * "courseColor" preferences as a JSON list of name and colour-index pairs. initSyllabusColor must
 * run before createCourse, because createCourse reads the JSON and the list that it loads.
 */
package com.dy.prta.view.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dy.prta.R;
import com.dy.prta.adapter.CourseTableAdapter;
import com.dy.prta.model.Course;
import com.dy.prta.model.CourseColor;
import com.dy.prta.util.CourseColorList;
import com.dy.prta.util.JsonUtils;
import com.dy.prta.view.CustomOnScrollHorizontalScrollView;
import com.dy.prta.view.CustomScrollView;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 课程表主页
 */
public class ScheduleFragment extends Fragment {

	private static final String TAG = "ScheduleFragment";
	private View mainView;
	
	private DisplayMetrics outMetrics;
	private int mScreenWidth;
	
	private RelativeLayout leftBTLayout;
	private RelativeLayout titleBarTitleLayout;
	private TextView titleBarTitleTV;
	private ImageView titleBarTitleArrowIV;
	private ImageView titleBarTitleMenu;
	
	protected static final int SHOW_TOAST = 1;
	public CustomScrollView scrollView;// 整个view的scrollView
	private CustomOnScrollHorizontalScrollView horizontalCourseScrollView;// 横向滚动的大课程GridView
	private HorizontalScrollView horizontalDaysScrollView;// 横向滚动的星期标题GridView
		
	/*课程表*/
	private ListView listView;
	private FrameLayout frameLayout;
	private RelativeLayout relativeLayout;
	private CourseTableAdapter courseTableAdapter;
	private List<Integer> lessons;// 课时：1,2,3,...
	private int lessonSum;
	private List<Integer> weeks;// 周数：1,2,3,...
	private int weekSum;
	private LinearLayout week1Layout;
	private LinearLayout week2Layout;
	private LinearLayout week3Layout;
	private LinearLayout week4Layout;
	private LinearLayout week5Layout;
	private LinearLayout week6Layout;
	private LinearLayout week7Layout;
	
	/*靠前、中、靠后的layout*/
	private LinearLayout weeksParentLayout;
	private LinearLayout weeksDetailLayout;// 只有中间显示的layout
	private View weekItem;
	private LinearLayout weekItemLayout;
	private TextView weekItemTV;// 周数
	private ImageView weekItemSelectIV;// 选中的周数
	private FrameLayout weekItemGridLayout;
	private TextView weekItemNowTV;// 当前周
	private List<View> weekItems;
    private int weekBeforePosition;
    /**
     * Zero-based index into weekItems, so the starting value 3 selects the tile labelled 4 and the
     * title reads 第4周. selectWeekItemLayout rewrites it on every selection.
     */
    private int weekNowPosition=3;// 当前周
	private int marginLessonDp;
	
	/**
	 * Static, so the list is shared by every instance of this fragment and outlives a single view.
	 * The handler replaces it, and initSyllabusColor reads it when matching saved colours by
	 * course name.
	 */
	private static ArrayList<Course> allSyllabus;// 所有课程的集合
	/**
	 * Name and colour-index pairs loaded from, or written to, the saved JSON. createCourse appends
	 * to it and writes the whole list back to preferences each time it assigns a new colour.
	 */
	private List<CourseColor> courseColorList;// 每个课程的颜色集合
	/**
	 * Last JSON read or written. When it is null or empty, createCourse starts a new list instead
	 * of searching this one.
	 */
	private String courseColorJson;
	
	protected static final int EDIT_SYLLABUS = 1;
	protected static final int UPDATE_SYLLABUS = 0;
    /**
     * Created with the no-argument constructor, so it delivers messages on the looper of the
     * thread that constructs the fragment. A message with what 1 shows msg.obj as a toast. A
     * message with what UPDATE_SYLLABUS takes msg.obj as the new course list, reloads the saved
     * colours and adds a view for each course.
     */
    private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if (1 == msg.what) {
				String toShow = (String) msg.obj;
				Toast.makeText(getActivity(), toShow, Toast.LENGTH_SHORT).show();
			}
			
			if (UPDATE_SYLLABUS == msg.what) {
				// Unchecked cast: msg.obj must be an ArrayList of Course, or a ClassCastException
				// is thrown here.
				allSyllabus = (ArrayList<Course>)msg.obj;
				// 初始化保存每个课程的颜色集合
				initSyllabusColor();
				// 显示所有课程表信息
				initSyllabusView();
			}
		};
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across calls, so the timetable and its sample courses are
		// built only once.
		if (null == mainView) {
			mainView = inflater.inflate(R.layout.schedule_page, null);
			
			outMetrics = getResources().getDisplayMetrics();
			mScreenWidth = outMetrics.widthPixels;	
			
			marginLessonDp = getResources().getDimensionPixelSize(R.dimen.listview_course_table_lesson_margin);	
					
			// initViews must run first, since every later init step uses the fields it fills. The
			// size calculations rely on mScreenWidth and marginLessonDp being set just above.
			initViews();
			initTitleBar();
			initWeekView();
			initDayView();			
			initScrollView();
			initCourseTable();
			initCourse();
			
			// Sample courses. weekday picks the column (1 to 7), and fromTime and toTime give the
			// inclusive range of lesson rows. All are numeric strings that createCourse parses.
			Course syllabus1 = new Course();
			syllabus1.setCourcesName("语文\n(王芳)");
			syllabus1.setWeekday("1");
			syllabus1.setFromTime("1");
			syllabus1.setToTime("2");
			
			Course syllabus9 = new Course();
			syllabus9.setCourcesName("英语\n(徐静蕾)");
			syllabus9.setWeekday("1");
			syllabus9.setFromTime("3");
			syllabus9.setToTime("4");
			
			Course syllabus10 = new Course();
			syllabus10.setCourcesName("音乐\n(方文山)");
			syllabus10.setWeekday("1");
			syllabus10.setFromTime("6");
			syllabus10.setToTime("7");
			
			Course syllabus2 = new Course();
			syllabus2.setCourcesName("数学\n(徐静蕾)");
			syllabus2.setWeekday("2");
			syllabus2.setFromTime("1");
			syllabus2.setToTime("2");
			
			Course syllabus3 = new Course();
			syllabus3.setCourcesName("语文\n(王芳)");
			syllabus3.setWeekday("2");
			syllabus3.setFromTime("4");
			syllabus3.setToTime("5");
			
			Course syllabus4 = new Course();
			syllabus4.setCourcesName("英语\n(徐静蕾)");
			syllabus4.setWeekday("2");
			syllabus4.setFromTime("6");
			syllabus4.setToTime("7");
			
			Course syllabus7 = new Course();
			syllabus7.setCourcesName("数学\n(赵红)");
			syllabus7.setWeekday("3");
			syllabus7.setFromTime("2");
			syllabus7.setToTime("3");
			
			Course syllabus5 = new Course();
			syllabus5.setCourcesName("劳动\n(孙强)");
			syllabus5.setWeekday("3");
			syllabus5.setFromTime("4");
			syllabus5.setToTime("5");
			
			Course syllabus8 = new Course();
			syllabus8.setCourcesName("语文\n(王芳)");
			syllabus8.setWeekday("4");
			syllabus8.setFromTime("2");
			syllabus8.setToTime("3");
			
			Course syllabus6 = new Course();
			syllabus6.setCourcesName("英语\n(徐静蕾)");
			syllabus6.setWeekday("4");
			syllabus6.setFromTime("4");
			syllabus6.setToTime("5");
			
			Course syllabus13 = new Course();
			syllabus13.setCourcesName("音乐\n(方文山)");
			syllabus13.setWeekday("4");
			syllabus13.setFromTime("7");
			syllabus13.setToTime("7");
			
			Course syllabus11 = new Course();
			syllabus11.setCourcesName("英语\n(徐静蕾)");
			syllabus11.setWeekday("5");
			syllabus11.setFromTime("1");
			syllabus11.setToTime("3");
			
			Course syllabus12 = new Course();
			syllabus12.setCourcesName("语文\n(王芳)");
			syllabus12.setWeekday("5");
			syllabus12.setFromTime("5");
			syllabus12.setToTime("6");
			
			// 先恢复保存过的课程颜色
			allSyllabus = new ArrayList<Course>(Arrays.asList(syllabus1, syllabus2, syllabus3, syllabus4, syllabus5, syllabus6, syllabus7, syllabus8, syllabus9, syllabus10, syllabus11, syllabus12, syllabus13));
			// Must run before the createCourse calls below: it loads courseColorJson and
			// courseColorList, which createCourse reads to reuse a saved colour for each course
			// name.
			initSyllabusColor();
			// 向frameLayout中添加课程表中的条目
			frameLayout.addView(createCourse(syllabus1,0));
			frameLayout.addView(createCourse(syllabus2,1));
			frameLayout.addView(createCourse(syllabus3,2));
			frameLayout.addView(createCourse(syllabus4,3));
			frameLayout.addView(createCourse(syllabus5,3));
			frameLayout.addView(createCourse(syllabus6,3));
			frameLayout.addView(createCourse(syllabus7,3));
			frameLayout.addView(createCourse(syllabus8,3));
			frameLayout.addView(createCourse(syllabus9,3));
			frameLayout.addView(createCourse(syllabus10,3));
			frameLayout.addView(createCourse(syllabus11,3));
			frameLayout.addView(createCourse(syllabus12,3));
			frameLayout.addView(createCourse(syllabus13,3));
			
		} else {
			// A view may have only one parent, so the cached view is detached from its old
			// container. Without this, the caller could not attach it again and would get an
			// IllegalStateException.
			ViewGroup parent = (ViewGroup)mainView.getParent();
			if (null != parent) {
				parent.removeView(mainView);
			}
		}
		
		return mainView;
	}

	/**
	 * 获取各组件
	 */
	private void initViews() {
		// 标题栏的leftButton
		leftBTLayout = (RelativeLayout) mainView.findViewById(R.id.titlebar_menu_bt_layout);
		// 标题栏的titleLayout
		titleBarTitleLayout = (RelativeLayout) mainView.findViewById(R.id.titlebar_title_layout);
		// 标题栏的titletextView
		titleBarTitleTV = (TextView) mainView.findViewById(R.id.titlebar_title_tv);
		// 标题栏的titleArrow
		titleBarTitleArrowIV = (ImageView) mainView.findViewById(R.id.titlebar_title_arrow);
		// 标题栏的menu
		titleBarTitleMenu = (ImageView) mainView.findViewById(R.id.titlebar_menu);
		
		// The week picker container, which the title click toggles, and the row inside it that
		// receives the twenty week tiles.
		weeksParentLayout = (LinearLayout) mainView.findViewById(R.id.titlebar_weeks_layout);
		weeksDetailLayout = (LinearLayout) mainView.findViewById(R.id.titlebar_weeks_detail_layout);
		
		frameLayout = (FrameLayout)mainView.findViewById(R.id.titlebar_course_table_framelayout);
		relativeLayout = (RelativeLayout)mainView.findViewById(R.id.titlebar_course_table_relativelayout);
		listView = (ListView)mainView.findViewById(R.id.titlebar_course_table_listview);
		scrollView = (CustomScrollView)mainView.findViewById(R.id.titlebar_course_table_scrollview);
		horizontalCourseScrollView = (CustomOnScrollHorizontalScrollView)mainView.findViewById(R.id.titlebar_course_table_horizontalscrollview);
		horizontalDaysScrollView = (HorizontalScrollView)mainView.findViewById(R.id.titlebar_course_title_horizontalscrollview);
		week1Layout = (LinearLayout)mainView.findViewById(R.id.titlebar_course_title_week1);
		week2Layout = (LinearLayout)mainView.findViewById(R.id.titlebar_course_title_week2);
		week3Layout = (LinearLayout)mainView.findViewById(R.id.titlebar_course_title_week3);
		week4Layout = (LinearLayout)mainView.findViewById(R.id.titlebar_course_title_week4);
		week5Layout = (LinearLayout)mainView.findViewById(R.id.titlebar_course_title_week5);
		week6Layout = (LinearLayout)mainView.findViewById(R.id.titlebar_course_title_week6);
		week7Layout = (LinearLayout)mainView.findViewById(R.id.titlebar_course_title_week7);
	}
	
	/**
	 * 初始化TitleBar Layout(弹窗切换周数)
	 */
	private void initTitleBar() {
		// Forwards the menu button tap to the host activity only when the activity implements
		// HomeFragment.IMenuOnclickListener; otherwise the tap does nothing.
		leftBTLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof HomeFragment.IMenuOnclickListener) {
					((HomeFragment.IMenuOnclickListener)getActivity()).onClick();
				}
			}
		});
		
		// 设置点击弹窗
		titleBarTitleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isShown also requires every ancestor to be visible, so the toggle follows what
				// is really on screen. The arrow points up while the picker is open.
				if (weeksParentLayout.isShown()) {
					weeksParentLayout.setVisibility(View.GONE);
					titleBarTitleArrowIV.setBackgroundResource(R.drawable.ic_course_arrow_down);
				} else {
					weeksParentLayout.setVisibility(View.VISIBLE);
					titleBarTitleArrowIV.setBackgroundResource(R.drawable.ic_course_arrow_up);
				}
			}
		});
		
		// 设置弹窗标题文本
		titleBarTitleTV.setText("第" + (weekNowPosition + 1) + "周");
	}
	
	/**
	 * 初始化周数界面
	 */
	private void initWeekView() {	
		weekItems = new ArrayList<View>();// 保存多个周数
		// Twenty tiles are built; positions 0 to 19 carry the labels 1 to 20.
		weekSum = 20;// 总周数
		// 添加周数item
		for (int i = 0; i < weekSum; i++) {
			// 创建一个周数item
			View view = createWeekItemLayout(i + 1);
			weekItems.add(view);
			// 添加至父窗口
			weeksDetailLayout.addView(view);
			// 点击
			final int index = i;
			// On click, the tile at the current weekNowPosition is unselected and this tile is
			// selected. selectWeekItemLayout stores index into weekNowPosition first, so the title
			// set afterwards shows index + 1. For example, tapping the seventh tile (index 6)
			// shows 第7周.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 点击第几个，第几个背景改变
					selectWeekItemLayout(weekNowPosition, index);
					// 实际点到的时候，text显示正确
					titleBarTitleTV.setText("第" + (weekNowPosition + 1)+ "周");
				}
			});
		}		
		// 初始周数
		selectWeekItemLayout(weekNowPosition, weekNowPosition);
	}
	
	/**
	 * 选中每一个周数item
	 * @param weekBeforePosition
	 * @param weekNowPosition
	 */
	private void selectWeekItemLayout(int weekBeforePosition,int weekNowPosition) {
		// The parameters shadow the fields, and only the new position is stored. The old tile is
		// reset before the new one is styled, so passing the same position twice leaves that tile
		// selected; initWeekView marks the starting week this way. Both positions must lie in
		// 0..weekSum-1, or weekItems.get throws. The weekItem view fields are overwritten here as
		// scratch references.
		this.weekNowPosition = weekNowPosition;
		
		// 操作上一个item
		View weekItemBefore = weekItems.get(weekBeforePosition);
		// 上一个item选中周数
		weekItemSelectIV = (ImageView) weekItemBefore.findViewById(R.id.titlebar_weeks_item_select_iv);
		// 上一个item的grid
		weekItemGridLayout = (FrameLayout) weekItemBefore.findViewById(R.id.titlebar_weeks_item_grid);
		// 上一个item的周数
		weekItemTV = (TextView)weekItemBefore.findViewById(R.id.titlebar_weeks_item_text);
		// 上一个item的当前周
		weekItemNowTV = (TextView)weekItemBefore.findViewById(R.id.titlebar_weeks_item_now);
		
		// Unselected style: the selection image and the current-week label are hidden, the grid is
		// shown, and the number uses the unselected colour.
		weekItemSelectIV.setVisibility(View.GONE);
		weekItemGridLayout.setVisibility(View.VISIBLE);
		weekItemNowTV.setVisibility(View.GONE);
		weekItemTV.setTextColor(getResources().getColor(R.color.syllabus_week_grid_font_unselected));
		
		// 操作下一个item
		View weekItemNow = weekItems.get(weekNowPosition);
		weekItemSelectIV = (ImageView) weekItemNow.findViewById(R.id.titlebar_weeks_item_select_iv);
		weekItemGridLayout = (FrameLayout) weekItemNow.findViewById(R.id.titlebar_weeks_item_grid);
		weekItemTV = (TextView)weekItemNow.findViewById(R.id.titlebar_weeks_item_text);
		weekItemNowTV = (TextView)weekItemNow.findViewById(R.id.titlebar_weeks_item_now);
		
		weekItemSelectIV.setVisibility(View.VISIBLE);
		weekItemGridLayout.setVisibility(View.GONE);
		weekItemNowTV.setVisibility(View.VISIBLE);
		weekItemTV.setTextColor(getResources().getColor(R.color.white));
	}
	
	/**
	 * 创建一个周数条目
	 * @param week
	 * @return
	 */
	private View createWeekItemLayout(int week) {
		// weekItem, weekItemLayout and weekItemTV are reused as scratch fields, so after the loop
		// they refer to the last tile built.
		weekItem = getActivity().getLayoutInflater().inflate(R.layout.titlebar_weeks_item, null);
		weekItemLayout = (LinearLayout)weekItem.findViewById(R.id.titlebar_weeks_item);
		weekItemTV = (TextView)weekItem.findViewById(R.id.titlebar_weeks_item_text);	
		weekItemTV.setText(week + "");
		
		// Tile width is one fifth of the screen width minus fifty margin_1_dp units. For example,
		// a 1080 px screen with a 3 px margin gives (1080 - 150) / 5 = 186 px.
		int margin50dp= getResources().getDimensionPixelSize(R.dimen.margin_1_dp)*50;
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)new LinearLayout.LayoutParams((mScreenWidth - margin50dp) / 5, LinearLayout.LayoutParams.MATCH_PARENT);
		weekItemLayout.setLayoutParams(layoutParams);
		
		return weekItem;
	}
	
	/**
	 * 初始化日
	 */
	private void initDayView() {
		// All seven day headers share this one params object. Each width is (mScreenWidth -
		// marginLessonDp) / 5, the same cell width that initCourseTable uses, so the headers line
		// up with the course columns. For example, 1080 px with a 90 px lesson column gives 198
		// px.
		ViewGroup.LayoutParams params = week1Layout.getLayoutParams();
		params.width = (mScreenWidth-marginLessonDp) / 5;
		week1Layout.setLayoutParams(params);
		week2Layout.setLayoutParams(params);
		week3Layout.setLayoutParams(params);
		week4Layout.setLayoutParams(params);
		week5Layout.setLayoutParams(params);
		week6Layout.setLayoutParams(params);
		week7Layout.setLayoutParams(params);
		
		week1Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * 初始化ListView,ScrollView和HorizontalScrollView
	 */
	private void initScrollView() {
		// 使ScrollView指向HorizontalScrollView
		scrollView.setHorizontalCourseScrollView(horizontalCourseScrollView);
		// HorizontalScrollView移动监听
		horizontalCourseScrollView.setOnScrollListener(new CustomOnScrollHorizontalScrollView.OnScrollListener() {
			// Copies every horizontal move of the course grid onto the day header so the two stay
			// aligned; y is passed through unchanged.
			@Override
			public void onScrollChanged(CustomOnScrollHorizontalScrollView scrollView, int x, int y, int oldx,	int oldy) {
			    // 横向滚动时顶部的星期与GirdView的课程表一起联动
				horizontalDaysScrollView.smoothScrollTo(x, y);
			}
		});
	}

	/**
	 * 设置课程总数
	 */
	private void initCourseTable() {
		// 课程表共lessonSum节课
		lessonSum = 12;
		// 创建课程表课程数
		lessons = new ArrayList<Integer>();
		// Lesson numbers 1 to lessonSum feed the adapter that draws the left-hand lesson column.
		for (int i = 1; i <= lessonSum; i++) {
			lessons.add(i);
		}
		// 设置listView适配器（这里listView就相当于课程表的第一列小课）
		courseTableAdapter = new CourseTableAdapter(getActivity(), lessons);
		listView.setAdapter(courseTableAdapter);// 第一列小课设置adapter
		
		// 设置大课程大小
        ViewGroup.LayoutParams frameLayoutParams = frameLayout.getLayoutParams();
        // Cells are square, with side (mScreenWidth - marginLessonDp) / 5. The grid is 12 cells
        // high and 7 wide, so five days fill the screen beside the lesson column and the other two
        // are reached by scrolling. With 1080 px and 90 px, the side is 198 px and the grid is
        // 1386 by 2376 px.
        frameLayoutParams.height = ((mScreenWidth-marginLessonDp) / 5) * lessonSum;
        frameLayoutParams.width = ((mScreenWidth-marginLessonDp) / 5) * 7;
		frameLayout.setLayoutParams(frameLayoutParams);
		
		ViewGroup.LayoutParams relativeLayoutParams = relativeLayout.getLayoutParams();
		// Given the same seven-column width as the frame that holds the courses.
		relativeLayoutParams.width = ((mScreenWidth-marginLessonDp) / 5) * 7;
        relativeLayout.setLayoutParams(relativeLayoutParams);
	}

	private void initCourse() {
	}
	
	/**
	 * 初始化课程表项的颜色
	 */
	private void initSyllabusColor(){
		// Mode 0 is Context.MODE_PRIVATE. An empty default means nothing was saved, and in that
		// case courseColorList keeps whatever value it already had.
		SharedPreferences sp = getActivity().getSharedPreferences("courseColor", 0);
		// 获取Json串
		courseColorJson = sp.getString("courseColorJson", "");
		// Only text that starts with { or [ is parsed; any other stored text is treated as if no
		// colours had been saved.
		if (null != courseColorJson && !courseColorJson.equals("") && (courseColorJson.startsWith("{") || courseColorJson.startsWith("["))) {
			// 获取课程颜色List
			courseColorList = JsonUtils.getGson().fromJson(courseColorJson, new TypeToken<List<CourseColor>>() {}.getType());
			
			//刷新颜色之前先把之前索引进行清空
			CourseColorList.clearUsedIndex();
			
			//将以前使用过的颜色索引加入到数组中去
			for (CourseColor cc:courseColorList) {
				// Each saved entry whose name equals a course in allSyllabus adds its index to the
				// used set in CourseColorList. A name that appears on several courses is added
				// once per matching course. Entries whose names match no current course are not
				// marked.
				for (Course c : allSyllabus) {
					// 课程名相同时记录其颜色索引
					if (c.getCourcesName().equals(cc.getCourseName())) {
						CourseColorList.addUsedIndex(cc.getColorIndex());
					}				
				}
			}
		}
	}
	
	/**
	 * 创建课程条目，添加到表格
	 * @param course
	 * @return
	 */
	private View createCourse(Course course, int index) {
		// 星期+节数
		int day = Integer.valueOf(course.getWeekday());// 1-7
		// Integer.valueOf throws NumberFormatException on a non-numeric string. initSyllabusView
		// catches this for each course; onCreateView does not.
		int startLesson = Integer.valueOf(course.getFromTime());// 1-12
		int endLesson = Integer.valueOf(course.getToTime());
		// 创建一个课程条目
		View courseView = getActivity().getLayoutInflater().inflate(R.layout.titlebar_course_item, null);
		// 课程条目背景
		RelativeLayout courseItem = (RelativeLayout)courseView.findViewById(R.id.titlebar_course_item_bg);
		// 课程名字显示
		TextView courseNameTextView  = (TextView)courseView.findViewById(R.id.titlebar_course_item_tx);
		
		// There are three paths. A colour already saved for this name is reused. Otherwise a new
		// index from CourseColorList is stored with the name, and the whole list is written back
		// with a synchronous commit. When no JSON is cached, the last branch starts a fresh list;
		// it then sets courseColorJson, so later calls take the first branch.
		SharedPreferences sp = getActivity().getSharedPreferences("courseColor", 0);
		//获取到用户的课程表的颜色
		if (null != courseColorJson && !courseColorJson.equals("")) {
			//将是否存在默认为否
			boolean hasColor = false;
			// 这里把课程遍历出课程数，用于颜色的匹配（是否已经给该课程设置过颜色，有设置过就获取课程的一致的颜色）然后保存
			
			int colorIndex = 0;
			
			// The first entry with an equal name wins, so all courses that share a name get one
			// colour.
			for (CourseColor sc : courseColorList) {
				// 已经给该课程设置过颜色
				if (sc.getCourseName().equals(course.getCourcesName())) {
					//证明已存在
					hasColor = true;
					colorIndex = sc.getColorIndex();
					break;
				}				
			}
			
			if (hasColor) {
				//根据colorIndex来设置颜色
				courseItem.setBackgroundDrawable(getResources().getDrawable(CourseColorList.getColorDrawableIdByIndex(colorIndex)));				
			} else {
				
				// A new name gets the next index from CourseColorList. The pair is appended and
				// saved at once, so a later course with the same name, even in this same pass,
				// finds it in the loop above.
				colorIndex = CourseColorList.getColorIndex();
				System.out.println("保存到本地的colorIndex : "+colorIndex);
				//没有设置过颜色
				CourseColor courseColor = new CourseColor();
				//课程名
				courseColor.setCourseName(course.getCourcesName());
				//colorIndex存到本地，下次用这个colorIndex设置相同课程名字的颜色
				courseColor.setColorIndex(colorIndex);
				
				//存入List集合便于以下转为Json对象
				courseColorList.add(courseColor);
				
				//把数据存入到SharedPreferences文件中
				SharedPreferences.Editor editor = sp.edit();
				//把List集合转为Json
				courseColorJson = JsonUtils.getGson().toJson(courseColorList);
				//把json存入存入sharedpreferences文件中
				editor.putString("courseColorJson", courseColorJson);
				//提交
				editor.commit();
				
				//设置课程的颜色
				courseItem.setBackgroundDrawable(getResources().getDrawable(CourseColorList.getColorDrawableIdByIndex(colorIndex)));	
			}
		} else {
			//取到颜色的索引
			int colorIndex = CourseColorList.getColorIndex();
			// Reached only when courseColorJson is null or empty. Any older courseColorList is
			// replaced by a new list that holds just this course.
			System.out.println("colorIndex : "+colorIndex);
			//初始化ColorList
			courseColorList = new ArrayList<CourseColor>();
			//创建实体对象
			CourseColor courseColor = new CourseColor();
			//设置课程名
			courseColor.setCourseName(course.getCourcesName());
			//设置课程颜色的索引
			courseColor.setColorIndex(colorIndex);
			//加入到colorList集合中
			courseColorList.add(courseColor);
			
			//把数据存入到SharedPreferences文件中
			SharedPreferences.Editor editor = sp.edit();
			//把List集合转为Json
			courseColorJson = JsonUtils.getGson().toJson(courseColorList);
			//把json存入存入sharedpreferences文件中
			editor.putString("courseColorJson", courseColorJson);
			//提交
			editor.commit();
			
			//设置课程的颜色
			courseItem.setBackgroundDrawable(getResources().getDrawable(CourseColorList.getColorDrawableIdByIndex(colorIndex)));	
		}
		
		// 一列小课与边框（左+右）
		int margin1Dp = getResources().getDimensionPixelSize(R.dimen.margin_1_dp);
		// 显示在分割线里面的，而不是分割线上面
		int marginLessonDp = getResources().getDimensionPixelSize(R.dimen.listview_course_table_lesson_margin);
		// Cell width for a course: the lesson column and two margin units are removed, then the
		// rest is split in five. For example, 1080 px, a 90 px lesson column and a 3 px margin
		// give (990 - 6) / 5 = 196 px; integer division drops the remainder.
		int lessonWidth = ((mScreenWidth-marginLessonDp) - margin1Dp * 2) / 5;
		// 设置文本
		courseNameTextView.setText(course.getCourcesName()); // 课程名
		// 设置课程条目大小(减去分割线宽度)
		int courseWidth = lessonWidth - margin1Dp;
		// 一整个课程是上课节数的高度
		int courseHeight = (endLesson - startLesson + 1) * lessonWidth - margin1Dp * 2;
		// 设置布局,课程条目的宽度和高度
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(courseWidth, courseHeight);
		// 左上marginTop（相对课程表曾有颜色部分）
		// （day-1）：课程是第几天
		// margin1Dp * 2：减去周一那天小课的宽度（包括两边，因为在分割线里面)
		// (margin1Dp * (day-1) ：算上分割线，例如周三的，前面两天（等于day-1个）会有两个分割线
		// 前面day-1天的数都是不变的大小，margin1Dp * 2是因为有边宽（1dp*2），+(margin1Dp * (day-1))分隔线数量算上
		layoutParams.setMargins((day - 1) * lessonWidth + margin1Dp * 2 + (day - 1) * margin1Dp, (startLesson - 1) * (margin1Dp/2 + lessonWidth) + margin1Dp, 0, 0);
		// With those numbers, a course on day 3 spanning lessons 2 to 3 is 193 by 386 px (2 * 196
		// - 6). It sits 2 * 196 + 6 + 2 * 3 = 404 px from the left and 1 * (1 + 196) + 3 = 200 px
		// from the top, since margin1Dp / 2 is 1 by integer division. LEFT and TOP gravity make
		// the margins act as offsets from the frame's top-left corner.
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		courseItem.setLayoutParams(layoutParams);
		
		int[] location = new int[2];  
		courseItem.getLocationInWindow(location);
		
		// 监听OnTouch获取item的位置
		courseItem.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float x = event.getX();// 相对于自身左上角的x坐标
		        float y = event.getY();// 相对于自身左上角的y坐标
		        
		        if(event.getAction() == MotionEvent.ACTION_DOWN){		            
		        }
		        
		        // 检测手指松开事件
		        if (x > v.getWidth() || y > v.getHeight()) {
		        } else if (event.getAction() == MotionEvent.ACTION_UP) {
		        }		
				// Returning false leaves the event unconsumed, so the click listener below still
				// receives the tap.
				return false;
			}
		});	
		
		// 监听OnClick打开课程
		courseItem.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
			}
	    });
		return courseItem;
	}
	
	/**
	 * 显示所有课程表信息
	 */
	private void initSyllabusView(){
		// Starts at -1 so that the increment at the top of the loop makes i the course's position.
		// Views are added on top of any already in frameLayout. A course that fails to parse is
		// logged and skipped without stopping the rest.
		int i = -1;
		for(Course course: allSyllabus){
			// 放到frameLayout中，第一条课程跳过
			i++;
			if(i != 0){
				try{
					frameLayout.addView(createCourse(course,i));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
}
