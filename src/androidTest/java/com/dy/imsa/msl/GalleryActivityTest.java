/*
 * Instrumentation test for GalleryActivity: testGallery copies two bundled assets into external
 * storage, opens the gallery with their paths, and checks that the pager starts on page 0 and then
 * moves to page 1; writeToFile is the stream copy used for those assets.
 */
package com.dy.imsa.msl;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.test.ActivityInstrumentationTestCase2;

import com.dy.imsa.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GalleryActivityTest extends ActivityInstrumentationTestCase2<GalleryActivity> {

	Context ctx;
	Instrumentation instrumentation;

	public GalleryActivityTest(Class<GalleryActivity> activityClass) {
		super(activityClass);
	}

	public GalleryActivityTest() {
		super(GalleryActivity.class);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		instrumentation = getInstrumentation();
		// This is the test package's context, so the assets opened below come from the test APK.
		ctx = getInstrumentation().getContext();
		super.setUp();
	}

	public void testGallery() throws Throwable {
		InputStream is = ctx.getAssets().open("ic_test.jpg");
		String imageDir = Environment.getExternalStorageDirectory().getPath() + "/testPic/ic_1.jpg";
		File file = new File(imageDir);
		// The copy happens only when the file is missing, so a file left by an earlier run is
		// reused as it is.
		if (!file.exists()) {
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			writeToFile(file, is);
		}

		InputStream is2 = ctx.getAssets().open("ic_test2.png");
		String imageDir2 = Environment.getExternalStorageDirectory().getPath() + "/testPic/ic_2.png";
		File file2 = new File(imageDir2);
		if (!file2.exists()) {
			if (!file2.getParentFile().exists()) {
				file2.getParentFile().mkdirs();
			}
			writeToFile(file2, is2);
		}

		Intent it = new Intent(ctx, GalleryActivity.class);
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(imageDir);
		paths.add(imageDir2);
		it.putStringArrayListExtra(GalleryActivity.IMG_PATHS, paths);

		// The intent must be set before getActivity, which launches the activity with it on the
		// first call; with no IMG_INDEX the pager opens on page 0.
		this.setActivityIntent(it);
		final GalleryActivity ga = getActivity();
		Thread.sleep(3000);

		final ViewPager mPager = (ViewPager) ga.findViewById(R.id.msl_chat_gallery_view_pager);
		assertNotNull(mPager);

		assertEquals(0, mPager.getCurrentItem());
		// ViewPager changes must run on the UI thread, and runTestOnUiThread waits for the
		// runnable to finish before the next assertion runs.
		this.runTestOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPager.setCurrentItem(1, true);
			}
		});
		assertEquals(1, mPager.getCurrentItem());
	}

	/**
	 * Copies in 10240-byte chunks, writing only the len bytes each read returned, closes both
	 * streams in finally, and rethrows any failure as an unchecked RuntimeException carrying its
	 * message.
	 */
	public static void writeToFile(File file, InputStream is) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			byte[] buff = new byte[10240];
			int len = -1;
			while ((len = is.read(buff)) != -1) {
				fos.write(buff, 0, len);
			}
			fos.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex.getMessage());
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
	}
}
