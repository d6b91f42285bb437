/*
 * Lists the .log files from the app's files/_log_ directory, oldest first, and opens a tapped one
 * in CheckLogDetailActivity. onCreate binds the list view to an adapter over an empty list and
 * starts initData. initData scans the directory on a pool thread, replaces fileList with the
 * sorted result and posts a message to handler. On the main thread, handler either refreshes the
 * adapter with the new list or shows a read-failure toast.
 */
package com.dy.prta.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dy.prta.R;
import com.dy.prta.adapter.CheckLogAdapter;
import com.dy.prta.util.ThreadPoolUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查看日志文件列表
 *
 */
public class CheckLogActivity extends Activity {
	private static final Logger L = LoggerFactory.getLogger(CheckLogActivity.class);
	private CheckLogAdapter mCheckLogAdapter;
	/**
	 * Starts as the empty list given to the adapter. The scan replaces it with a fixed-size list
	 * backed by the file array, which handler then passes to the adapter.
	 */
	private List<File> fileList;
	private ListView listview;
	private TextView back;
	//消息处理界面
    protected static final int MSG_LOAD_FAIL = 0;// 消息：加载失败
    protected static final int MSG_LOAD_SUCCESS = 1;// 消息：加载成功
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_log);
		
		back = (TextView) findViewById(R.id.ic_check_log_back);
		listview = (ListView) findViewById(R.id.check_log_listview);
		fileList = new ArrayList<File>();
		/* 适配器 */
		mCheckLogAdapter = new CheckLogAdapter(getApplicationContext(), fileList);
        listview.setAdapter(mCheckLogAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(fileList != null) {
					try {
						// The tapped File is taken from the adapter and sent as the serializable
						// "file" extra, which CheckLogDetailActivity reads back under the same
						// key.
						File file = (File) parent.getItemAtPosition(position);
						if(file == null){
							Toast.makeText(getApplicationContext(), "找不到文件！", Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(CheckLogActivity.this, CheckLogDetailActivity.class);
							intent.putExtra("file", file);
							startActivity(intent);
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
		});
        back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        initData();
	}

	/**
	 * fetch WorkLog listview data
	 */
	private void initData() {
		ThreadPoolUtils.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				// The directory is the parent of the external cache dir plus files/_log_/. For
				// example, a cache dir of .../Android/data/pkg/cache gives
				// .../Android/data/pkg/files/_log_/.
				String path = getApplicationContext().getExternalCacheDir().getParentFile() + "/" + "files/_log_/";
				try {
					File file = new File(path);
					if(file.isDirectory()) {
						// Only names ending in .log are kept. listFiles can return null, for
						// example on an I/O error, and that case is checked below together with an
						// empty result.
						File[] files = file.listFiles(new FilenameFilter(){
			                @Override
			                public boolean accept(File dir, String filename)
			                {
			                    return filename.endsWith(".log");
			                }
			            });
						if (files != null && files.length > 0) {
							fileList = Arrays.asList(files);
							// Sorted by last-modified time, ascending: with times 100 and 200 the
							// file at 100 comes first, because compare returns 1 only when lhs is
							// newer.
							Collections.sort(fileList, new Comparator<File>(){
								@Override
								public int compare(File lhs, File rhs) {
									Date d1 = new Date(lhs.lastModified());
									Date d2 = new Date(rhs.lastModified());
									if(d1.after(d2)) return 1;
									else return -1;
								}
							});
							msg.what = MSG_LOAD_SUCCESS;
						} else {
							// With no .log files, or no directory, a failure toast is shown and
							// the adapter keeps its previous content.
							msg.what = MSG_LOAD_FAIL;
						}
					} else {
						msg.what = MSG_LOAD_FAIL;
					}
					
					handler.sendMessage(msg);
				} catch (Exception e) {
					msg.what = MSG_LOAD_FAIL;
					handler.sendMessage(msg);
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
				Toast.makeText(CheckLogActivity.this.getApplicationContext(), "读取失败！", Toast.LENGTH_SHORT).show();
				break;
			case MSG_LOAD_SUCCESS:
				// The adapter receives the sorted list only here, on the main thread, after the
				// scan has finished.
				mCheckLogAdapter.refresh(fileList);
				Toast.makeText(CheckLogActivity.this.getApplicationContext(), "读取成功！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
}
