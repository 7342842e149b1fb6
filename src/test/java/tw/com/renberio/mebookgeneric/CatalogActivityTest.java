/*
 * Tests the catalog screen, which copies the bundled book asset to external storage and lists its
 * chapters as rows. Rows act in three ways: folders open or close, leaf rows start the reader at
 * the row's sentence, and locked rows are grey and ask for a purchase. Other cases cover a book
 * file that fails to open, resuming the reader where it paused, and the purchase button, which
 * prefers a store app to the store web page. The helpers read the list by building each row view
 * from the adapter, and they register fake activities so the package manager can resolve view
 * intents.
 */
package tw.com.renberio.mebookgeneric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.com.ralvotra.utility.FileUtility;

@RunWith(RobolectricTestRunner.class)
public class CatalogActivityTest {
	/**
	 * Name of the bundled book, used both as the asset name and as the name of the copy in
	 * external storage.
	 */
	private static final String BOOK = "4719180205025-01-03.syd";
	/**
	 * Store path shared by the web address and the market address, so the two purchase intents
	 * differ only in their scheme prefix.
	 */
	private static final String STORE = "details?id=tw.com.renberio.generic4719180205025";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The copy the catalog reads. Tests overwrite it to force copying again or a failed open.
	 */
	private final File copy = new File(FileUtility.getExternalStoragePath(app), BOOK);

	@Test
	public void startCopiesTheBookAgainWhenSizesDifferAndListsTheChapters() throws IOException {
		long size = asset().length;
		// Starting a catalog once makes the copy exist at full size before it is overwritten
		// below.
		Screens.catalog().destroy();
		assertEquals(size, copy.length());
		// Ten zero bytes make the copy's size differ from the asset's size, which makes the next
		// catalog copy the asset again.
		write(new byte[10]);
		CatalogActivity catalog = Screens.catalog().get();
		assertEquals(size, copy.length());
		// Unit 1 starts open and shows its three sections, indented by four spaces. The other
		// units are closed.
		assertEquals("Unit 1 At the Market|    1-1 Greetings|    1-2 Fruit|    1-3 Practice|"
			+ "Unit 2 A Rainy Day|Unit 3 Story Time|Unit 4 Coming Soon|", rows(catalog));
	}

