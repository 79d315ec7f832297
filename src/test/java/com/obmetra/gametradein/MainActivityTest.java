/*
 * Tests MainActivity end to end under Robolectric. Rows are written straight into TradeInDb before
 * the activity is built, so the list shows them when the activity starts. The tests then read the
 * rendered rows, press buttons and menu items, and take the intents the activity starts. Most
 * links the app opens are wrapped in a redirect URL, so unwrap pulls the real target out of its
 * location parameter before comparing. The settings test carries a default email through
 * AppPreferenceActivity and back into the email intent.
 */
package com.obmetra.gametradein;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obmetra.gametradein.database.TradeInDb;
import com.obmetra.gametradein.database.TradeInRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	static TradeInRow row(String name, float value, long scanDt)
	{
		TradeInRow row = new TradeInRow();
		row.name = name;
		row.asin = "B0" + scanDt;
		row.itemUrl = "http://www.amazon.com/dp/B0" + scanDt;
		row.imageUrl = "http://images.example/B0" + scanDt + ".jpg";
		row.tradeInValue = value;
		row.scanDt = scanDt;
		return row;
	}

	/** Stores the rows, then launches the app as Android would. */
	static MainActivity launch(TradeInRow... rows)
	{
		// The database is opened and closed around the inserts, and the activity opens its own
		// connection to load the list.
		TradeInDb db = new TradeInDb(RuntimeEnvironment.getApplication()).open();
		for (TradeInRow row : rows)
			db.getTradeInDao().createRow(row);
		db.close();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static List<String> shownRows(MainActivity activity)
	{
		// Runs pending main-looper work first, so the list has laid out its rows after any change
		// to the data.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.getListView();
		List<String> output = new ArrayList<String>();
		// Counts only the rows that are laid out as child views, not every adapter item, so rows
		// below the visible area are missing until the list scrolls.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View view = list.getChildAt(i);
			output.add(((TextView)view.findViewById(R.id.name)).getText() + "|" + ((TextView)view.findViewById(R.id.value)).getText());
		}
		return output;
	}

	/** The target of a link that wrapInAffiliateCode made. */
	static String unwrap(String url)
	{
		// The URL itself is the assertion message, so a failure shows what was actually opened.
		assertTrue(url, url.startsWith("https://www.amazon.com/gp/redirect.html?ie=UTF8&location="));
		return Uri.parse(url).getQueryParameter("location");
	}

	static String openedUrl(Activity activity)
	{
		// Takes the next started activity from Robolectric's queue, so each call uses up one
		// intent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return unwrap(intent.getDataString());
	}

	@Test
	public void listShowsStoredRowsOldestScanFirst()
	{
		MainActivity activity = launch(row("Second", 5, 200), row("Third", 0.5f, 300), row("First", 12.5f, 100));
		// Rows are ordered by scanDt, not by insertion order, and values show a leading space and
		// two decimals, e.g. 12.5 shows as " $12.50".
		assertEquals(Arrays.asList("First| $12.50", "Second| $5.00", "Third| $0.50"), shownRows(activity));
	}

	@Test
	public void tapOpensAddToCartLink()
	{
		MainActivity activity = launch(row("Game", 5, 100), row("Other", 1, 200));
		ListView list = activity.getListView();
		shownRows(activity);
		// Taps the second row, whose ASIN is B0200.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));

		assertEquals(activity.getString(R.string.adding_to_tradein_cart), ShadowToast.getTextOfLatestToast());
		// The tap shows a toast and opens the add-to-cart link, which carries the row's ASIN both
		// as the asin value and in the submit parameter's name.
		assertTrue(openedUrl(activity).startsWith("https://www.amazon.com/gp/tradein/add-to-cart.html?asin=B0200&submit.B0200="));
	}

	/** Long-presses the row and picks the context menu's item at that position. */
	static void contextMenu(MainActivity activity, int iRow, int iItem)
	{
		shownRows(activity);
		// A long press opens the context menu, which Robolectric presents as an alert dialog whose
		// items are clicked by index.
		activity.getListView().getChildAt(iRow).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(iItem);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void contextMenuViewsRemovesAndAddsToCart()
	{
		MainActivity activity = launch(row("Game", 5, 100), row("Other", 1, 200));

		// Menu item 1 opens the second row's product page.
		contextMenu(activity, 1, 1);
		assertEquals("http://www.amazon.com/dp/B0200", openedUrl(activity));

		// Menu item 0 opens the add-to-cart link for the first row, B0100.
		contextMenu(activity, 0, 0);
		assertTrue(openedUrl(activity).contains("add-to-cart.html?asin=B0100&"));

		// Menu item 2 removes the first row, from both the list and the database, leaving only
		// Other.
		contextMenu(activity, 0, 2);
		assertEquals(Arrays.asList("Other| $1.00"), shownRows(activity));
		assertEquals(1, activity._dbHelper.getTradeInDao().fetchAllRows(null).size());
	}

	@Test
	public void clearDeletesEveryRow()
	{
		MainActivity activity = launch(row("Game", 5, 100), row("Other", 1, 200));
		// Clear empties the database as well as the screen.
		activity.findViewById(R.id.btnClearList).performClick();
		assertEquals(0, shownRows(activity).size());
		assertEquals(0, activity._dbHelper.getTradeInDao().fetchAllRows(null).size());
	}

	static Intent email(MainActivity activity)
	{
		activity.findViewById(R.id.btnEmailList).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("message/rfc822", intent.getType());
		return intent;
	}

	@Test
	public void emailListsRowsByNameWithLinks()
	{
		MainActivity activity = launch(row("Zelda", 5, 100), row("Alpha", 12.5f, 200));
		Intent intent = email(activity);

		// The subject is the fixed title plus the send time in yyyy-MM-dd HH:mm:ss form.
		assertTrue(intent.getStringExtra(Intent.EXTRA_SUBJECT).matches("Game Trade-In List - \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// No default email has been saved in this test, so the intent has no recipient extra.
		assertNull(intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		Spanned body = (Spanned)intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
		// The email lists rows by name, not by scan time, so Alpha comes before Zelda even though
		// it was scanned later.
		assertEquals("View Game Trade-In Cart\n\n$12.50 Alpha Add to trade-in cart\n$5.00 Zelda Add to trade-in cart\n", body.toString());
		URLSpan[] links = body.getSpans(0, body.length(), URLSpan.class);
		// Five links: one for the cart heading, then a product link and an add-to-cart link for
		// each of the two rows.
		assertEquals(5, links.length);
		assertEquals("https://www.amazon.com/gp/tradein/cart.html", unwrap(links[0].getURL()));
		// The product link is not wrapped, unlike the cart and add-to-cart links.
		assertEquals("http://www.amazon.com/dp/B0200", links[1].getURL());
		assertTrue(unwrap(links[2].getURL()).contains("add-to-cart.html?asin=B0200&"));
		// The product link covers exactly the item's name.
		assertEquals("Alpha", body.subSequence(body.getSpanStart(links[1]), body.getSpanEnd(links[1])).toString());
	}

	@Test
	public void viewCartOpensCartLink()
	{
		MainActivity activity = launch();
		// Uses the options menu the activity itself created, so the real menu item is selected.
		Menu menu = shadowOf(activity).getOptionsMenu();
		activity.onOptionsItemSelected(menu.findItem(R.id.view_cart));
		assertEquals("https://www.amazon.com/gp/tradein/cart.html", openedUrl(activity));
	}

	@Test
	public void settingsShowAndSaveDefaultEmailForTheList()
	{
		AppSettings settings = AppSettings.loadSharedPreferences(RuntimeEnvironment.getApplication());
		settings.setDefaultEmail("old@example.com");
		settings.saveToSharedPreferences();
		MainActivity activity = launch(row("Game", 5, 100));
		// The saved address becomes the email's recipient.
		assertArrayEquals(new String[] { "old@example.com" }, email(activity).getStringArrayExtra(Intent.EXTRA_EMAIL));

		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.settings));
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// Builds the preference screen from the same intent the activity started for a result, as
		// Android would.
		AppPreferenceActivity prefs = Robolectric.buildActivity(AppPreferenceActivity.class, request.intent).setup().get();
		EditTextPreference pref = (EditTextPreference)prefs.findPreference("general_default_email");
		assertEquals("old@example.com", pref.getText());
		assertEquals("old@example.com", pref.getSummary());

		// Tapping list position 1 opens the edit dialog of the email preference.
		prefs.getListView().performItemClick(null, 1, 1);
		pref.getEditText().setText("new@example.com");
		((AlertDialog)pref.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The summary follows the new text once OK is pressed.
		assertEquals("new@example.com", pref.getSummary());
		prefs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The result is cancelled, yet the next email uses the new address, so the activity reads
		// the settings again whatever the result code is.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

		assertArrayEquals(new String[] { "new@example.com" }, email(activity).getStringArrayExtra(Intent.EXTRA_EMAIL));

		// Leaving by Home, not Back, keeps the edit too.
		ActivityController<AppPreferenceActivity> home = Robolectric.buildActivity(AppPreferenceActivity.class, request.intent).setup();
		((EditTextPreference)home.get().findPreference("general_default_email")).setText("home@example.com");
		// Pausing the activity is enough to store the value, which is checked by loading a fresh
		// AppSettings.
		home.pause();
		assertEquals("home@example.com", AppSettings.loadSharedPreferences(activity).getDefaultEmail());
	}
}
