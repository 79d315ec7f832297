/*
 * Drives each overload of DialogUtils.askSimpleQuestionDialog on a plain activity and reads the
 * resulting AlertDialog's views through Robolectric. Every answer the callback gets is appended to
 * one list: the text on OK, "cancel" on Cancel or Back. Each test therefore checks the whole
 * ordered history of answers. The helpers fetch the latest dialog, read a field's text only when
 * the field is visible, and press a button and then run the main looper, so that the click's
 * posted work is done before the test asserts.
 */
package com.obmetra.gametradein;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest
{
	/**
	 * Shared by every dialog opened in one test, so the assertions compare the full sequence, e.g.
	 * ["b.txt", "cancel"] after an OK and then a Cancel.
	 */
	final List<String> _answers = new ArrayList<String>();
	final DialogUtils.CallbackInterface _callback = new DialogUtils.CallbackInterface()
	{
		public void notifyOk(String strAnswer)
		{
			_answers.add(strAnswer);
		}

		public void notifyCancel()
		{
			_answers.add("cancel");
		}
	};
	/**
	 * JUnit makes a new test instance for each test method, so each test gets a fresh activity to
	 * host its dialogs.
	 */
	final Activity _activity = Robolectric.buildActivity(Activity.class).setup().get();

	static AlertDialog shown()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	static String text(AlertDialog dialog, int id)
	{
		TextView view = (TextView)dialog.findViewById(id);
		// A hidden field gives null, so a test can assert that a section the overload leaves out
		// is not shown at all, rather than merely empty.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	static void click(AlertDialog dialog, int iButton)
	{
		dialog.getButton(iButton).performClick();
		// Button handlers may post work to the main looper, so idling it lets the callback and the
		// dismissal run before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void questionGivesTypedTextAndListTapFillsField()
	{
		DialogUtils.askSimpleQuestionDialog(_activity, "Export", "File name?", "list.txt", "Last exports",
			Arrays.asList("a.txt", "b.txt"), _callback);
		AlertDialog dialog = shown();
		assertEquals("Export", shadowOf(dialog).getTitle().toString());
		assertEquals("File name?", text(dialog, R.id.question));
		assertEquals("list.txt", text(dialog, R.id.input));
		assertEquals("Last exports", text(dialog, R.id.last_exports_label));

		((ListView)dialog.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		assertEquals("b.txt", text(dialog, R.id.input));
		// In the question form, tapping a list item only fills the input with that item; no answer
		// is reported until OK is pressed.
		assertTrue(_answers.isEmpty());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("b.txt"), _answers);

		DialogUtils.askSimpleQuestionDialog(_activity, "Export", "File name?", "list.txt", _callback);
		// The overload without a list still reports Cancel as "cancel", appended after the earlier
		// answer.
		click(shown(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("b.txt", "cancel"), _answers);
	}

	@Test
	public void listOnlyGivesTappedItemAndBackCancels()
	{
		DialogUtils.askSimpleQuestionDialog(_activity, "Pick", "Recent", Arrays.asList("one", "two"), _callback);
		AlertDialog dialog = shown();
		// With only a list, both the question text and the input field are hidden.
		assertNull(text(dialog, R.id.question));
		assertNull(text(dialog, R.id.input));
		((ListView)dialog.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		// In the list-only form the tap is itself the answer: once the looper runs, the dialog is
		// closed and the tapped item, "two", has been reported.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("two"), _answers);

		DialogUtils.askSimpleQuestionDialog(_activity, "Pick", "Recent", new ArrayList<String>(), _callback);
		dialog = shown();
		// An empty list still shows its label.
		assertEquals("Recent", text(dialog, R.id.last_exports_label));
		// Back reports a cancel, just as the Cancel button does.
		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("two", "cancel"), _answers);
	}

	@Test
	public void resourceIdOverloadsReadTheirTexts()
	{
		DialogUtils.askSimpleQuestionDialog(_activity, R.string.settings_name, R.string.default_email_dlg_title,
			"me@example.com", _callback);
		AlertDialog dialog = shown();
		assertEquals(_activity.getString(R.string.settings_name), shadowOf(dialog).getTitle().toString());
		assertEquals(_activity.getString(R.string.default_email_dlg_title), text(dialog, R.id.question));
		// Without a list argument, the list label stays hidden.
		assertNull(text(dialog, R.id.last_exports_label));
		click(dialog, AlertDialog.BUTTON_POSITIVE);

		DialogUtils.askSimpleQuestionDialog(_activity, R.string.settings_name, R.string.general_settings_title,
			Arrays.asList("x"), _callback);
		dialog = shown();
		assertEquals(_activity.getString(R.string.general_settings_title), text(dialog, R.id.last_exports_label));
		assertNull(text(dialog, R.id.question));
		((ListView)dialog.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		// OK on the unedited field gives its prefilled text, and the list-only tap gives "x", in
		// that order.
		assertEquals(Arrays.asList("me@example.com", "x"), _answers);
	}
}