	@Test
	public void aBookThatFailsToOpenShowsTheMessageAndOkClosesTheScreen() throws IOException {
		write(new byte[asset().length]);	// same size, so it is not copied again
		// Sets this flag in the catalog's preferences before the screen starts. With the
		// zero-filled copy of the same size left in place, opening the book fails.
		app.getSharedPreferences("CatalogActivity", Context.MODE_PRIVATE).edit().putBoolean("BuildInMoved", true).commit();
		ActivityController<CatalogActivity> catalog = Robolectric.buildActivity(CatalogActivity.class).setup();
		Screens.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.msg_fail_to_open_content), message(dialog));
		// The neutral button is the dialog's OK. Clicking it has to close the catalog.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Screens.idle();
		assertTrue(catalog.get().isFinishing());
	}

	@Test
	public void foldersOpenAndCloseLeavesStartTheReaderLockedRowsAskForPurchase() {
		CatalogActivity catalog = Screens.catalog().get();
		// Row 3 is the folder 1-3. Opening it adds 1-3-1 Dialogue right under it, before Unit 2.
		tap(catalog, 3);
		assertTrue(rows(catalog).contains("    1-3 Practice|        1-3-1 Dialogue|Unit 2"));
		tap(catalog, 3);
		// Closing 1-3 and then Unit 1 shrinks the list to the four units, so row 1 becomes Unit 2.
		// Opening it lists 2-1 and 2-2 at rows 2 and 3.
		tap(catalog, 0);
		tap(catalog, 1);
		assertEquals("Unit 1 At the Market|Unit 2 A Rainy Day|    2-1 Weather|    2-2 Umbrella Shop|"
			+ "Unit 3 Story Time|Unit 4 Coming Soon|", rows(catalog));
		// Row 2 is now the leaf 2-1 Weather. It starts the reader at sentence 5.
		tap(catalog, 2);
		Intent reader = shadowOf(catalog).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(5, reader.getIntExtra(MainActivity.SENTENCE_INDEX, 0));
		// Row 3 (2-2 Umbrella Shop) and row 5 (Unit 4) are locked. Each is drawn grey, opens the
		// purchase dialog and starts no activity.
		for (int locked : new int[] {3, 5}) {
			assertEquals(Color.parseColor("#afafaf"), title(catalog, locked).getCurrentTextColor());
			tap(catalog, locked);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals(app.getString(R.string.msg_plase_purchase_complete_version), message(dialog));
			dialog.dismiss();
			assertNull(shadowOf(catalog).getNextStartedActivity());
		}
		assertEquals(Color.BLACK, title(catalog, 2).getCurrentTextColor());
		// A new catalog screen starts with Unit 1 closed and Unit 2 open, so the open and closed
		// state outlives the screen.
		assertTrue(rows(Screens.catalog().get()).startsWith("Unit 1 At the Market|Unit 2 A Rainy Day|    2-1 Weather|"));
	}

	@Test
	public void previousSentenceResumesTheReaderWhereItPaused() {
		ActivityController<MainActivity> reader = Screens.reader(3);
		// Pausing the reader at sentence 3 is what the catalog's resume button returns to.
		reader.pause();
		GlobalBook.getSharedInstance().gotoSentence(0);	// the book has moved on since
		CatalogActivity catalog = Screens.catalog().get();
		catalog.findViewById(R.id.btn_previous_sentence).performClick();
		Intent intent = shadowOf(catalog).getNextStartedActivity();
		// The button sends -1 instead of a sentence index. The reader then goes back to where it
		// paused, 3, not to the book's current 0.
		assertEquals(-1, intent.getIntExtra(MainActivity.SENTENCE_INDEX, 0));
		MainActivity resumed = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		Screens.idle();
		assertEquals(3, GlobalBook.getSharedInstance().getCrrSentenceIndex());
		assertTrue(Screens.page(resumed).contains("每個十元。"));
	}

	@Test
	public void purchaseOpensTheStoreAppOrElseTheWebPage() {
		CatalogActivity catalog = Screens.catalog().get();
		// With activity checking on, starting an intent that nothing resolves throws. So the
		// purchase button has to pick an address that some app answers.
		shadowOf(app).checkActivities(true);	// no store app yet: only the web page answers
		answer("http://play.google.com/store/apps/" + STORE);
		catalog.findViewById(R.id.btn_purchase).performClick();
		assertEquals("http://play.google.com/store/apps/" + STORE, shadowOf(catalog).getNextStartedActivity().getDataString());
		// Once the market address also resolves, the button uses it in place of the web page.
		answer("market://" + STORE);
		catalog.findViewById(R.id.btn_purchase).performClick();
		assertEquals("market://" + STORE, shadowOf(catalog).getNextStartedActivity().getDataString());
	}

	/**
	 * Registers a fake activity for a view intent on the given address, so the shadow package
	 * manager resolves it.
	 */
	private void answer(String uri) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "store";
		info.activityInfo.name = "store.View";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
	}

	/**
	 * The asset's bytes, used for their length in the size checks.
	 */
	private byte[] asset() throws IOException {
		try (InputStream in = app.getAssets().open(BOOK)) {
			return in.readAllBytes();
		}
	}

	private void write(byte[] bytes) throws IOException {
		try (FileOutputStream out = new FileOutputStream(copy)) {
			out.write(bytes);
		}
	}

	private static String message(AlertDialog dialog) {
		return ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static void tap(CatalogActivity catalog, int row) {
		ListView list = catalog.findViewById(R.id.listview1);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Screens.idle();
	}

	private static TextView title(CatalogActivity catalog, int row) {
		ListView list = catalog.findViewById(R.id.listview1);
		return list.getAdapter().getView(row, null, list).findViewById(R.id.textview_catalog);
	}

	/**
	 * Joins every row title with '|' after each one, so whole lists compare as one string.
	 */
	private static String rows(CatalogActivity catalog) {
		ListView list = catalog.findViewById(R.id.listview1);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.append(title(catalog, i).getText()).append('|');
		return rows.toString();
	}
}
