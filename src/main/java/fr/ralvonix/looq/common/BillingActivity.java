/*
 * Base activity that connects to the Play Billing client and mirrors in-app purchases into shared
 * preferences, one entry per SKU holding the purchase JSON. onCreate fetches analytics and calls
 * setupBillingClient, which registers a purchase-update listener and starts the connection. A
 * successful setup sets billingReady, which runs the onBillingReady hook that subclasses override.
 * purchase, querySkuDetails and queryPurchaseHistory all read billingClient, so they depend on
 * onCreate having run first. Each of them returns early while the client is not ready.
 */
package fr.ralvonix.looq.common;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import fr.ralvonix.looq.model.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingActivity extends AppCompatActivity {
	private static final String TAG = "Looq";
	private HashMap viewCache;

	public BillingClient billingClient;
	private boolean billingReady;
	public static final Companion Companion = new Companion(null);

	/**
	 * Writes purchases to preferences under their SKU. When fromUpdate is false the list is
	 * treated as the full history, so the premium key and every non-empty filter SKU key are
	 * removed before writing. For example, a history holding only the premium purchase leaves the
	 * premium key with its JSON and no filter keys. An empty history clears them all. A repeated
	 * SKU keeps the last purchase's JSON. Each edit is applied asynchronously.
	 */
	private final void updateLocalInApp(List<? extends Purchase> purchases, boolean fromUpdate) {
		this.log("InApp: updateLocalInApp: " + purchases.size());
		if (!fromUpdate) {
			// The purchase history replaces every purchase stored so far
			PreferenceStore.instance.getPreferences((Context)this).edit().remove("fr.ralvonix.looq.premium").apply();

			for (Filter filter : Filter.companion.getAllFilters()) {
				if (filter.getSku().length() > 0) {
					PreferenceStore.instance.getPreferences((Context)this).edit().remove(filter.getSku()).apply();
				}
			}
		}

		for (Purchase purchase : purchases) {
			PreferenceStore.instance.getPreferences((Context)this).edit().putString(purchase.getSku(), purchase.getOriginalJson()).apply();
		}

		this.pendingSku = "";
	}

	/**
	 * SKU of the purchase flow started by purchase; empty when no flow is pending.
	 */
	private String pendingSku = "";

	public void onSkuPurchased(String sku) {
		Intrinsics.checkParameterIsNotNull(sku, "sku");
	}

	public final String getPendingSku() {
		return this.pendingSku;
	}

	public final void setPendingSku(String pendingSku) {
		Intrinsics.checkParameterIsNotNull(pendingSku, "<set-?>");
		this.pendingSku = pendingSku;
	}

	/**
	 * Called from the billing setup callback. Setting true runs onBillingReady each time, so the
	 * hook may run again after a reconnect.
	 */
	public final void setBillingReady(boolean value) {
		this.billingReady = value;
		if (this.billingReady) {
			this.onBillingReady();
		}
	}

	/**
	 * Memoizes findViewById by id in a lazily created map. Later calls for the same id are served
	 * from the map instead of searching the view tree.
	 */
	public View findCachedView(int id) {
		if (this.viewCache == null) {
			this.viewCache = new HashMap();
		}

		View view = (View)this.viewCache.get(id);
		if (view == null) {
			view = this.findViewById(id);
			this.viewCache.put(id, view);
		}
		return view;
	}

	public final void log(String value) {
		Intrinsics.checkParameterIsNotNull(value, "value");
	}

	/**
	 * Starts an in-app purchase flow for the SKU. The SKU is recorded in pendingSku before
	 * launching so the purchase-update listener can match the result to it. Nothing happens while
	 * the client is not connected.
	 */
	public final void purchase(String sku) {
		Intrinsics.checkParameterIsNotNull(sku, "sku");
		BillingClient client = this.billingClient;
		if (client == null) {
			Intrinsics.throwUninitializedPropertyAccessException("billingClient");
		}

		if (!client.isReady()) {
			return;
		}
		if (client.isReady()) {
			BillingFlowParams flowParams = BillingFlowParams.newBuilder()
				.setSku(sku)
				.setType("inapp")
				.build();
			this.pendingSku = sku;
			client.launchBillingFlow((Activity)this, flowParams);
		}
	}

	/**
	 * Hook for subclasses, run once billing setup has reported success.
	 */
	public void onBillingReady() {
	}

	public FirebaseAnalytics firebaseAnalytics;

	/**
	 * Fails with an uninitialized-property error if called before onCreate has stored the
	 * instance.
	 */
	public final FirebaseAnalytics getFirebaseAnalytics() {
		FirebaseAnalytics analytics = this.firebaseAnalytics;
		if (analytics == null) {
			Intrinsics.throwUninitializedPropertyAccessException("mFirebaseAnalytics");
		}

		return analytics;
	}

	public final void openStore() {
		String format = "market://details?id=%s";
		Object[] args = new Object[] {this.getPackageName()};
		String s = String.format(format, Arrays.copyOf(args, args.length));
		Intrinsics.checkExpressionValueIsNotNull(s, "java.lang.String.format(format, *args)");
		Uri uri = Uri.parse(s);
		Intent goToMarket = new Intent("android.intent.action.VIEW", uri);

		// NO_HISTORY keeps the store page out of this app's back stack, and the other two flags
		// open it as a separate task and document.
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		try {
			this.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			// No store app installed: open the store page in a browser
			format = "http://play.google.com/store/apps/details?id=%s";
			args = new Object[] {this.getPackageName()};
			s = String.format(format, Arrays.copyOf(args, args.length));
			Intrinsics.checkExpressionValueIsNotNull(s, "java.lang.String.format(format, *args)");
			uri = Uri.parse(s);
			this.startActivity(new Intent("android.intent.action.VIEW", uri));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance((Context)this);
		Intrinsics.checkExpressionValueIsNotNull(analytics, "FirebaseAnalytics.getInstance(this)");
		this.firebaseAnalytics = analytics;
		// Runs after analytics is stored, because the billing callbacks and later queries rely on
		// the activity being fully set up.
		this.setupBillingClient();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BillingClient client = this.billingClient;
		if (client == null) {
			Intrinsics.throwUninitializedPropertyAccessException("billingClient");
		}

		// Releases the billing service connection opened in setupBillingClient.
		client.endConnection();
	}

	/**
	 * Builds the client and connects it. Purchase updates are stored with fromUpdate true, so they
	 * are added on top of the existing stored purchases instead of replacing them. Setup is
	 * reported asynchronously, and only response code 0, the library's OK code, marks billing as
	 * ready. A disconnect is only logged and does not clear billingReady.
	 */
	public final void setupBillingClient() {
		BillingClient client = BillingClient.newBuilder((Context)this).setListener((PurchasesUpdatedListener)(new PurchasesUpdatedListener() {
			@Override
			public final void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
				log("InApp: Purchases update listener: responseCode: " + responseCode);
				log("InApp: Purchases update listener: purchases: " + purchases);
				if (purchases != null) {
					updateLocalInAppFor(BillingActivity.this, purchases, true);

					for (Filter filter : Filter.companion.getAllFilters()) {
						if (Intrinsics.areEqual((Object) getPendingSku(), (Object) filter.getSku())) {
							onSkuPurchased(getPendingSku());
							setPendingSku("");
						}
					}
				}
			}
		})).build();

		Intrinsics.checkExpressionValueIsNotNull(client, "BillingClient.newBuilder\u2026\t\t}\n\t\t\t*/\n\t\t\t\n\t\t}.build()");
		this.billingClient = client;
		BillingClient connectingClient = this.billingClient;
		if (connectingClient == null) {
			Intrinsics.throwUninitializedPropertyAccessException("billingClient");
		}

		connectingClient.startConnection((BillingClientStateListener)(new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {
				log("InApp: onBillingSetupFinished: onBillingServiceDisconnected");
			}

			@Override
			public void onBillingSetupFinished(int responseCode) {
				if (responseCode == 0) {
					setBillingReady(true);
				}
			}
		}));
	}

	/**
	 * Asks for the details of the premium SKU plus every filter that has a non-empty SKU. Each
	 * returned price is stored in Filter's shared SKU-to-price map, overwriting any earlier price
	 * for that SKU. A null list leaves the map unchanged.
	 */
	public final void querySkuDetails() {
		BillingClient client = this.billingClient;
		if (client == null) {
			Intrinsics.throwUninitializedPropertyAccessException("billingClient");
		}

		if (!client.isReady()) {
			return;
		}
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		ArrayList<String> skuList = new ArrayList<>();
		skuList.add("fr.ralvonix.looq.premium");

		for (Filter filter : Filter.companion.getAllFilters()) {
			if (filter.getSku().length() > 0) {
				skuList.add(filter.getSku());
			}
		}

		params.setSkusList(skuList).setType("inapp");
		client.querySkuDetailsAsync(params.build(), (SkuDetailsResponseListener)(new SkuDetailsResponseListener() {
			@Override
			public final void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
				log("InApp: querySkuDetailsAsync: responseCode: " + responseCode);
				if (skuDetailsList != null) {
					for (SkuDetails skuDetails : skuDetailsList) {
						log("InApp: querySkuDetailsAsync: skuDetailsList: " + skuDetails.getSku() + ' ' + skuDetails.getPrice());
						Map<String, String> skuPrices = (Map) Filter.companion.getSkuPrices();
						String sku = skuDetails.getSku();
						Intrinsics.checkExpressionValueIsNotNull(sku, "sku.sku");
						String price = skuDetails.getPrice();
						Intrinsics.checkExpressionValueIsNotNull(price, "sku.price");
						skuPrices.put(sku, price);
					}
				}
			}
		}));
	}

	/**
	 * Fetches the in-app purchase history. The result is passed with fromUpdate false, so the
	 * stored purchases are rebuilt from it rather than merged. A null result leaves the stored
	 * purchases untouched.
	 */
	public final void queryPurchaseHistory() {
		BillingClient client = this.billingClient;
		if (client == null) {
			Intrinsics.throwUninitializedPropertyAccessException("billingClient");
		}

		if (!client.isReady()) {
			return;
		}
		client = this.billingClient;
		if (client == null) {
			Intrinsics.throwUninitializedPropertyAccessException("billingClient");
		}

		client.queryPurchaseHistoryAsync("inapp", (PurchaseHistoryResponseListener) (new PurchaseHistoryResponseListener() {
			@Override
			public final void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchases) {
				BillingActivity.this.log("InApp: queryPurchaseHistoryAsync: responseCode: " + responseCode);
				BillingActivity.this.log("InApp: queryPurchaseHistoryAsync: result: " + purchases);
				if (purchases != null) {
					BillingActivity.updateLocalInAppFor(BillingActivity.this, purchases, false);
				}
			}
		}));
	}

	/**
	 * Static bridge that lets the anonymous listeners reach the private updateLocalInApp.
	 */
	public static final void updateLocalInAppFor(BillingActivity activity, List result, boolean fromUpdate) {
		activity.updateLocalInApp(result, fromUpdate);
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
			this();
		}
	}
}
