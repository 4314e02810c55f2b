package com.zallevel.statuser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@BeforeClass public static void up() throws Exception { StubServer.start(Paths.get("stubs/data")); }
	@AfterClass public static void down() { StubServer.stop(); }

	@Test
	public void launch() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<PostActivity> c = Robolectric.buildActivity(PostActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		PostActivity a = c.get();
		System.out.println("TITLE " + ((TextView) a.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title)).getText());
		ListView l = (ListView) a.findViewById(R.id.categories_listview);
		System.out.println("CATS " + l.getCount());
		System.out.println("POSTS " + (a.data == null ? null : a.data.length()));
	}
}
