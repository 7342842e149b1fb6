/*
 * Tests the screens that catalog buttons start: the about page, the user guide and the reading
 * statistics. A helper clicks a catalog button, checks the class of the started activity and
 * builds that screen from its intent. The guide is checked page by page through the fragment each
 * page of the view pager holds. The statistics check marks sentences read through GlobalBook
 * first, then reads the shown texts.
 */
package tw.com.renberio.mebookgeneric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
	/** The screen a catalog button starts. */
	private static <T extends Activity> T open(CatalogActivity catalog, Class<T> screen, int button) {
		// The started intent is only recorded by Robolectric, so the screen is built from it by
		// hand.
		catalog.findViewById(button).performClick();
		Intent intent = shadowOf(catalog).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		Screens.idle();
		return activity;
	}

	@Test
	public void aboutShowsAboutHtmlAndUpCloses() throws IOException {
		AboutActivity about = open(Screens.catalog().get(), AboutActivity.class, R.id.btn_about);
		WebView web = about.findViewById(R.id.about_webview);
		// The shadow web view records the loaded address, and the check below shows the asset
		// exists and is not empty.
		assertEquals("file:///android_asset/about.html", shadowOf(web).getLastLoadedUrl());
		try (InputStream page = about.getAssets().open("about.html")) {
			assertTrue(page.read() >= 0);
		}
		// The action bar's up item, reported as android.R.id.home, closes the screen.
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}

	@Test
	public void userGuideShowsSixHelpPagesEachWithItsImage() {
		assertHelpImages(open(Screens.catalog().get(), UserGuideActivity.class, R.id.btn_help));
		// A guide that the system recreates, after a rotation say, shows the same pages.
		assertHelpImages(Robolectric.buildActivity(UserGuideActivity.class).setup().recreate().get());
	}

	private static void assertHelpImages(UserGuideActivity guide) {
		ViewPager pager = guide.findViewById(R.id.viewpager);
		assertEquals(6, pager.getAdapter().getCount());
		int[] images = {R.drawable.help_pi_01, R.drawable.help_pi_02, R.drawable.help_pi_03,
			R.drawable.help_pi_04, R.drawable.help_pi_05, R.drawable.help_pi_06};
		for (int page = 0; page < 6; page++) {
			// No smooth scroll, so the page and its fragment are ready once the looper idles.
			pager.setCurrentItem(page, false);
			Screens.idle();
			// A fragment pager adapter tags each page's fragment with the pager id and position,
			// so this finds page number page.
			ImageView image = guide.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page)
				.getView().findViewById(R.id.image_help_page);
			// The drawable's resource id shows which image the page loaded.
			assertEquals(images[page], shadowOf(image.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void statisticsShowsTheShareReadAndWordCountsPerLevel() {
		CatalogActivity catalog = Screens.catalog().get();
		GlobalBook book = GlobalBook.getSharedInstance();
		for (int i = 0; i < book.getSentenceCount(); i++)
			book.setReadFlag(i, (byte)(i < 3 ? 1 : 0));
		StatisticsActivity statistics = open(catalog, StatisticsActivity.class, R.id.btn_statistics);
		assertEquals("33.3%", text(statistics, R.id.textview_progress_percentage));
		// Word counts per level are truncated to whole percent of the 33 total: 29 gives 87%, 19
		// gives 57%, 1 gives 3%, 2 gives 6%.
		assertEquals("33", text(statistics, R.id.textview_total_number));
		assertEquals("29 words (87%)", text(statistics, R.id.textview_statistic_gept1));
		assertEquals("1 words (3%)", text(statistics, R.id.textview_statistic_gept3));
		assertEquals("29 words (87%)", text(statistics, R.id.textview_statistic_ceec1));
		assertEquals("2 words (6%)", text(statistics, R.id.textview_statistic_toeic1));
		assertEquals("19 words (57%)", text(statistics, R.id.textview_statistic_wf1));
		assertEquals("1 words (3%)", text(statistics, R.id.textview_statistic_wf6));
		for (int i = 0; i < book.getSentenceCount(); i++)
			book.setReadFlag(i, (byte)1);
		// With every sentence read, the share shows as "100%", with no decimal place.
		assertEquals("100%", text(open(catalog, StatisticsActivity.class, R.id.btn_statistics), R.id.textview_progress_percentage));
	}

	private static String text(Activity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}
}
