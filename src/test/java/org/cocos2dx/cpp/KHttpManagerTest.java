/*
 * Runs KHttpManager's JSON and file requests against a local MockWebServer and reads the callbacks
 * that AppTestBase records. Each request call returns a task id at once. The result arrives later
 * with that id, the caller's callback address, a success flag of 1 or 0, the status code, and the
 * body or the file details.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class KHttpManagerTest extends AppTestBase {

	MockWebServer server = new MockWebServer();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port. server.url builds request URLs on it.
		server.start(InetAddress.getByName("127.0.0.1"), 0);
	}

	@After
	public void stopServer() throws Exception {
		server.shutdown();
	}

	@Test
	public void getsAndPostsJson() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"got\":1}"));
		String getId = KHttpManager.jsonGet(server.url("/get").toString(), 11L);
		assertEquals(Arrays.asList("json", 11L, getId, 1, 200, "{\"got\":1}"), nextCall());

		server.enqueue(new MockResponse().setResponseCode(201).setBody("{\"posted\":1}"));
		String postId = KHttpManager.jsonPost(server.url("/post").toString(), "{\"score\":3}", 12L);
		assertEquals(Arrays.asList("json", 12L, postId, 1, 201, "{\"posted\":1}"), nextCall());
		// The GET is taken off the recorded queue first, so the next request taken is the POST.
		server.takeRequest();
		RecordedRequest post = server.takeRequest();
		assertEquals("POST", post.getMethod());
		assertEquals("{\"score\":3}", post.getBody().readUtf8());
		assertEquals("application/json; charset=utf-8", post.getHeader("Content-Type"));
	}

	@Test
	public void clientErrorIsNoSuccess() throws Exception {
		// A 404 still delivers its status and body, but with success 0.
		server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
		String id = KHttpManager.jsonGet(server.url("/none").toString(), 13L);
		assertEquals(Arrays.asList("json", 13L, id, 0, 404, "missing"), nextCall());
	}

	@Test
	public void cancelledTaskEndsWithoutSuccess() throws Exception {
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
		String id = KHttpManager.jsonGet(server.url("/slow").toString(), 14L);
		// Taking the request first makes sure the task is in flight before it is cancelled. The
		// server never answers, so the task ends after cancelTask with status 0 and an empty body.
		server.takeRequest();
		KHttpManager.cancelTask(id);
		assertEquals(Arrays.asList("json", 14L, id, 0, 0, ""), nextCall());
	}

	@Test
	public void downloadsAFile() throws Exception {
		server.enqueue(new MockResponse().setBody("file body"));
		File file = new File(activity.getCacheDir(), "download.bin");
		String url = server.url("/file").toString();

		// Two addresses are passed here, and the callback carries the second one, 16.
		String id = KHttpManager.downloadFile(url, file.getPath(), 15L, 16L);

		assertEquals(Arrays.asList("file", 16L, id, 1, 200, url, file.getPath()), nextCall());
		assertEquals("file body", new String(Files.readAllBytes(file.toPath())));
	}
}
