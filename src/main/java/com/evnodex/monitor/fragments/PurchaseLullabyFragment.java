/*
 * Lets the user buy lullabies from the store list through in-app billing. A buy click in the list
 * adapter arrives as a message on UIHandler, which creates a payload string, remembers it and
 * starts the purchase flow. The billing result comes back through onActivityResult to the shared
 * helper, which calls mPurchaseFinishedListener. That listener checks the returned payload against
 * the remembered one and asks the server to verify the purchase. It then marks and downloads the
 * lullaby, refreshes the list, notifies the listener given to newInstance and sends purchase
 * analytics.
 */
package com.evnodex.monitor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.evnodex.monitor.ACApplication;
import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.adapter.LullabiesListAdapter;
import com.evnodex.monitor.api.ApiListener;
import com.evnodex.monitor.iab_utils.ACIabHelper;
import com.evnodex.monitor.iab_utils.IabHelper;
import com.evnodex.monitor.iab_utils.IabResult;
import com.evnodex.monitor.iab_utils.Purchase;
import com.evnodex.monitor.model.Lullaby;
import com.evnodex.monitor.util.LoggingAndAnalytics;
import com.google.android.gms.analytics.HitBuilders;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseLullabyFragment extends ACDialogFragment {


	// request code for the purchase flow
	static final int RC_REQUEST = 10001;


	/**
	 * The listener is kept in a plain field and may be null; downloadLullaby checks for that
	 * before calling it.
	 */
	public static PurchaseLullabyFragment newInstance(OnLullabyPurchasedListener listener) {
		PurchaseLullabyFragment f = new PurchaseLullabyFragment();
		f.mListener = listener;
		return f;
	}


	private OnLullabyPurchasedListener mListener;


	/**
	 * In landscape the left header button is always shown, as a close button, whatever the parent
	 * decides; otherwise the parent's choice stands.
	 */
	@Override
	protected boolean prepHeaderLeftButton(ImageView button) {

		boolean visible;

		if (useLandscapeLayout()) {
			super.prepHeaderLeftButton(button);
			button.setImageResource(R.drawable.close_nav_left);
			visible = true;
		} else {
			visible = super.prepHeaderLeftButton(button);
		}

		return visible;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_purchase_lullaby, container, false);

		// setup header for tablets in 2-pane view:
		super.onCreateView(v);
		// do other initialization:
		onCreate(savedInstanceState, v);

		return v;
	}

	private void onCreate(Bundle savedInstanceState, View v) {

		setupModalHeader(v, getString(R.string.lullaby_store));

		mListView = (ListView) v.findViewById(R.id.ui_purchase_lullaby_items);

		prepareEmptyView(mListView);

		setOrUpdateMediaAdapter();
	}


	/**
	 * Stops any preview playing in the adapter and drops the handler field when the fragment is
	 * destroyed.
	 */
	@Override public void onDestroy() {
		super.onDestroy();

		if (listAdapter != null)
			listAdapter.stopPlayer();

		mUiHandler = null;
	}

	private Handler mUiHandler = new UIHandler(this);
	private List<Lullaby> mAllLullabies;
	private ListView mListView;
	private LullabiesListAdapter listAdapter;


	/**
	 * Reloads the purchasable lullabies from AppPreferences on each call. An empty or missing list
	 * shows the empty-store view and leaves any earlier adapter in place; otherwise a fresh
	 * adapter receives the UI handler, so its buy buttons can reach UIHandler.
	 */
	private void setOrUpdateMediaAdapter() {

		mAllLullabies = AppPreferences.getLullabiesAvailableForPurchase();

		if (mAllLullabies == null || mAllLullabies.isEmpty()) {
			showNoLullabiesInStoreView();
		} else {
			hideEmptyView();
			mListView.setVisibility(View.VISIBLE);

			listAdapter = new LullabiesListAdapter(this, mAllLullabies, mUiHandler, R.layout.row_lullaby_buy);
			mListView.setAdapter(listAdapter);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// RC_REQUEST is the code passed to launchPurchaseFlow, so results carrying it are the ones
		// the billing helper claims.
		LoggingAndAnalytics.log(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling:
		if (!ACApplication.mIABHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			LoggingAndAnalytics.log(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	/* #####################################################   IN APP PURCHASES   #################################################### */

	// payload sent with the last purchase flow, checked when the purchase finishes
	private String mPurchaseDeveloperPayload;


	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {

			LoggingAndAnalytics.log(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				LoggingAndAnalytics.log(Log.ERROR, TAG, result.toString());
				return;
			}

			// The payload must be non-empty and equal to the one saved when this fragment launched
			// the flow; on a mismatch the listener stops here without server verification.
			String payload = purchase.getDeveloperPayload();
			boolean payloadFailed = payload == null || payload.equals("") || !payload.equals(mPurchaseDeveloperPayload);
			if (payloadFailed) {
				LoggingAndAnalytics.log(Log.ERROR, TAG, "Authenticity verification failed.");
				return;
			}

			LoggingAndAnalytics.log(TAG, "Purchase successful.");

			// On success the server response's "download_url" names the file to fetch; a missing
			// key leaves url null, so the lullaby is marked purchased without a download.
			ACIabHelper.verifyDeveloperPayload(purchase, new ApiListener() {

				@Override
				public void onSuccess(Object result) {

					JSONObject response = (JSONObject) result;
					String url = null;

					try {
						url = response.getString("download_url");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// purchased:
					Lullaby lullabyPurchased = downloadLullaby(purchase.getSku(), url);

					// start tracking transaction data:
					double price = 0.99D;
					// Parses the displayed price for analytics and keeps 0.99 when parsing fails.
					// For "€1,49" the comma becomes a dot and every character other than digits
					// and dots is removed, giving 1.49.
					try {
						price = Double.parseDouble(lullabyPurchased.getPrice().replaceAll(",", ".").replaceAll("[^\\.0-9]", ""));
					} catch (Exception e) { }

					// Sends one transaction hit and then one item hit with quantity 1, both using
					// the same parsed price.
					Map<String, String> transaction = new HitBuilders.TransactionBuilder()
							.setTransactionId(purchase.getOrderId())
							.setAffiliation("In-App Store")
							.setRevenue(price)
							.setTax(0D)
							.setShipping(0D)
							.build();

					LoggingAndAnalytics.send(transaction);

					Map<String, String> item = new HitBuilders.ItemBuilder()
							.setTransactionId(purchase.getSku())
							.setName(lullabyPurchased.getTitle())
							.setSku(purchase.getSku())
							.setCategory("Lullabies")
							.setPrice(price)
							.setQuantity(1L)
							.build();

					LoggingAndAnalytics.send(item);
				}

				@Override
				public void onFailure(Throwable e) {
					showDialogError(R.string.error, R.string.could_not_verify_in_app_purchase__please_try_again_later_);
				}
			});
		}
	};

	/**
	 * Returns the first lullaby in the current store list whose sku equals the given one, or null
	 * when none matches.
	 */
	private Lullaby getLullabyFromSku(String sku) {

		Lullaby lull = null;

		for (Lullaby l : mAllLullabies) {
			if (l.getSku().equals(sku)) {
				lull = l;
				break;
			}
		}

		return lull;
	}

	/**
	 * Records the purchase in AppPreferences before changing the in-memory object, then rebuilds
	 * the list so the bought item is shown from the refreshed store data.
	 */
	private Lullaby downloadLullaby(String sku, String url) {

		LoggingAndAnalytics.log(TAG, "Successfully bought " + sku);
		AppPreferences.purchaseLullaby(sku);

		Lullaby lullabyPurchased = getLullabyFromSku(sku);
		lullabyPurchased.setPurchased();

		if (url != null)
			lullabyPurchased.download(url);

		setOrUpdateMediaAdapter();

		if (mListener != null)
			mListener.onLullabyPurchased(lullabyPurchased);

		return lullabyPurchased;
	}


	public interface OnLullabyPurchasedListener {
		void onLullabyPurchased(Lullaby lullabyPurchased);
	}

	/**
	 * Holds the fragment weakly so a queued message cannot keep it alive; a message that arrives
	 * after the fragment is collected is dropped.
	 */
	private static class UIHandler extends Handler {

		private WeakReference<PurchaseLullabyFragment> mActivity;

		public UIHandler(PurchaseLullabyFragment activity) {
			mActivity = new WeakReference<PurchaseLullabyFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			PurchaseLullabyFragment fragment = mActivity.get();

			if (fragment != null) {

				Lullaby lullabyToPurchase = (Lullaby) msg.obj;

				LoggingAndAnalytics.log(fragment.TAG, "Buy lullaby button clicked.");

				LoggingAndAnalytics.log(fragment.TAG, "Launching purchase flow for lullaby.");

				// payload is compared with the one returned when the purchase finishes
				try {
					// The payload is the client id followed by the current time in milliseconds,
					// stored on the fragment so onIabPurchaseFinished can compare it. An exception
					// from starting the flow is only logged.
					fragment.mPurchaseDeveloperPayload = "" + AppPreferences.getClientId() + new Date().getTime();

					ACApplication.mIABHelper.launchPurchaseFlow(
							fragment.getActivity(),
							lullabyToPurchase.getSku(),
							RC_REQUEST,
							fragment.mPurchaseFinishedListener,
							fragment.mPurchaseDeveloperPayload);
				} catch (Exception e) {
					LoggingAndAnalytics.log(Log.ERROR, fragment.TAG, e.getLocalizedMessage());
				}
			}
		}
	}
}
