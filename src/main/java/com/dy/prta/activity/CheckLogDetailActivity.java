/*
 * Shows the full text of one log file passed in the "file" extra. initData reads the whole file as
 * UTF-8 into logContent on a pool thread and then posts a message. On the main thread, handler
 * puts the text into the detail view or shows a read-failure toast.
 */
package com.dy.prta.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dy.prta.R;
import com.dy.prta.util.ThreadPoolUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckLogDetailActivity extends Activity {
	private static final Logger L = LoggerFactory.getLogger(CheckLogDetailActivity.class);
	private TextView back;
	private TextView detail;
	private File file;
	/**
	 * Written by the pool thread before the success message is sent, and read by handler only
	 * after it receives that message.
	 */
	private String logContent = "";
	//消息处理界面
    protected static final int MSG_LOAD_FAIL = 0;// 消息：加载失败
    protected static final int MSG_LOAD_SUCCESS = 1;// 消息：加载成功
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		file = (File) getIntent().getSerializableExtra("file");
		if(file == null) finish();
		setContentView(R.layout.check_log_detail);
		back = (TextView) findViewById(R.id.ic_check_log_detail_back);
		detail = (TextView) findViewById(R.id.check_log_detail_text);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		initData();
	}

	public void initData() {
		ThreadPoolUtils.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					if(file.exists()) {
						L.debug("found file");
						L.debug("file : {}",file.toString());
						FileInputStream fis;
						fis = new FileInputStream(file);
						ByteArrayOutputStream bos  = new ByteArrayOutputStream();
						// Bytes are collected in 1024-byte chunks and decoded only once all are
						// read. This keeps a multi-byte UTF-8 character that is split across two
						// chunks intact, but the whole file is held in memory.
						byte[] buffer = new byte[1024];
						int len = -1;
						while((len = fis.read(buffer)) != -1){
							bos.write(buffer, 0, len);
						}
						logContent = new String(bos.toByteArray(),"utf-8"); 
						fis.close();
						msg.what = MSG_LOAD_SUCCESS;
					} else {
						// If the file has disappeared since the list was loaded, only the failure
						// toast is shown.
						msg.what = MSG_LOAD_FAIL;
						L.debug("Don't found file");
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	
		
	}
	
	/**
	 * 加载数据控制器Handler
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 加载失败
			case MSG_LOAD_FAIL:
				Toast.makeText(getApplicationContext(), "读取失败！", Toast.LENGTH_SHORT).show();
				break;
			case MSG_LOAD_SUCCESS:
				// The whole file's text replaces the view's contents in a single call.
				detail.setText(logContent);
				Toast.makeText(getApplicationContext(), "读取成功！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
}
