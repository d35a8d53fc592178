/*
 * Launching must produce an AppActivity that registers itself as instance_, puts the GL surface
 * first in the content view, and is handed to KStoreHelper as me_.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;

// The start. The README's start command runs this test alone.
public class StartTest extends AppTestBase {

	@Test
	public void startsTheGame() {
		assertTrue(activity instanceof AppActivity);
		assertSame(activity, AppActivity.instance_);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(AppActivity.glSurface_, content.getChildAt(0));
		assertSame(activity, KStoreHelper.me_);
	}
}
