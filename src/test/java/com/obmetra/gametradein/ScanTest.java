/*
 * Drives the whole scan path: pressing Scan, handing back the scanner's answer, waiting for the
 * lookup against TradeInSearchSite, then checking the stored row, the list and any dialog left
 * showing. The site runs once for the class and is set as the HTTP proxy before each test, so a
 * test that points the proxy elsewhere does not affect the next one. The cases are a found game,
 * fallback to other categories, a barcode with no result, an unreachable site, a failed save, and
 * a cancelled or incomplete scan.
 */
package com.obmetra.gametradein;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;

import com.obmetra.gametradein.database.TradeInRow;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import tradeinsite.TradeInSearchSite;

import static com.obmetra.gametradein.MainActivityTest.launch;
import static com.obmetra.gametradein.MainActivityTest.shownRows;
import static com.obmetra.gametradein.StartApp.scan;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 2 through the Scan button, with the trade-in search site's stand-in as the site. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest
{
	/**
	 * Shared by all tests: started once before the class and closed after it.
	 */
	static TradeInSearchSite site;

	@BeforeClass
	public static void startSite() throws Exception
	{
		site = new TradeInSearchSite();
	}

	@AfterClass
	public static void stopSite()
	{
		site.close();
	}

	@Before
	public void useSite()
	{
		// Applied again before each test, because unreachableSiteShowsNoNetwork overwrites
		// http.proxyPort.
		site.useAsProxy();
	}

	static String dialogMessage()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog counts as none, so null means nothing is left on screen.
		return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	@Test
	public void scannedVideoGameIsStoredAndListed() throws Exception
	{
		// More rows than the screen holds, so the new row must be scrolled to.
		TradeInRow[] older = new TradeInRow[30];
		// Thirty rows with scan times 100 to 129, all older than the new scan.
		for (int i = 0; i < older.length; i++)
			older[i] = MainActivityTest.row("Older " + i, 1, 100 + i);
		MainActivity activity = launch(older);
		scan(activity, "0012345678905", "UPC_A");

		List<String> shown = shownRows(activity);
		assertEquals("Star Racer Deluxe| $12.50", shown.get(shown.size() - 1));
		// Position 30 is the 31st row, the new one, so the list has scrolled to the end.
		assertEquals(30, activity.getListView().getLastVisiblePosition());
		assertNull(dialogMessage());
		// The site's URLs are http://, which a device refuses unless the manifest allows it.
		assertTrue((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);
		// When ordered by scanDt, index 30 is the row just scanned.
		TradeInRow row = activity._dbHelper.getTradeInDao().fetchAllRows("scanDt").get(30);
		assertEquals("B00VG00001", row.asin);
		assertEquals("http://www.amazon.com/dp/B00VG00001", row.itemUrl);
		assertEquals("http://images.example/B00VG00001.jpg", row.imageUrl);
	}

	@Test
	public void textbooksThenMoviesAreSearchedWhenVideoGamesHaveNone() throws Exception
	{
		MainActivity activity = launch();
		// An EAN-13 barcode finds a textbook, and the UPC then finds a movie, after the video game
		// search finds nothing for either.
		scan(activity, "9781234567897", "EAN_13");
		scan(activity, "0011111111117", "UPC_A");

		// The list follows scan order: the textbook first, then the movie.
		assertEquals(Arrays.asList("Introductory Calculus, 3rd Edition| $31.75", "The Long Harbour (Blu-ray)| $3.20"),
			shownRows(activity));
		List<TradeInRow> rows = activity._dbHelper.getTradeInDao().fetchAllRows("scanDt");
		assertEquals("B00TB00001", rows.get(0).asin);
		assertEquals("B00MV00001", rows.get(1).asin);
	}

	@Test
	public void unknownBarcodeShowsNoTradeIns() throws Exception
	{
		MainActivity activity = launch();
		scan(activity, "0000000000000", "UPC_A");
		assertEquals(activity.getString(R.string.no_tradeins), dialogMessage());
		assertEquals(0, shownRows(activity).size());
	}

	@Test
	public void unreachableSiteShowsNoNetwork() throws Exception
	{
		// Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
		// so connections through the proxy are refused.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		// Only the port changes; the proxy host set by useAsProxy stays.
		System.setProperty("http.proxyPort", String.valueOf(closedPort));
		MainActivity activity = launch();
		scan(activity, "0012345678905", "UPC_A");
		assertEquals(activity.getString(R.string.no_network), dialogMessage());
		assertEquals(0, shownRows(activity).size());
	}

	@Test
	public void failedSaveStillDismissesProgress() throws Exception
	{
		MainActivity activity = launch();
		// With the helper's database closed, the save after a successful lookup fails.
		activity._dbHelper.close();
		scan(activity, "0012345678905", "UPC_A");
		// scan returns once the progress dialog is gone or 30 seconds have passed, and this checks
		// that the failed save still dismissed it.
		assertFalse(activity._pd.isShowing());
	}

	@Test
	public void cancelledScanOrOneWithoutFormatChangesNothing() throws Exception
	{
		MainActivity activity = launch(MainActivityTest.row("Older", 1, 100));
		activity.findViewById(R.id.btnScanProduct).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
		// The scan request goes out under this fixed request code, which receiveResult passes
		// back.
		assertEquals(195543262, request.requestCode);
		// A cancelled result with no data.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

		// A result whose format extra is null is ignored too: no lookup starts, so no dialog is
		// ever made.
		scan(activity, "0012345678905", null);
		// No dialog was made in this test, so Robolectric has none to report.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList("Older| $1.00"), shownRows(activity));
	}
}
