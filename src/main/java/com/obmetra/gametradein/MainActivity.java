/*
 * Shows the saved trade-in rows in a list and handles every user action on them: scanning a
 * barcode, looking up trade-in offers, storing them, opening cart or item pages, removing rows and
 * emailing the list. onCreate opens the TradeInDb helper and builds the TradeInCursorAdapter over
 * its DAO. Each later change to the rows goes through that DAO and is followed by requeryDatabase
 * so the list redraws. A scan returns through onActivityResult into processScanResult, which looks
 * up offers on a worker thread and hands results back with runOnUiThread; both threads use the _pd
 * progress dialog. onDestroy closes the database helper that onCreate opened.
 */
package com.obmetra.gametradein;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obmetra.common.StringUtils;
import com.obmetra.gametradein.database.TradeInDb;
import com.obmetra.gametradein.database.TradeInRow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends ListActivity
{
	static final String TAG = MainActivity.class.getPackage().getName();

	/**
	 * Opened in onCreate, then closed and set to null in onDestroy; every read and write of
	 * trade-in rows goes through its DAO.
	 */
	TradeInDb _dbHelper;
	TradeInCursorAdapter _listAdapter;

	ListView _listView;

	AppSettings _settings;
	Toast _toast;

	/**
	 * Progress dialog for the current scan lookup; it is set on the UI thread before the worker
	 * starts and dismissed in each of the worker's outcome branches.
	 */
	ProgressDialog _pd;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		this._settings = AppSettings.loadSharedPreferences(this);

		_dbHelper = new TradeInDb(this);
		_dbHelper.open();

		_listAdapter = new TradeInCursorAdapter(this, _dbHelper.getTradeInDao());
		// Hands the adapter's cursor to the activity, which deactivates and requeries it along
		// with the activity's own lifecycle.
		startManagingCursor(_listAdapter.getCursor());

		_listView = this.getListView();
		_listView.setItemsCanFocus(false);
		_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The row comes from the view's tag, set in bindView, not from the cursor, so a
				// tap uses the data as it was last bound.
				TradeInRow row = _listAdapter.unbindView(view);
				addToTradeInCart(row);
			}
		});

		_listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				getMenuInflater().inflate(R.menu.tradein_item_options, menu);
			}
		});

		this.setListAdapter(_listAdapter);

		Button btnClear = findViewById(R.id.btnClearList);
		btnClear.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// Deletes all stored rows, then requeries so the now-empty cursor is shown.
				_dbHelper.getTradeInDao().deleteAll();
				_listAdapter.requeryDatabase();
			}
		});

		Button btnEmail = findViewById(R.id.btnEmailList);
		btnEmail.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				emailList();
			}
		});

		Button btnScan = findViewById(R.id.btnScanProduct);
		btnScan.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// Starts the ZXing scanner; its result comes back in onActivityResult under
				// IntentIntegrator.REQUEST_CODE.
				IntentIntegrator.initiateScan(MainActivity.this);
			}
		});

	} // onCreate()

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Closing the helper and clearing it means a second call finds null and does nothing.
		if (_dbHelper != null)
		{
			_dbHelper.close();
			_dbHelper = null;
		}

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			// Settings are reloaded whatever the result code, so a cancelled settings screen still
			// rereads them.
			case ACTIVITY_SETTINGS: // AppPreferenceActivity
				this._settings.reloadSettings();
				break;

			case IntentIntegrator.REQUEST_CODE: // barcode scan
			{
				IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
				// A cancelled scan has no contents and is ignored.
				if (scanResult != null && scanResult.getContents() != null)
					processScanResult(scanResult);
			}
		}
	}

	void processScanResult(IntentResult scanResult)
	{
		// A result without a barcode format name is dropped before any dialog is shown.
		if (scanResult.getFormatName() == null || scanResult.getFormatName().length() == 0)
			return;

		final String strBarcode = scanResult.getContents();

		String strTitle = this.getString(R.string.check_tradein);
		// The dialog is indeterminate and cannot be cancelled, so it stays until one of the
		// worker's outcome branches dismisses it.
		this._pd = ProgressDialog.show(this, strTitle, "Checking...", true, false);

		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				List<TradeInRow> tradeIns = new ArrayList<TradeInRow>();
				// Progress text from the lookup arrives on the worker thread and is posted to the
				// UI thread before it touches the dialog.
				final AmazonUtils.GetTradeInsListener listener = new AmazonUtils.GetTradeInsListener()
				{
					public void notifyMsg(final String strMsg)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								_pd.setMessage(strMsg);
							}
						});
					}
				};
				boolean gotTradeIns = AmazonUtils.getTradeIns(strBarcode, tradeIns, listener);
				// There are three outcomes. A failed lookup with nothing collected shows the
				// network message. Any collected rows are stored, even if the call reported
				// failure. A successful call with an empty list shows the no-trade-ins message.
				if (!gotTradeIns && tradeIns.size() == 0)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							_pd.dismiss();
							new AlertDialog.Builder(MainActivity.this).setMessage(R.string.no_network)
								.setPositiveButton(android.R.string.ok, null).create().show();
						}
					});
				}
				else if (tradeIns.size() > 0)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							try
							{
								// Rows are inserted on the UI thread, the same thread that
								// requeries and draws the list.
								for (TradeInRow row : tradeIns)
									_dbHelper.getTradeInDao().createRow(row);

								_listAdapter.requeryDatabase();
								// We'll make sure that the last item
								// added is visible in the list
								int iPos = _listView.getCount() - 1;
								// Example: with 12 rows and rows 0 to 7 visible, iPos is 11, which
								// lies outside the visible range, so the list jumps to it; if row
								// 11 is already visible, nothing moves.
								if (iPos < _listView.getFirstVisiblePosition() || iPos > _listView.getLastVisiblePosition())
									_listView.setSelection(iPos);
								_pd.dismiss();
							}
							catch (Exception e)
							{
								// A failure while storing still dismisses the dialog, so the
								// screen is not left blocked.
								Log.e(TAG, "failed to add trade-in items");
								_pd.dismiss();
							}
						}
					});
				}
				else // Nothing was found
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							_pd.dismiss();
							new AlertDialog.Builder(MainActivity.this).setMessage(R.string.no_tradeins)
								.setPositiveButton(android.R.string.ok, null).create().show();
						}
					});
				}
			}
		});
		thread.start();
	}

	void addToTradeInCart(TradeInRow row)
	{
		// toast reuses a single instance, so repeated taps replace the message instead of queueing
		// more toasts.
		this.toast(R.string.adding_to_tradein_cart);

		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Opens the add-to-cart page for the row's asin in whichever app handles
				// ACTION_VIEW for that URL.
				String strUrl = AmazonUtils.getAddToCartUrl(row.asin);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// targetView is the long-pressed list row; its tag holds the TradeInRow bound to it.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId())
		{
			case R.id.view_item_on_amazon:
			{
				TradeInRow row = this._listAdapter.unbindView(menuInfo.targetView);
				String strUrl = AmazonUtils.wrapInAffiliateCode(row.itemUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
				startActivity(intent);
				break;
			}

			case R.id.remove_item:
			{
				TradeInRow row = this._listAdapter.unbindView(menuInfo.targetView);
				this.removeTradeIn(row);
				break;
			}

			case R.id.add_to_tradein_cart:
			{
				TradeInRow row = this._listAdapter.unbindView(menuInfo.targetView);
				this.addToTradeInCart(row);
				break;
			}
		}

		// Handled items also fall through to the superclass, and its return value is passed back.
		return super.onContextItemSelected(item);
	}

	void removeTradeIn(TradeInRow row)
	{
		// Deletes by the row's _id, then requeries so the row disappears from the list.
		this._dbHelper.getTradeInDao().deleteRow(row._id);
		this._listAdapter.requeryDatabase();
	}

	void emailList()
	{
		String strNow = StringUtils.dateTimeToString(new Date());
		String strSubject = "Game Trade-In List - " + strNow;

		// The body is a CharSequence with URLSpan links: first a link to the cart, then one line
		// per row.
		SpannableStringBuilder sbuf = new SpannableStringBuilder();

		// View Cart
		String strCartUrl = AmazonUtils.wrapInAffiliateCode(AmazonUtils.TRADE_IN_CART_URL);
		SpannableString slink = new SpannableString("View Game Trade-In Cart");
		slink.setSpan(new URLSpan(strCartUrl), 0, slink.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		sbuf.append(slink);
		sbuf.append("\n\n");

		// Rows
		List<TradeInRow> list = this._dbHelper.getTradeInDao().fetchAllRows("name");
		// Rows are ordered by name here, while the on-screen list is ordered by scanDt. Each line
		// reads: value, linked name, then a linked add-to-cart label.
		for (TradeInRow row : list)
		{
			// Trade-in value
			String strValue = AppSettings.CURRENCY_FORMAT.format(row.tradeInValue);
			sbuf.append(strValue);
			sbuf.append(" ");

			// Name (hyperlinked)
			SpannableString slinkTitle = new SpannableString(row.name);
			slinkTitle.setSpan(new URLSpan(row.itemUrl), 0, slinkTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			sbuf.append(slinkTitle);
			sbuf.append(" ");

			// Add to Cart action (hyperlinked)
			String strAdd = this.getString(R.string.add_to_tradein_cart);
			String strAddLink = AmazonUtils.getAddToCartUrl(row.asin);
			SpannableString slinkAddToCart = new SpannableString(strAdd);
			slinkAddToCart.setSpan(new URLSpan(strAddLink), 0, slinkAddToCart.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			sbuf.append(slinkAddToCart);

			sbuf.append("\n");
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		// This MIME type limits the chooser to apps that accept email messages.
		sendIntent.setType("message/rfc822");

		String strEmail = _settings.getDefaultEmail();
		// The recipient is filled in only when a default address is set; otherwise it is left
		// empty.
		if (strEmail != null && strEmail.length() > 0)
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { strEmail });

		sendIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
		// The spannable builder is passed as a CharSequence, keeping its link spans.
		sendIntent.putExtra(Intent.EXTRA_TEXT, sbuf);

		startActivity(sendIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		this.getMenuInflater().inflate(R.menu.main_options, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items set this to true; any other item takes the superclass's answer.
		boolean rval = false;

		switch (item.getItemId())
		{
			case R.id.view_cart:
			{
				String strCartUrl = AmazonUtils.wrapInAffiliateCode(AmazonUtils.TRADE_IN_CART_URL);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strCartUrl));
				startActivity(intent);
				rval = true;
				break;
			}

			case R.id.settings:
			{
				Intent i = AppPreferenceActivity.createIntent(this);
				// onActivityResult checks this request code to reload the settings.
				startActivityForResult(i, ACTIVITY_SETTINGS);
				rval = true;
				break;
			}

			default:
				rval = super.onOptionsItemSelected(item);
				break;
		}

		return rval;
	}

	/**
	 * Request code for the settings screen, matched in onActivityResult.
	 */
	private static final int ACTIVITY_SETTINGS = Menu.FIRST;

	void toast(int iResString)
	{
		// The toast is built once and centred; later calls only change its text.
		if (this._toast == null)
		{
			_toast = Toast.makeText(this, iResString, Toast.LENGTH_LONG);
			_toast.setGravity(Gravity.CENTER, 0, 0);
		}
		else
		{
			this._toast.setText(iResString);
		}
		this._toast.show();
	}

} // MainActivity
