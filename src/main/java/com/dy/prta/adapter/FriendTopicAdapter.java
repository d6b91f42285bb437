/*
 * Binds each FriendTopic into a row of a list: author, message with <img> tags removed and
 * rendered as HTML, time, a delete button shown only to the topic's author, an image grid, an
 * inline list of comments and an optional "load more" row. Clicks do not act on their own: each
 * handler first stores the chosen topic or comment and its index in fields, then calls
 * CircleFriendCallBack, which reads that selection back through the getters. The helper methods
 * all work on the viewHolder field that getView has just set, so they must run inside getView.
 * commentLayoutBefore is shared across rows, so opening one row's action panel hides the one
 * opened before.
 */
package com.dy.prta.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dy.prta.R;
import com.dy.prta.pojo.FriendComment;
import com.dy.prta.pojo.FriendTopic;
import com.dy.prta.view.fragment.CircleFriendFragment;
import com.dy.sso.util.Dysso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cny.awf.view.ImageView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FriendTopicAdapter extends BaseAdapter 
{
	private static final Logger L = LoggerFactory.getLogger(FriendTopicAdapter.class);
	private Context context;
	private List<FriendTopic> topics;
	/**
	 * Rebuilt on every getView call and handed to a new FriendTopicImagesAdapter.
	 */
	private List<Integer> images;
	/**
	 * Holder of the row currently being bound; the init* helpers read it instead of taking it as a
	 * parameter.
	 */
	private ViewHolder viewHolder;
	/**
	 * The same span instance is attached to the author range of every comment text built by
	 * initCommentItem.
	 */
	private NoLineClickSpan clickAuthorName = new NoLineClickSpan(new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			
		}
	});
	private NoLineClickSpan clickReceiverName = new NoLineClickSpan(new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
		}
	});
	/**
	 * Points at the text view of the comment row built most recently.
	 */
	private TextView contentTV;
	/**
	 * Action panel whose visibility the comment icon changed last, in any row; hideCommentLayout
	 * hides it.
	 */
	private LinearLayout commentLayoutBefore;
	private com.dy.prta.view.fragment.CircleFriendFragment.CircleFriendCallBack mCircleFriendCallBack;
	/**
	 * The selection fields are written by click handlers just before a callback method is called,
	 * and are read back by the callback through the getters.
	 */
	private FriendTopic mSelectTopicNow;
	private int mSelectTopicNowIndex;
	private FriendComment mSelectCommentNow;
	private int mSelectCommentNowIndex;
	private ListView mTopicListView;
	private int radius;
	/**
	 * Comments of the topic bound last by initCommentItem.
	 */
	private List<FriendComment> comments;
	
	public FriendTopicAdapter(Context context, List<FriendTopic> topics, ListView topicListView,
			CircleFriendFragment.CircleFriendCallBack mCircleFriendCallBack) 
	{
		super();
		this.context = context;
		// Kept by reference, so refresh(null) clears the caller's list as well.
		this.topics = topics;
		this.mTopicListView = topicListView;
		this.mCircleFriendCallBack = mCircleFriendCallBack;
		
		// The portrait's corner radius equals its width dimension in pixels.
		this.radius = context.getResources().getDimensionPixelSize(R.dimen.ic_friend_portrait_others_width);
	}
	@Override
	public int getCount() 
	{
		return topics.size();
	}
	@Override
	public Object getItem(int position) 
	{
		return topics.get(position);
	}
	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		// A recycled row already carries its holder in its tag, so the view lookups below run once
		// per inflated row.
		if(convertView != null)
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		else
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.friend_news_item, null);
			viewHolder = new ViewHolder();
			
			viewHolder.imagesGridView = (GridView) convertView.findViewById(R.id.friend_news_item_images_gridview);
			viewHolder.commentListView = (ListView) convertView.findViewById(R.id.friend_news_item_comment_listview);
			viewHolder.othersIV = (ImageView) convertView.findViewById(R.id.ic_friend_portrait_others);
			viewHolder.commentIV = (android.widget.ImageView) convertView.findViewById(R.id.friend_news_item_comment_iv);
			viewHolder.commentLayout = (LinearLayout) convertView.findViewById(R.id.friend_comment_layout);
			viewHolder.toPraiseLayout = (RelativeLayout) convertView.findViewById(R.id.friend_comment_to_praise);
			viewHolder.toCommentLayout = (RelativeLayout) convertView.findViewById(R.id.friend_comment_to_comment);
			viewHolder.authorNameTV = (TextView) convertView.findViewById(R.id.friend_news_item_author_tv);
			viewHolder.topicContentTV = (TextView) convertView.findViewById(R.id.friend_news_item_content_tv);
			viewHolder.topicIssueTimeTV = (TextView) convertView.findViewById(R.id.friend_news_item_date_tv);
			viewHolder.deleteTV = (TextView) convertView.findViewById(R.id.friend_news_item_delete_tv);
			viewHolder.headerView = LayoutInflater.from(context).inflate(R.layout.friend_news_comment_header_praise, null);
			viewHolder.commentListLayout = (LinearLayout) convertView.findViewById(R.id.friend_news_item_comment_layout);
			
			// Done only at inflation because the radius is the same for every row.
			viewHolder.othersIV.setRoundCorner(radius);
			convertView.setTag(viewHolder);
		}
		
		// Any exception while binding is printed and the row is still returned, partly bound,
		// possibly with values left from the topic it showed before.
		try 
		{
			final FriendTopic ft = topics.get(position);
			viewHolder.authorNameTV.setText(ft.getUname());
			// Signed out there is no user object; the row is bound as another user's.
			String username = Dysso.getUsrDataObj() == null ? null : Dysso.getUsrDataObj().getUsr();
			if(username != null && username.equals(ft.getUname()))
			{
				viewHolder.deleteTV.setVisibility(View.VISIBLE);
				// Set again on every bind so the listener captures the current position, not the
				// one the recycled view showed earlier.
				viewHolder.deleteTV.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// Stored first because deleteTopic reads the topic through
						// getmSelectTopicNow.
						mSelectTopicNow = topics.get(position);
						mSelectTopicNowIndex = position;
						mCircleFriendCallBack.deleteTopic();
					}
				});
			}
			else
			{
				viewHolder.deleteTV.setVisibility(View.GONE);
			}
			
			
			// Strip <img ...> tags from the message before rendering
			String str = ft.getMsg();
			// Each pass cuts from "<img" to the next ">" inclusive: for "a<img src=x>b", i = 1 and
			// j = 10, begin = "a", finish = substring(12) = "b", giving "ab". A "<img" with no
			// later ">" stops the loop and stays in the text; a null message throws here and is
			// caught below.
			while(str.contains("<img"))
			{
				int i = str.indexOf("<img");
				if(str.substring(i).contains(">"))
				{
					int j = str.substring(i).indexOf(">");
					String begin = str.substring(0, i);
					String finish = str.substring(i+j+1);
					str = begin+finish;
				}
				else
				{
					break;
				}
			}
			viewHolder.topicContentTV.setText(Html.fromHtml(str));
			viewHolder.topicContentTV.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					L.debug("msg : {}", ft.getMsg());
				}
			});
			viewHolder.topicIssueTimeTV.setText(ft.getTime());
			
			// Six entries, so FriendTopicImagesAdapter takes its non-four-image branch.
			images = new ArrayList<Integer>();
			images.add(0);
			images.add(0);
			images.add(0);
			images.add(0);
			images.add(0);
			images.add(0);
			viewHolder.friendTopicImagesAdapter = new FriendTopicImagesAdapter(context, images);
			viewHolder.imagesGridView.setAdapter(viewHolder.friendTopicImagesAdapter);
			
			//评论布局的大小和显示问题
			//1：排除以前的布局
			//2：添加本次布局
			initCommentLayout(position);
			// Must run before initCommentLoadMore: this clears and refills the comment list, and
			// the load-more row is then appended after the comments.
			initCommentItem(position);
			initCommentLoadMore(position);
			
			String url = "http://img.example/uploads/2013-08-11/065350464.jpg";
			viewHolder.othersIV.setUrl(url);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return convertView;
	}

	/**
	 * Wires the row's comment icon to show or hide its action panel and the comment button to ask
	 * the callback for the add-comment input.
	 */
	private void initCommentLayout(final int position) 
	{
		final LinearLayout commentLayout = viewHolder.commentLayout;
		viewHolder.commentIV.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// If the panel opened last belongs to another row, this one is shown and that one
				// hidden; otherwise (first click, or same row) this panel toggles. isShown is true
				// only when the panel and all its ancestors are visible.
				if(commentLayoutBefore != null && !commentLayout.equals(commentLayoutBefore))
				{
					commentLayout.setVisibility(View.VISIBLE);
					commentLayoutBefore.setVisibility(View.GONE);
					commentLayoutBefore = commentLayout;
				}
				else
				{
					if(commentLayout.isShown())
					{
						commentLayout.setVisibility(View.GONE);
					}
					else
					{
						commentLayout.setVisibility(View.VISIBLE);
					}
					commentLayoutBefore = commentLayout;
				}
			}
		});
		
		viewHolder.toCommentLayout.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				mSelectTopicNow = topics.get(position);
				mSelectTopicNowIndex = position;
				// Passes 1 here; a tap on another user's comment row passes 2.
				mCircleFriendCallBack.showAddCommentLayout(1);
				commentLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Rebuilds the row's inline comment list: one inflated view per comment, with the author, and
	 * the receiver when present, coloured and clickable, and a row click that either deletes the
	 * user's own comment or starts a reply.
	 */
	private void initCommentItem(final int position) 
	{
		comments = topics.get(position).getComments();
		// With no comments the list is hidden and returns early, leaving any old children in
		// place.
		if(comments != null && comments.size() != 0)
		{
			viewHolder.commentListLayout.setVisibility(View.VISIBLE);
			// A recycled row still holds the previous topic's comment views.
			viewHolder.commentListLayout.removeAllViews();
		}
		else
		{
			viewHolder.commentListLayout.setVisibility(View.GONE);
			return;
		}
		
		for(int i=0;i<comments.size();i++)
		{
			final View commentItem = LayoutInflater.from(context).inflate(R.layout.friend_news_comment_item , null);
			contentTV = (TextView) commentItem.findViewById(R.id.friend_comment_content_tv);
			String author = comments.get(i).getuName();
			String reply = "回复";
			String receiverUid = null;
			String receiverName = null;
			Map<String, String> attrs = comments.get(i).getAttrs();
			if(attrs != null)
			{
				receiverUid = attrs.get("receiverUid");
				receiverName = attrs.get("receiverName");
			}
			String colon = ":";
			String content = comments.get(i).getMsg();
			
			// A comment missing its author or its message gets no row at all, since addView is
			// inside this check.
			if(author != null && content != null)
			{
				L.debug("author : {}, content : {}", author, content);
				SpannableStringBuilder builder;
				String str;
				int start_author_str;
				int end_auhtor_str;
				int start_receiver_str;
				int end_receiver_str;
				
				if(receiverName != null && !"".equals(receiverName))
				{
					// For author "Ann", receiver "Bob" and message "hi": str = "Ann回复Bob:hi",
					// author span 0–3, receiver span 5–8 (reply is two characters), and the
					// forwarding span covers 8 to the end, colon included.
					str = author + reply + receiverName + colon + content;
					start_author_str = 0;
					end_auhtor_str = author.length();
					start_receiver_str = author.length()+reply.length();
					end_receiver_str = author.length() + reply.length() + receiverName.length();
					
					builder = new SpannableStringBuilder(str);
					int color = context.getResources().getColor(R.color.font_blue);
					builder.setSpan(new ForegroundColorSpan(color), start_author_str, end_auhtor_str, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder.setSpan(clickAuthorName, start_author_str, end_auhtor_str, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder.setSpan(new ForegroundColorSpan(color), start_receiver_str, end_receiver_str, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder.setSpan(clickReceiverName, start_receiver_str, end_receiver_str, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// Taps on the message part of the text are forwarded to the row, so they run
					// the same handler as a tap on the row itself.
					builder.setSpan(new NoLineClickSpan(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							commentItem.performClick();
						}
					}), end_receiver_str, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					contentTV.setText(builder);
				}
				else
				{
					str = author + colon + content;
					start_author_str = 0;
					end_auhtor_str = author.length();
					builder = new SpannableStringBuilder(str);
					int color = context.getResources().getColor(R.color.font_blue);
					builder.setSpan(new ForegroundColorSpan(color), start_author_str, end_auhtor_str, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder.setSpan(clickAuthorName, start_author_str, end_auhtor_str, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// Without a receiver the forwarding span starts right after the author, e.g. 3
					// to the end for "Ann:hi".
					builder.setSpan(new NoLineClickSpan(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							commentItem.performClick();
						}
					}), end_auhtor_str, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					contentTV.setText(builder);
				}
				// Without LinkMovementMethod the ClickableSpans in the text would not receive
				// taps.
				contentTV.setMovementMethod(LinkMovementMethod.getInstance());

				final int index = i;
				final FriendComment fc = comments.get(index);
				commentItem.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						mSelectCommentNow = fc;
						mSelectCommentNowIndex = index;
						mSelectTopicNow = topics.get(position);
						mSelectTopicNowIndex = position;
						String username = Dysso.getUsrDataObj() == null ? null : Dysso.getUsrDataObj().getUsr();
						// The signed-in user's own comment is deleted on tap; anyone else's opens
						// a reply. The selection is stored first for the callback to read.
						if(username != null && username.equals(fc.getuName()))
						{
							mCircleFriendCallBack.deleteComment();
						}
						else
						{
							mCircleFriendCallBack.showAddCommentLayout(2);
						}
					}
				});
				viewHolder.commentListLayout.addView(commentItem);
			}
		}
	}
	
	public void initCommentLoadMore(int position) 
	{
		final int i = position;
		final FriendTopic fc = topics.get(i);
		// A "load more" row is shown while fewer comments are loaded than getFloorsCount() minus
		// one. This uses whatever holder getView last bound, so getView calls it right after
		// binding the row.
		if(fc.getComments().size() < fc.getFloorsCount()-1)
		{
			final View loadMoreItem = LayoutInflater.from(context).inflate(R.layout.friend_news_comment_item_load_more , null);
			final TextView loadMoreTV = (TextView) loadMoreItem.findViewById(R.id.friend_news_item_load_more_tv);
			final ProgressBar loadMorePB = (ProgressBar) loadMoreItem.findViewById(R.id.friend_news_item_load_more_progressbar);
			viewHolder.commentListLayout.addView(loadMoreItem);
			loadMoreTV.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// The loading flag is kept on the topic, so when the row is bound again the
					// check below shows the progress bar rather than the button.
					loadMoreItem.setTag(fc.getTid());
					fc.setLoadingComment(true);
					loadMoreTV.setVisibility(View.GONE);
					loadMorePB.setVisibility(View.VISIBLE);
					mCircleFriendCallBack.requestLoadMoreComments(topics.get(i));
				}
			});
			if(fc.isLoadingComment())
			{
				loadMoreTV.setVisibility(View.GONE);
				loadMorePB.setVisibility(View.VISIBLE);
			}
			else
			{
				loadMoreTV.setVisibility(View.VISIBLE);
				loadMorePB.setVisibility(View.GONE);
			}
		}
		else
		{
			// When nothing more is to load, a child count above the comment count removes only the
			// last child, once.
			if(viewHolder.commentListLayout.getChildCount() > fc.getComments().size())
			{
				viewHolder.commentListLayout.removeViewAt(viewHolder.commentListLayout.getChildCount()-1);
			}
		}
		
	}

	/**
	 * Lets the owner close whichever action panel was opened last; does nothing before any icon
	 * click.
	 */
	public void hideCommentLayout()
	{
		if(commentLayoutBefore != null)
		{
			commentLayoutBefore.setVisibility(View.GONE);
		}
	}
	
	/**
	 * ClickableSpan that forwards clicks to a listener. Its updateDrawState does not call super,
	 * so the text gets neither underline nor link colour, and the ForegroundColorSpan laid over
	 * the same range sets the colour.
	 */
	private class NoLineClickSpan extends ClickableSpan 
	{
		
		private View.OnClickListener listener;
		public NoLineClickSpan(View.OnClickListener listener) {
			this.listener = listener;
		}
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
			listener.onClick(widget);
		}
	}
	
	/**
	 * A null argument empties the current list in place; otherwise the adapter switches to the new
	 * list. Either way the list is redrawn.
	 */
	public void refresh(List<FriendTopic> topics)
	{
		if(topics == null)
		{
			this.topics.clear();
		}
		else
		{
			this.topics = topics;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Views of one inflated row, looked up once and kept in the row's tag.
	 */
	static class ViewHolder
	{
		GridView imagesGridView;
		ListView commentListView;
		FriendTopicImagesAdapter friendTopicImagesAdapter;
		org.cny.awf.view.ImageView othersIV;
		android.widget.ImageView commentIV;
		LinearLayout commentLayout;
		RelativeLayout toPraiseLayout;
		RelativeLayout toCommentLayout;
		TextView authorNameTV;
		TextView topicContentTV;
		TextView topicIssueTimeTV;
		TextView deleteTV;
		View headerView;
		LinearLayout commentListLayout;
	}

	/**
	 * Read by the callback after a click handler has stored the selection.
	 */
	public FriendTopic getmSelectTopicNow() 
	{
		return mSelectTopicNow;
	}

	public int getmSelectTopicNowIndex() 
	{
		return mSelectTopicNowIndex;
	}

	public FriendComment getmSelectCommentNow() 
	{
		return mSelectCommentNow;
	}

	/**
	 * Lets the owner change or reset the comment selection after acting on it.
	 */
	public void setmSelectCommentNow(FriendComment mSelectCommentNow) 
	{
		this.mSelectCommentNow = mSelectCommentNow;
	}

	public int getmSelectCommentNowIndex() 
	{
		return mSelectCommentNowIndex;
	}

	public void setmSelectCommentNowIndex(int mSelectCommentNowIndex) 
	{
		this.mSelectCommentNowIndex = mSelectCommentNowIndex;
	}
}
