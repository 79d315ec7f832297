package com.obmetra.gametradein;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import tradeinsite.TradeInSearchSite;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start. Robolectric, which stands in for Android here, launches the manifest's launcher
 * activity, and this prints what its screen shows. Each barcode in -Dscan=CODE[,CODE...] is
 * scanned first: the Barcode Scanner app's answer is handed back to the activity, and the lookup
 * goes to the trade-in search site's stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		MainActivity activity = (MainActivity)Robolectric.buildActivity(
			Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		try (TradeInSearchSite site = new TradeInSearchSite())
		{
			site.useAsProxy();
			for (String barcode : System.getProperty("scan", "").split(","))
			{
				if (barcode.length() > 0)
					scan(activity, barcode, "UPC_A");
			}
		}

		System.out.println("== " + activity.getTitle() + " ==");
		for (int id : new int[] { R.id.btnClearList, R.id.btnEmailList, R.id.btnScanProduct })
			System.out.print("[" + ((Button)activity.findViewById(id)).getText() + "] ");
		System.out.println();
		ListAdapter adapter = activity.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			View row = adapter.getView(i, null, activity.getListView());
			System.out.println(((TextView)row.findViewById(R.id.name)).getText() + "" + ((TextView)row.findViewById(R.id.value)).getText());
		}
		if (adapter.getCount() == 0)
			System.out.println(((TextView)activity.findViewById(android.R.id.empty)).getText());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + shadowOf(dialog).getMessage());
	}

	/**
	 * Presses Scan, hands the scanner's answer back as the Barcode Scanner app would, and waits
	 * until the lookup's progress dialog is gone.
	 */
	static void scan(MainActivity activity, String barcode, String format) throws InterruptedException
	{
		activity.findViewById(R.id.btnScanProduct).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		Intent answer = new Intent().putExtra("SCAN_RESULT", barcode).putExtra("SCAN_RESULT_FORMAT", format);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
		long deadline = System.currentTimeMillis() + 30000;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (activity._pd != null && activity._pd.isShowing() && System.currentTimeMillis() < deadline);
	}
}
