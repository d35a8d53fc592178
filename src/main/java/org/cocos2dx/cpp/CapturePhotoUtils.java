package org.cocos2dx.cpp;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;

/**
 * Saves pictures into the media store's images, where the gallery shows them.
 */
public class CapturePhotoUtils {
	/**
	 * Stores source as a JPEG image with that title and description. Returns its URL, or null
	 * when it fails.
	 */
	public static final String insertImage(ContentResolver cr, Bitmap source, String title, String description) {
		return MediaStore.Images.Media.insertImage(cr, source, title, description);
	}
}
