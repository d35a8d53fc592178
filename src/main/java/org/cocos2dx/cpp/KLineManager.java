package org.cocos2dx.cpp;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class KLineManager {
	
	public final static String PACKAGE_NAME = "jp.naver.line.android";
	private static List<ApplicationInfo> appList_ = null;
	
	static public boolean isInstalled()
	{
		// The installed-app list is fetched once and cached, so an install or removal after the
		// first call is not seen.
		if ( appList_ == null ) appList_ = AppActivity.instance_.getPackageManager().getInstalledApplications(0);
		boolean lineInstallFlag = false;
		for (ApplicationInfo ai : appList_) {
    		if ( ai.packageName.equals(PACKAGE_NAME) ) {
    			lineInstallFlag = true;
    			break;
    		}
    	}
		return lineInstallFlag;
	}
	
	static public void sharePhoto(final String fileFullPath) {
		AppActivity.instance_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sharePhotoUiThread(fileFullPath);
			}
		});
	}
	
	public static void copyFile(File src, File dst) throws IOException {
	    // Both files are closed even when the copy fails.
	    try (InputStream in = new FileInputStream(src);
	         OutputStream out = new FileOutputStream(dst, false)) {
	
	        // Transfer bytes from in to out
	        byte[] buf = new byte[1024];
	        int len;
	        // read returns -1 at the end of the stream, which ends the loop.
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	    }
	}
	
	public static void sharePhotoUiThread(String fileFullPath) {
		String rootPath = Environment.getExternalStorageDirectory() + "/EggshellCatGame";
		File rootDir = new File(rootPath);
		try {
	        // mkdir returns false when the folder already exists, so exists() keeps that case on
	        // the copy path.
	        if (rootDir.mkdir() || rootDir.exists()) { // if folder not exists create one. 
	        	// file 복사
	        	copyFile(new File(fileFullPath), new File(rootPath + "/share_line.jpg"));
	        } else {
	            Log.d("zzz","Error, while Copying image to SD Card!");
	            return;
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	        // Without the copy LINE would be given a missing or stale image.
	        return;
	    }
		
		try {
			
		    // Any failure to parse the URI or start the activity, such as LINE not being
		    // installed, is ignored.
		    Intent intent = Intent.parseUri("line://msg/image/" + rootPath +"/share_line.jpg", Intent.URI_INTENT_SCHEME);
		    AppActivity.instance_.startActivity(intent);
		   
		} catch (Exception e) {
		}
	}
}
