/*
 * Smoke checks on the launched app: the launcher activity comes up with its title, its sliding
 * menu and the categories served by the stub, and every listed layout inflates, along with the
 * search and bookmark menu items and the share dialog.
 */
package com.zallevel.statuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AppTest extends AppHost {

	@Test
	public void launcherScreenComesUp() {
		launch();
		assertTrue(app() instanceof Statuser);
		assertNotNull(activity.findViewById(R.id.content_layout));
		assertEquals("Все статусы", text(activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title)));
		assertTrue(activity.findViewById(R.id.slidingmenulayout) instanceof SlidingMenu);
		// Five is the number of categories the stub server serves, so this count rests on that
		// data.
		assertEquals(5, ((ListView) activity.findViewById(R.id.categories_listview)).getCount());
	}

	@Test
	public void everyScreenInflates() {
		launch();
		LayoutInflater inflater = activity.getLayoutInflater();
		int[] layouts = {R.layout.loading, R.layout.error, R.layout.post_endless, R.layout.favorite_blank, R.layout.search_blank,
				R.layout.profile, R.layout.manual, R.layout.manual_group_view, R.layout.manual_child_view, R.layout.exchange_dialog,
				R.layout.widget, R.layout.category_row};
		for (int layout : layouts) {
			assertNotNull(inflater.inflate(layout, null));
		}
		assertNotNull(activity.searchView);
		assertNotNull(activity.favoriteMenuItem);
		// The dialog is shown with no post set; only its copy row's visibility is checked.
		new ShareDialog(activity).show();
		View copy = ShadowDialog.getLatestDialog().findViewById(R.id.share_copy_layout);
		assertEquals(View.VISIBLE, copy.getVisibility());
	}
}
