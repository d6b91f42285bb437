// Stand-in for the BabelStar video SDK's VideoView (the renderer of one device channel): a plain
// view showing its channel label; it plays nothing and contacts nothing.
package com.babelstar.gviewer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class VideoView extends TextView {
	private String channelName;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
	}

	public void setViewInfo(String devIdno, String devName, int channel, String channelName) {
		this.channelName = channelName;
		setText(channelName);
	}

	public void StartAV() {
		setText(channelName);
	}

	public void StopAV() {
	}

	/** Called from a background thread: only asks for a redraw. */
	public void updateView() {
		postInvalidate();
	}
}
