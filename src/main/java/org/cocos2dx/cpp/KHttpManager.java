/*
 * Runs HTTP requests for native game code on one shared OkHttp client and reports each result back
 * through native callbacks. Each request method tags its call with a fresh 8-character task id,
 * enqueues the call asynchronously and returns the id at once, so the caller can match later
 * callbacks or pass the id to cancelTask. Responses arrive on OkHttp's worker threads and go to
 * runNativeHTTPJSONOnCompleteCallback or runNativeHTTPFileDownloadOnCompleteCallback. These queue
 * the native call onto AppActivity.glSurface_'s GL thread together with the opaque callback
 * address the caller supplied. Each callback reports success as 1 or 0, plus the HTTP status,
 * which is 0 when no response was received.
 */
package org.cocos2dx.cpp;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class KHttpManager {
	public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
	public static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
	/**
	 * Shared by all requests, so setTimeout and cancelTask act on calls made through every method
	 * here.
	 */
	private static final OkHttpClient client = new OkHttpClient();

	
	static public void setTimeout(int timeOut) {
	    	// Only the connect timeout is changed, in seconds; read and write timeouts keep their
	    	// values.
	    	client.setConnectTimeout(timeOut, TimeUnit.SECONDS);
	}
	
	static public String jsonPost(String fullUrl, String postBody, final long callback_address) {
		final String taskId = getRandomString(8);
		
	    Request request = new Request.Builder()
	        .url(fullUrl)
	        .post(RequestBody.create(MEDIA_TYPE_JSON, postBody))
	        .tag(taskId)
	        .build();
	    
	    client.newCall(request).enqueue(new Callback() {
			
			@Override
			public void onResponse(Response response) {
				// success is 1 only when the body was read and the status is 2xx. A non-2xx
				// response still passes its status and body, and a failed read passes the status
				// with an empty body.
				boolean actionOK = true;
				String responseBody = "";
				try {
					responseBody = response.body().string();
				} catch (IOException e) { actionOK = false; }
				if ( actionOK ) {
					System.out.println(responseBody);
					if ( response.isSuccessful() ) {
						runNativeHTTPJSONOnCompleteCallback(callback_address, taskId, 1, response.code(), responseBody);
					} else {
						runNativeHTTPJSONOnCompleteCallback(callback_address, taskId, 0, response.code(), responseBody);
					}
				} else {
					runNativeHTTPJSONOnCompleteCallback(callback_address, taskId, 0, response.code(), responseBody);			
				}		
			}
			
			@Override
			public void onFailure(Request request, IOException e) {
				// No response arrived, so statusCode is 0 and the body is empty.
				runNativeHTTPJSONOnCompleteCallback(callback_address, taskId, 0, 0, "");			
			}
		});
				
		return taskId;
	}
	
	static public String jsonGet(String fullUrl, final long callback_address) {
		final String taskId = getRandomString(8);

		Request request = new Request.Builder()
	        .url(fullUrl)
	        .get()
	        .tag(taskId)
	        .build();
	    
	    client.newCall(request).enqueue(new Callback() {				
			@Override
			public void onResponse(Response response) {
				boolean actionOK = true;
				String responseBody = "";
				try {
					responseBody = response.body().string();
				} catch (IOException e) { actionOK = false; }
				if ( actionOK ) {
					if ( response.isSuccessful() ) {
				    	// Unlike jsonPost, only successful bodies are printed.
				    	System.out.println(responseBody);
						runNativeHTTPJSONOnCompleteCallback(callback_address, taskId, 1, response.code(), responseBody);
				    } else {
						runNativeHTTPJSONOnCompleteCallback(callback_address, taskId, 0, response.code(), responseBody);
					}
				} else {
					runNativeHTTPJSONOnCompleteCallback(callback_address, taskId, 0, response.code(), responseBody);			
				}
			}
			
			@Override
			public void onFailure(Request request, IOException e) {
				runNativeHTTPJSONOnCompleteCallback(callback_address, taskId, 0, 0, "");			
			}
		});	
		
		return taskId;
	}
	

	
	static public String downloadFile(final String remoteUrl, final String localFilePath, final long update_callback_address, final long complete_callback_address) {
		final String taskId = getRandomString(8);
		
	    Request request = new Request.Builder()
	        .url(remoteUrl)
	        .get()
	        .tag(taskId)
	        .build();
	    
	    client.newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Response response) {
				if ( response.isSuccessful() ) {
					boolean actionOK = true;
					// The body and the file are closed even when the read or the write fails.
					try (ResponseBody body = response.body();
					     BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(localFilePath, false))) {
				        // The whole body is read into memory before it is written, and any
				        // existing file at localFilePath is overwritten, not appended to.
				        bos.write(body.bytes());
				        bos.flush();
			    	} catch (IOException e) { actionOK = false; } 
					if ( actionOK ) {
						runNativeHTTPFileDownloadOnCompleteCallback(complete_callback_address, taskId, 1, response.code(), remoteUrl, localFilePath);
					} else {
						runNativeHTTPFileDownloadOnCompleteCallback(complete_callback_address, taskId, 0, response.code(), remoteUrl, localFilePath);
					}
		    	} else {
		    		// The unread body is closed, so its connection can be used again.
		    		try { response.body().close(); } catch (IOException e) { }
		    		runNativeHTTPFileDownloadOnCompleteCallback(complete_callback_address, taskId, 0, response.code(), remoteUrl, localFilePath);
				}	
			}
			
			@Override
			public void onFailure(Request request, IOException e) {
				// On this path localFilePath is reported as an empty string, while the other
				// failure paths pass the requested path.
				runNativeHTTPFileDownloadOnCompleteCallback(complete_callback_address, taskId, 0, 0, remoteUrl, "");	
			}
		});
				
		return taskId;
	}
	
	static void cancelTask(String taskId) {
		// Cancels queued or running calls whose tag equals taskId.
		client.cancel(taskId);
	}
	
	static private native void nativeHTTPJSONOnCompleteCallback(final long callback_address, String taskId, int success, int statusCode, String response);
	static private native void nativeHTTPFileDownloadOnCompleteCallback(final long callback_address, String taskId, int success, int statusCode, String remoteUrl, String localFilePath);
			
	public static void runNativeHTTPJSONOnCompleteCallback(final long callback_address, final String taskId, final int success, final int statusCode, final String response) {
		// queueEvent runs the native callback on the GL thread instead of OkHttp's worker thread;
		// glSurface_ must already be set when a response arrives.
		AppActivity.glSurface_.queueEvent(new Runnable() {
			@Override
			public void run() {
				nativeHTTPJSONOnCompleteCallback(callback_address, taskId, success, statusCode, response);
			}
		});
	}
	public static void runNativeHTTPFileDownloadOnCompleteCallback(final long callback_address, final String taskId, final int success, final int statusCode, final String remoteUrl, final String localFilePath) {
		AppActivity.glSurface_.queueEvent(new Runnable() {
			@Override
			public void run() {
				nativeHTTPFileDownloadOnCompleteCallback(callback_address, taskId, success, statusCode, remoteUrl, localFilePath);
			}
		});
	}

	/**
	 * Picks each character uniformly from the 36 uppercase letters and digits, so an 8-character
	 * id has 36^8 ≈ 2.8 × 10^12 possible values; ids are not checked against tasks still running.
	 */
	private static String getRandomString(int length) {
		   Random rng = new Random();
		   String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		   char[] text = new char[length];
		   for (int i = 0; i < length; i++)
		   {
		      text[i] = characters.charAt(rng.nextInt(characters.length()));
		   }
		   return new String(text);
		}
}
