/*
 * Runs a student-info screen whose course name header toggles a drop-down course list over a
 * semi-transparent shadow. A header tap calls onClickCourseList, which picks show or hide from the
 * list's current visibility and runs a 200 ms slide animation. Shadow taps and list item taps both
 * go through mCourseName.performClick(), so opening and closing share that one path. Item clicks
 * keep mCourseListNowIndex and isSelectCourseList up to date, and the shared animation listener
 * clears the flag when an animation ends. The remaining helpers each find a section container by
 * id and inflate one item row, reading its child views into locals.
 */
package com.dy.imsa.msl;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dy.imsa.R;
import com.dy.imsa.adapter.GuideStudyCourseListAdapter;

import org.cny.awf.base.BaseAty;

/**
 * 导读学习－学生信息页面
 * 
 */
public class MslChatGuideStudyInfoAty extends BaseAty implements
		View.OnClickListener {
	private ImageView mBack;
	private ListView mCourseListView;
	private TextView mCourseName;
	private GuideStudyCourseListAdapter mCourseListAdapter;
	private View mShadow;  //半透阴影矩形的布局
	/**
	 * Set true when a different item than the current one is tapped, and set false when the
	 * current item is tapped again or when an animation ends.
	 */
	private boolean isSelectCourseList = false; //是否选中课程列表
	/**
	 * Starts at 0, so tapping position 0 before any other pick counts as re-tapping the current
	 * item.
	 */
	private int mCourseListNowIndex;
	private View mCourseListNowView;   //当前选中的课程
	private ProgressDialog mProgressDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initViews, because findViewById searches this content
		// view.
		setContentView(R.layout.msl_chat_student_info_by_guide_study_teacher);

		// Order matters: initData and initEvents both use the views that initViews looks up, so
		// calling them first would hit null fields.
		initViews();
		initData();
		initEvents();
	}

	private void initViews() {
		mCourseListView = (ListView) findViewById(R.id.guide_study_course_listview);

		mCourseName = (TextView) findViewById(R.id.guide_study_course_name);

		mShadow = (View) findViewById(R.id.guide_study_shadow_layout);


		mBack = (ImageView) findViewById(R.id.guide_study_course_back);
	}

	private void initEvents() {
		mCourseName.setOnClickListener(this);
		mShadow.setOnClickListener(this);
		mBack.setOnClickListener(this);

		mCourseListView.setOnItemClickListener(mListViewItemClick);
	}

	private void initData() {
		// The adapter is built from the base context and bound at once, so the list has its
		// adapter before any item click can arrive.
		mCourseListAdapter = new GuideStudyCourseListAdapter(getBaseContext());
		mCourseListView.setAdapter(mCourseListAdapter);
	}


	/*课程列表显示*/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guide_study_course_name:
			onClickCourseList();

			break;

		case R.id.guide_study_shadow_layout:
			// The shadow is only made visible while the list is open, so a tap on it reuses the
			// header toggle to collapse the list.
			mCourseName.performClick();

			break;

		case R.id.guide_study_course_back:
			finishAty();

			break;

		default:
			break;
		}
	}


	/*结束Activity*/
	private void finishAty() {
		finish();
	}

	/*展开课程列表*/
	private void onClickCourseList() {
		// Visibility alone decides the direction: VISIBLE hides the list, and GONE or INVISIBLE
		// shows it.
		if (mCourseListView.getVisibility() == View.VISIBLE) {
			// The arrow points down to show that the list is now collapsed.
			mCourseName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down_white_btn, 0);
			mCourseListView.setAnimation(getHideCourseListAnimation());
			mCourseListView.setVisibility(View.GONE);
			mShadow.setVisibility(View.GONE);

		} else {
			mCourseName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up_white_btn, 0);
			// The animation starts before the view becomes visible, and it begins one list height
			// above the final spot.
			mCourseListView.startAnimation(getShowCourseListAnimation());
			mCourseListView.setVisibility(View.VISIBLE);
			mShadow.setVisibility(View.VISIBLE);

		}
	}

	//item点击事件
	private AdapterView.OnItemClickListener mListViewItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Example: with index 2, tapping 2 leaves the index at 2 and sets the flag false,
			// while tapping 4 stores 4 and sets it true.
			if (mCourseListNowIndex == position) {
				isSelectCourseList = false;

			} else {
				mCourseListNowIndex = position;
				isSelectCourseList = true;

				if (mCourseListNowView != null) {
				}

			}

			// The list is open whenever an item can be tapped, so toggling the header here always
			// collapses it after a pick.
			mCourseName.performClick();
		}
	};



	/* 主界面下拉课程列表--动画时长 */
	private final long DEFAULT_ALBUM_ANIMATION_DURATION = 200; // 200ms

	
	/*展开课程列表的动画*/
	private Animation getShowCourseListAnimation() {
		// Y moves from -1 to 0 of the list's own height, so the list slides down into place while
		// X stays fixed.
		TranslateAnimation mShowAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, -1,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		mShowAnimation.setDuration(DEFAULT_ALBUM_ANIMATION_DURATION);
		mShowAnimation.setAnimationListener(mClickCourseListAnimationListener);

		return mShowAnimation;
	}
	
	/*收缩课程列表的动画*/
	private Animation getHideCourseListAnimation() {
		// Y moves from 0 to -1 of its own height, so the list slides up out of view.
		TranslateAnimation mHideAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, -1);
		mHideAnimation.setDuration(DEFAULT_ALBUM_ANIMATION_DURATION);
		mHideAnimation.setAnimationListener(mClickCourseListAnimationListener);
		return mHideAnimation;
	}

	//为动画设置监听器，判断是否选中课程列表，来决定布局按钮属性
	private Animation.AnimationListener mClickCourseListAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			// The header stops taking user taps while the slide runs.
			mCourseName.setClickable(false);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// isShown is true only if the list and all its ancestors are visible, so the shadow is
			// brought back only after a show.
			if (mCourseListView.isShown()) {
				mShadow.setVisibility(View.VISIBLE);
			}
			mCourseName.setClickable(true);

			// 判断是否是选中课程列表选项
			if (isSelectCourseList) {
				// Clearing the flag here means each open/close cycle starts with no pending
				// selection.
				isSelectCourseList = false;
			}

		}

	};


	/**
	 * Every message falls to the default branch and is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			default:
				break;
			}
		}
	};

	/**
	 * 创建ProgressDialog
	 * @param msg 显示的文字
	 */
	private void createProgressDialog(String msg){
		// Arguments are an empty title, an indeterminate spinner, cancelable true and no cancel
		// listener.
		mProgressDialog = ProgressDialog.show(getBaseContext(), "", msg, true, true, null);
	}

	/**
	 * 隐藏ProgressDialog,如果还存在的话
	 */
	private void hideProgressDialog(){
		// The null check covers calls made before any dialog exists, and the isShowing check skips
		// dismissing one that is already closed.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void getDetailInfoLayout() {
		// Gets the container the detail rows belong in.
		LinearLayout mDetailInfoLayout = (LinearLayout)findViewById(R.id.msl_chat_student_info_by_help_study_teacher_detail_info_layout);

		// Inflating with a null parent leaves the row unattached to any container.
		View detailInfoItem = LayoutInflater.from(this).inflate(R.layout.msl_chat_student_info_by_help_study_teacher_detail_info_item,null);
		TextView itemTitle = (TextView)detailInfoItem.findViewById(R.id.help_study_student_detail_info_item_title);
		TextView itemContent = (TextView)detailInfoItem.findViewById(R.id.help_study_student_detail_info_item_content);
	}

	/**
	 * Reads the two liveness progress views and their value labels from the screen, then inflates
	 * one liveness row and finds its image, author, date and content views.
	 */
	private void getLivenessLayout() {
		View myselfPro = findViewById(R.id.guide_study_student_myself_liveness_progress);
		View courseProgress = findViewById(R.id.guide_study_student_course_liveness_progress);
		TextView myselfValue = (TextView)findViewById(R.id.guide_study_student_myself_liveness_value);
		TextView courseValue = (TextView)findViewById(R.id.guide_study_student_course_liveness_value);

		LinearLayout livenessLayout = (LinearLayout) findViewById(R.id.msl_chat_student_info_by_guide_study_teacher_study_liveness_layout);
		View livenessItem = LayoutInflater.from(this).inflate(R.layout.msl_chat_student_info_by_guide_study_teacher_liveness_item,null);
		org.cny.awf.view.ImageView itemIv = (org.cny.awf.view.ImageView)livenessItem.findViewById(R.id.guide_study_student_liveness_item_iv);
		TextView itemAuthor = (TextView)livenessItem.findViewById(R.id.guide_study_student_liveness_item_author);
		TextView itemDate = (TextView)livenessItem.findViewById(R.id.guide_study_student_liveness_item_date);
		TextView itemContent = (TextView)livenessItem.findViewById(R.id.guide_study_student_liveness_item_content);
	}

	/**
	 * Inflates one course comment row and finds its content, level, date and course-name fields.
	 */
	private void getCourseCommentLayout() {
		LinearLayout mCourseCommentLayout = (LinearLayout) findViewById(R.id.msl_chat_student_info_by_guide_study_teacher_study_course_comment_layout);
		View courseCommentItem = LayoutInflater.from(this).inflate(R.layout.msl_chat_student_info_by_guide_study_teacher_course_comment_item,null);
		TextView itemContent = (TextView)courseCommentItem.findViewById(R.id.guide_study_student_course_comment_item_content);
		TextView itemLevel = (TextView)courseCommentItem.findViewById(R.id.guide_study_student_course_comment_item_level);
		TextView itemDate = (TextView)courseCommentItem.findViewById(R.id.guide_study_student_course_comment_item_date);
		TextView itemCourseName = (TextView)courseCommentItem.findViewById(R.id.guide_study_student_course_comment_item_course_name);
	}


	/**
	 * Inflates one impression row, whose only looked-up child is its content text.
	 */
	private void getImpressionLayout() {
		LinearLayout impressionLayout = (LinearLayout) findViewById(R.id.msl_chat_student_info_by_guide_study_teacher_study_impression_layout);
		View impressionItem = LayoutInflater.from(this).inflate(R.layout.msl_chat_student_info_by_guide_study_teacher_impression_item,null);
		TextView itemContent = (TextView)impressionItem.findViewById(R.id.msl_chat_student_info_by_guide_study_teacher_study_impression_item_content);
	}


	/**
	 * Each participation row holds two course slots, each with its own layout, image and name.
	 */
	private void getParticipationCourseLayout() {
		LinearLayout mParticipationCourse = (LinearLayout) findViewById(R.id.msl_chat_student_info_by_help_study_teacher_participation_course_layout);
		View participationCourse = LayoutInflater.from(this).inflate(R.layout.msl_chat_student_info_by_help_study_teacher_participation_course_item,null);
		LinearLayout itemLayout1 = (LinearLayout)participationCourse.findViewById(R.id.help_study_student_participation_course_layout_1);
		org.cny.awf.view.ImageView itemIv1 = (org.cny.awf.view.ImageView)participationCourse.findViewById(R.id.help_study_student_participation_course_iv_1);
		TextView itemName1 = (TextView)participationCourse.findViewById(R.id.help_study_student_participation_course_name_1);
		LinearLayout itemLayout2 = (LinearLayout)participationCourse.findViewById(R.id.help_study_student_participation_course_layout_2);
		org.cny.awf.view.ImageView itemIv2 = (org.cny.awf.view.ImageView)participationCourse.findViewById(R.id.help_study_student_participation_course_iv_2);
		TextView itemName2 = (TextView)participationCourse.findViewById(R.id.help_study_student_participation_course_name_2);
	}



}
