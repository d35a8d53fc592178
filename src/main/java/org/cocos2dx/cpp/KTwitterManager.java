/*
 * Shares an image with text through an ACTION_SEND intent, aimed at a Twitter activity when one is
 * found and otherwise through a chooser, then reports 1 or 0 to native code. sharePhoto moves the
 * work to the UI thread; sharePhotoUiThread copies the image to a fixed file under external
 * storage, builds and starts the intent, and always ends by queueing nativeTwitterShareCallback on
 * the GL thread. isInstalled is a separate check on installed package names.
 */
package org.cocos2dx.cpp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class KTwitterManager {
	
	/**
	 * Filled on the first isInstalled call and kept afterwards, so apps installed later are not
	 * seen.
	 */
	private static List<ApplicationInfo> appList_ = null;
	/**
	 * True when any installed package name contains "twitter", ignoring case.
	 */
	public static boolean isInstalled(){
		if(appList_ == null){
			PackageManager pm = AppActivity.instance_.getPackageManager();
			appList_ = pm.getInstalledApplications(0);
		}
		
		boolean installFlag = false;
		for (ApplicationInfo ai : appList_) {
			if(ai.packageName.toLowerCase().contains("twitter")){
				installFlag = true;
				break;
			}
		}
		
		return installFlag;
	}
	
	public static void copyFile(File src, File dst) throws IOException {
	    // An existing destination file is overwritten, not appended to. Both files are closed
	    // even when the copy fails.
	    try (InputStream in = new FileInputStream(src);
	         OutputStream out = new FileOutputStream(dst, false)) {

	        // Transfer bytes from in to out
	        byte[] buf = new byte[1024];
	        int len;
	        // read returns -1 at end of file, which ends the loop; only the len bytes actually
	        // read are written.
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	    }
	}
	
	public static void sharePhoto(final String fileFullPath, final String text,
			final long callbackAddress){
		AppActivity.instance_.runOnUiThread(new Runnable() {
	        
	        @Override
	        public void run() {
	        	sharePhotoUiThread(fileFullPath, text, callbackAddress);
			}
		});
	}
	
	// UIThreadで呼び出すこと。
	public static void sharePhotoUiThread(final String fileFullPath, final String text,
										final long callbackAddress){
		// Stays 0 unless the code reaches the point of starting the share activity.
		int success = 0;

	    try{
            boolean fileCopyOK = true;

            // 外部SDカードのパスを取得して、その後ろにゲーム名をつけた領域を作成する。
            String path = Environment.getExternalStorageDirectory() + "/EggshellCatGame";
            File dir = new File(path);
            // 外部SDカードに自分専用の領域がなければ、作成する
            try{
                // mkdir returns false when the folder already exists, so the exists check lets an
                // existing folder pass; failure means it neither existed nor could be created.
                if(!dir.mkdir() && !dir.exists()) {
                    Log.d("zzz", "Error, while Copying image to SD Card!");
                    fileCopyOK = false;
                } else {
                    // キャッシュ領域の一時ファイル(フルパスで渡される)の内容を
                    // 外部SDカードにコピーして、そこをシェアのパスとする。
                    copyFile(new File(fileFullPath), new File(path + "/share_twitter.jpg"));
                }
            } catch(Exception e){
                e.printStackTrace();
                fileCopyOK = false;
            }

            if(fileCopyOK){

                Intent share = new Intent(Intent.ACTION_SEND);
                String filename = path + "/share_twitter.jpg";
                final File imageFile = new File(filename);
                share.putExtra(Intent.EXTRA_TEXT, text);
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
                share.setType("image/jpeg");

                // Twitterのアクティビティがあればそれを直接使い、なければ選択画面を出す。
                boolean resolved = false;
                PackageManager packageManager = AppActivity.instance_.getPackageManager();
                List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(share,
                        PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resInfo : resInfoList) {
                    // Matches "twitter" in the activity class name, ignoring case, and takes the
                    // first match; without one the chooser is titled with the "SHARE_WITH" string
                    // value.
                    if (resInfo.activityInfo.name.toLowerCase().contains("twitter")){
                        share.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
                        resolved = true;
                        break;
                    }
                }
                // Set before startActivity so that any exception it throws resets it to 0.
                success = 1;
                AppActivity.instance_.startActivity(resolved ? share :
                        Intent.createChooser(share, KGlobalValueManager.getStringValue("SHARE_WITH")));
            }

        } catch(ActivityNotFoundException e){
            success = 0;
            e.printStackTrace();
            Log.d("zzz", "Error, ActivityNotFoundException");
        } catch(Exception e){
            success = 0;
            e.printStackTrace();
            Log.d("zzz", "Error, unknown error!");
        }
		// Reached on every path, so native code receives 0 on copy failure or any exception and 1
		// only when the activity was started.
		runNativeCallback(callbackAddress, success);
	}

    // 成功のときに、下のsuccessに1を代入して呼び出す。
    public static void runNativeCallback(final long   callbackAddress,
                                final int success){
        AppActivity.glSurface_.queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeTwitterShareCallback(callbackAddress, success);
            }
        });
    }
    
    static private native void nativeTwitterShareCallback(final long callbackAddress,
            final int success);


}
