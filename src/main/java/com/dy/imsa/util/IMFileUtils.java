/*
 * Helpers for showing chat file attachments, all static and without state. They open a file in an
 * external viewer and open GalleryActivity over a list of image paths. They also find a URL's
 * cached local file, derive a MIME type from a file name's suffix and pick an icon drawable for a
 * MIME type. The type from getMimeType is the kind of string that getFileDrawable and openFile
 * take.
 */
package com.dy.imsa.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dy.imsa.R;
import com.dy.imsa.msl.GalleryActivity;

import java.io.File;
import java.util.ArrayList;

import org.cny.awf.net.http.H;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * IM 文件工具类
 * 
 *
 */
public class IMFileUtils {
	private final static Logger L = LoggerFactory.getLogger(IMFileUtils.class);

	/**
	 * 打开文件
	 * 
	 * @param ctx
	 * @param data
	 *            文件所在路径
	 * @param type
	 *            文件类型
	 */
	public static void openFile(final Context ctx, Uri data, final String type) {
		Intent intent = new Intent();
		// NEW_TASK lets a non-Activity Context start the viewer; if no app handles the data and
		// type, startActivity throws ActivityNotFoundException.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(data, type);
		ctx.startActivity(intent);
	}

	/*
	 * 跳转到图库预览
	 */
	public static void openPhotoGallery(Context context, ArrayList<String> paths, int currentIndex) {
		// An empty list starts nothing and a null list throws; currentIndex is passed on as is, as
		// the image to show first.
		if (paths.size() > 0) {
			Intent openCameraIntent = new Intent(context, GalleryActivity.class);
			openCameraIntent.putStringArrayListExtra("mImgPaths", paths);
			openCameraIntent.putExtra("mImgIndex", currentIndex);
			context.startActivity(openCameraIntent);
		}
	}

	/**
	 * 获取文件缓存路径
	 * 
	 * @return
	 */
	public static String getFileCachePath(String url) {
		// Returns a path only when url is non-empty, the HTTP cache has a file path for it, and
		// that file still exists on disk; otherwise it returns null.
		String filePath = H.findCache(url);
		if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(filePath)) {
			File temp = new File(filePath);
			if (!temp.exists()) {
				L.debug("jdoe : getFileCachePath, file is not exists!, url : {}, path : {}", url, filePath);
				filePath = null;
			}
		} else {
			filePath = null;
		}
		return filePath;
	}

	/**
	 * 根据文件url获取文件类型
	 * 
	 * @param url
	 * @return
	 */
	public static String getMimeType(String url) {
		String extension, type = null;
		// Example: "files/report.pdf" gives suffix "pdf" and then "application/pdf"; no dot or an
		// unknown suffix gives null.
		extension = getFileSuffix(url);
		if (extension != null)
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return type;
	}

	/*
	 * 获取文件后缀名
	 */
	public static String getFileSuffix(String fileName) {
		// Uses the last dot, so "a.tar.gz" gives "gz" and a name ending in a dot gives ""; a null
		// name throws NullPointerException.
		int typeIndex = fileName.lastIndexOf(".");
		return typeIndex == -1 ? null : fileName.substring(typeIndex + 1);
	}

	/**
	 * 获取文件图片显示对象
	 * 
	 * @param resources
	 * @param fileType
	 * @return
	 */
	public static Drawable getFileDrawable(Resources resources, String fileType) {
		Drawable imageDrawable = null;
		// The substring tests for text, audio and video run first, so "text/plain" or "video/mp4"
		// match there before any exact application type below; null, empty or unlisted types get
		// the unfound icon.
		if (!TextUtils.isEmpty(fileType)) {
			if (fileType.contains("text")) {
				imageDrawable = resources.getDrawable(R.drawable.msl_chat_item_file_txt);
			} else if (fileType.contains("audio")) {
				imageDrawable = resources.getDrawable(R.drawable.msl_chat_item_file_music);
			} else if (fileType.contains("video")) {
				imageDrawable = resources.getDrawable(R.drawable.msl_chat_item_file_video);
			} else if (fileType.equals("application/pdf")) {
				imageDrawable = resources.getDrawable(R.drawable.msl_chat_item_file_pdf);
			} else if (fileType.equals("application/msword")
					|| fileType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
				imageDrawable = resources.getDrawable(R.drawable.msl_chat_item_file_word);
			} else if (fileType.equals("application/vnd.ms-excel") || fileType.equals("application/x-excel")
					|| fileType.equals("application/x-xls")
					|| fileType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
				imageDrawable = resources.getDrawable(R.drawable.msl_chat_item_file_excel);
			} else if (fileType.equals("application/vnd.ms-powerpoint")
					|| fileType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")
					|| fileType.equals("application/vnd.openxmlformats-officedocument.presentationml.slideshow")) {
				imageDrawable = resources.getDrawable(R.drawable.msl_chat_item_file_ppt);
			} else if (fileType.equals("application/octet-stream") || fileType.equals("application/x-compressed")
					|| fileType.equals("application/x-zip-compressed") || fileType.equals("application/x-compress")
					|| fileType.equals("application/x-tar")) {
				imageDrawable = resources.getDrawable(R.drawable.msl_chat_item_file_compression);
			} else {
				imageDrawable = resources.getDrawable(R.drawable.msl_chat_item_file_unfound);
			}
		} else {
			imageDrawable = resources.getDrawable(R.drawable.msl_chat_item_file_unfound);
		}
		return imageDrawable;
	}
}
