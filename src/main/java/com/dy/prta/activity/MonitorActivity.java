/*
 * Plays four video channels of one device and redraws them from a background thread. Each
 * VideoView is set up after NetClient is initialized and given the directory server, then started.
 * UpdateViewThread then calls updateView on all four in a loop. onDestroy stops the loop, stops
 * the four streams and uninitializes NetClient, in that order.
 */
package com.dy.prta.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import com.babelstar.gviewer.NetClient;
import com.babelstar.gviewer.VideoView;
import com.dy.prta.R;
import com.dy.prta.view.TopBar;

public class MonitorActivity extends Activity {
	
	private VideoView mVideoImage,mVideoImage1,mVideoImage2,mVideoImage3;
	private TopBar topBar;	

	private UpdateViewThread mUpdateViewThread = null;
	private UpdateViewThread mUpdateViewThread1 = null;
	/* Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.monitor_view);
		mVideoImage = ((VideoView) findViewById(R.id.imageView1));//initialized 
		// Initialize and SetDirSvr are called again with the same arguments before each view; the
		// views differ only in channel index 0 to 3 and label.
		NetClient.Initialize();
		NetClient.SetDirSvr("203.0.113.8","203.0.113.8",6605,0);
		mVideoImage.setViewInfo("30324", "30324",0, "CH1");
        mVideoImage.StartAV();
        
        mVideoImage1 = ((VideoView) findViewById(R.id.imageView2));
		NetClient.Initialize();
		NetClient.SetDirSvr("203.0.113.8","203.0.113.8",6605,0);
		mVideoImage1.setViewInfo("30324", "30324",1, "CH2");
        mVideoImage1.StartAV();
        
        mVideoImage2 = ((VideoView) findViewById(R.id.imageView3));
		NetClient.Initialize();
		NetClient.SetDirSvr("203.0.113.8","203.0.113.8",6605,0);
		mVideoImage2.setViewInfo("30324", "30324",2, "CH3");
        mVideoImage2.StartAV();
        
        mVideoImage3 = ((VideoView) findViewById(R.id.imageView4));
        NetClient.Initialize();
		NetClient.SetDirSvr("203.0.113.8","203.0.113.8",6605,0);
		mVideoImage3.setViewInfo("30324", "30324",3, "CH4");
        mVideoImage3.StartAV();
		// Started only after all four views are assigned, since run calls updateView on each of
		// them.
		mUpdateViewThread = new UpdateViewThread();
		mUpdateViewThread.start();
		
		//顶部框
		topBar = (TopBar) findViewById(R.id.topBar);
		topBar.setTopBarClickListener(new TopBar.topBarClickListener() {
			
			@Override
			public void rightBtnClick() {
				
			}
			
			@Override
			public void leftBtnClick() {
				MonitorActivity.this.finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// The exit flag is set before the streams are stopped and NetClient is uninitialized.
		mUpdateViewThread.setExit(true);
		mUpdateViewThread = null;
		mVideoImage.StopAV();
		mVideoImage1.StopAV();
		mVideoImage2.StopAV();
		mVideoImage3.StopAV();
		NetClient.UnInitialize();
		super.onDestroy();
	}

	private class UpdateViewThread extends Thread {
		//利用isExit变量来判断线程是否被外部退出
		private boolean isExit = false;
		private boolean isPause = false;
		public void setExit(boolean isExit) {
			this.isExit = isExit;
		}

		public void setPause(boolean isPause) {
			this.isPause = isPause;
		}
		
		public void run() {
			while (!isExit) {
				try {
					// About 20 ms between redraw passes while running; while paused, the loop only
					// checks the flags every 100 ms.
					if (isPause == false) {
						mVideoImage.updateView();
						mVideoImage1.updateView();
						mVideoImage2.updateView();
						mVideoImage3.updateView();
						Thread.sleep(20);
					} else {
						Thread.sleep(100);
					}
				} catch (InterruptedException e) {
					// An interrupt does not end the loop; only isExit does.
					e.printStackTrace();
				}
			}
			isExit = true;
		}
	};

}
