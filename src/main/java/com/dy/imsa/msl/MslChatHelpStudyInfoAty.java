/*
 * Runs a student-info screen for a help-study teacher. onCreate sets the layout and then
 * configures a single SwipeLayout so that its child tagged "right" can be revealed by dragging
 * from the right edge. Each other method finds a section container by id, inflates one item row
 * for that section with no parent, and reads the row's child views into locals: detail info,
 * search records, browse records, guessed interests and participated courses.
 */
package com.dy.imsa.msl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dy.imsa.R;
import com.dy.imsa.view.SwipeLayout;

import org.cny.awf.base.BaseAty;
import org.cny.awf.view.ImageView;

public class MslChatHelpStudyInfoAty extends BaseAty {

	private ImageView mPortrait;
	private TextView mUsername;
	private TextView mUserAge;
	private TextView mUserArea;
	/**
	 * The swipe container for the guessed-interest item, assigned in initViews.
	 */
	private SwipeLayout mSwipeLayout;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set first, since initViews looks up the SwipeLayout within it.
		setContentView(R.layout.msl_chat_student_info_by_help_study_teacher);

		initViews();
	}

	private void initViews() {
		/*感兴趣列表滑动和删除操作项*/
		mSwipeLayout = (SwipeLayout)findViewById(R.id.guess_interest_item_swipelayout);
		// The view is found by tag inside mSwipeLayout itself, so the tag "right" must be set on
		// one of its own descendants.
		mSwipeLayout.addDrag(SwipeLayout.DragEdge.Right,mSwipeLayout.findViewWithTag("right"));
	}

	private void getDetailInfoLayout() {
		// Uses the same detail-info container and row ids as the guide-study screen.
		LinearLayout mDetailInfoLayout = (LinearLayout)findViewById(R.id.msl_chat_student_info_by_help_study_teacher_detail_info_layout);

		View detailInfoItem = LayoutInflater.from(this).inflate(R.layout.msl_chat_student_info_by_help_study_teacher_detail_info_item,null);
		TextView itemTitle = (TextView)detailInfoItem.findViewById(R.id.help_study_student_detail_info_item_title);
		TextView itemContent = (TextView)detailInfoItem.findViewById(R.id.help_study_student_detail_info_item_content);
	}

	private void getSearchRecordLayout() {
		LinearLayout mSearchRecordLayout = (LinearLayout) findViewById(R.id.msl_chat_student_info_by_help_study_teacher_search_record_layout);

		//获取搜索记录数据
		View searchRecordItem = LayoutInflater.from(this).inflate(R.layout.msl_chat_student_info_by_help_study_teacher_search_record_item,null);
		TextView itemTime = (TextView)searchRecordItem.findViewById(R.id.help_study_student_search_record_item_time);
		TextView itemKeywords = (TextView)searchRecordItem.findViewById(R.id.help_study_student_search_record_item_keywords);
	}

	private void getBrowseRecord() {
		LinearLayout mBrowseRecordLayout = (LinearLayout) findViewById(R.id.msl_chat_student_info_by_help_study_teacher_browse_record_layout);

		// Each browse row exposes title, category, price and time fields.
		View browseRecordItem = LayoutInflater.from(this).inflate(R.layout.msl_chat_student_info_by_help_study_teacher_browse_record_item,null);
		TextView itemTitle = (TextView)browseRecordItem.findViewById(R.id.help_study_student_browse_record_item_title);
		TextView itemClassify = (TextView)browseRecordItem.findViewById(R.id.help_study_student_browse_record_item_classify);
		TextView itemPrice = (TextView)browseRecordItem.findViewById(R.id.help_study_student_browse_record_item_price);
		TextView itemTime = (TextView)browseRecordItem.findViewById(R.id.help_study_student_browse_record_item_time);
	}


	private void getGuessInterestLayout() {
		LinearLayout mGuessInterestLayout = (LinearLayout) findViewById(R.id.msl_chat_student_info_by_help_study_teacher_guess_interest_layout);

		//添加感兴趣
		View guessInterestItem = LayoutInflater.from(this).inflate(R.layout.msl_chat_student_info_by_help_study_teacher_guess_interest_item,null);
		ImageView itemInfoCourseIv = (ImageView)guessInterestItem.findViewById(R.id.help_study_teacher_guess_interest_item_info_course_iv);
		TextView itemInfoCourseName = (TextView)guessInterestItem.findViewById(R.id.help_study_teacher_guess_interest_item_info_course_name);
		TextView itemInfoCoursePrice = (TextView)guessInterestItem.findViewById(R.id.help_study_teacher_guess_interest_item_info_course_price);
		TextView itemInfoTeacherName = (TextView)guessInterestItem.findViewById(R.id.help_study_teacher_guess_interest_item_info_teacher_name);
		TextView itemInfoStudyAmount = (TextView)guessInterestItem.findViewById(R.id.help_study_teacher_guess_interest_item_info_study_amount);
	}


	private void getParticipationCourseLayout() {
		LinearLayout mParticipationCourse = (LinearLayout) findViewById(R.id.msl_chat_student_info_by_help_study_teacher_participation_course_layout);
		View participationCourse = LayoutInflater.from(this).inflate(R.layout.msl_chat_student_info_by_help_study_teacher_participation_course_item,null);
		LinearLayout itemLayout1 = (LinearLayout)participationCourse.findViewById(R.id.help_study_student_participation_course_layout_1);
		// ImageView here is the imported org.cny.awf.view.ImageView, not the Android widget, so
		// the casts depend on the layout using that class.
		ImageView itemIv1 = (ImageView)participationCourse.findViewById(R.id.help_study_student_participation_course_iv_1);
		TextView itemName1 = (TextView)participationCourse.findViewById(R.id.help_study_student_participation_course_name_1);
		LinearLayout itemLayout2 = (LinearLayout)participationCourse.findViewById(R.id.help_study_student_participation_course_layout_2);
		ImageView itemIv2 = (ImageView)participationCourse.findViewById(R.id.help_study_student_participation_course_iv_2);
		TextView itemName2 = (TextView)participationCourse.findViewById(R.id.help_study_student_participation_course_name_2);
	}
}
