/*
 * Runs Play Billing requests for one MSStoreProxy at a time, keeping the pending request in the
 * static tmpProxy. runBillService needs two passes. The first call builds the BillingClient and
 * starts its connection, and when setup succeeds it calls itself again. The second pass sends the
 * request either to checkSubs (a subscription check) or to purchaseInapp (a purchase). The outcome
 * of a purchase arrives later in onPurchasesUpdated and handlePurchase, and every path reports
 * back through callbacks on the proxy, with onClose marking the end of the request.
 */
package velnerel.lib;

import android.app.Activity;
import android.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingActivity extends Activity implements PurchasesUpdatedListener
{
	/**
	 * The one pending request. It is static so the connection, query and consume listeners can all
	 * reach it. The error and release paths set it back to null after calling onClose.
	 */
	public static MSStoreProxy tmpProxy = null;
	public static boolean bInitChecked = false;
	public static String CID = "";
	public static String AID = "";
	public static String PID = "";
	/**
	 * Null until the first runBillService call. The disconnect listener sets it back to null, so
	 * the next request builds and connects a new client.
	 */
	BillingClient mHelper = null;

	protected void showDialog(final String strMsg)
	{
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				new AlertDialog.Builder(BillingActivity.this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(getString(android.R.string.dialog_alert_title))
					.setMessage(strMsg)
					.setPositiveButton(getString(android.R.string.ok),null)
					.show();
			}
		});
	}

	/**
	 * Static message shown by onError and by the generic error branch of onPurchasesUpdated. It
	 * must be set before those paths run.
	 */
	static String resMsg;

	/**
	 * Reports failure by showing resMsg, calling onClose(false) and dropping the request. tmpProxy
	 * must be non-null when this is called.
	 */
	private void onError()
	{
		showDialog(resMsg);
		tmpProxy.onClose(false);
		tmpProxy = null;
	}

	protected boolean runBillService(Object proxy)
	{
		if (mHelper == null)
		{
			// The billing library will not build a client unless pending purchases are enabled.
			mHelper = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();

			tmpProxy = (MSStoreProxy)proxy;
			mHelper.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					// On any response code other than OK, nothing is reported to the proxy.
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						// The billing client is ready. You can query purchases here.
						runBillService(tmpProxy);
					}
				}
				@Override
				public void onBillingServiceDisconnected() {
					// Try to restart the connection on the next request to
					// Google Play by calling the startConnection() method.
					mHelper = null;
					if (tmpProxy != null)
						tmpProxy.onClose(false);
				}
			});
			
			// True here means the request was accepted; its result comes later through the setup
			// callback.
			return true;
		}
		
		// The message is preset so that any failure below has text to show.
		resMsg = "In-Apps billing failed.\r\nTry again later,please";
		// Covers a client that still exists but whose connection is not ready.
		if (!mHelper.isReady())
		{
			onError();
			return false;
		}
		
		try
		{
			tmpProxy = (MSStoreProxy)proxy;
			// Each request starts as unsuccessful, and strItemName gets a fresh random UUID.
			tmpProxy.bSuccess = false;
			tmpProxy.strItemName = UUID.randomUUID().toString();
			
			if (tmpProxy.bCheckOnly)
				checkSubs(tmpProxy);
			else
				purchaseInapp(tmpProxy);
		}
		catch (Exception e)
		{
			onError();
		}
		
		return true;
	}//runBillService


	/**
	 * Reports to the proxy once through onSubscriptionResult: true with the purchase JSON and
	 * signature for the first match, otherwise false with empty strings. For a request that is not
	 * a subscription it returns without any callback.
	 */
	private void checkSubs(MSStoreProxy proxy)
	{
		if (!tmpProxy.bSubscription)return;

		mHelper.queryPurchasesAsync(
			QueryPurchasesParams.newBuilder()
				.setProductType(BillingClient.ProductType.SUBS)
				.build(),
			new PurchasesResponseListener()
		{
			@Override
			public void onQueryPurchasesResponse(BillingResult queryPurchasesResult, List<Purchase> list)
			{
				// An error code or an empty list falls straight through to the false result.
				if(queryPurchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !list.isEmpty()) {
					for(Purchase purchase : list) {
						try {
							JSONObject json = new JSONObject(purchase.getOriginalJson());
							String id = json.getString("productId");
							// A match needs the same product id as strPID, auto-renewal set to
							// "true", and the PURCHASED state. A purchase whose JSON fails to
							// parse is skipped.
							if (id.equals(tmpProxy.strPID) && json.getString("autoRenewing").equals("true")
								&& purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
							{
								tmpProxy.onSubscriptionResult(true, purchase.getOriginalJson(), purchase.getSignature());
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				tmpProxy.onSubscriptionResult(false, "","");
			}
		});
	}//checkSubs();
	
	// 상품 구매하기 및 비동기 정산
	private void purchaseInapp(MSStoreProxy proxy)
	{
		Activity activity = this;

		// Asks for details of strPID only, as a SUBS or INAPP product depending on bSubscription.
		QueryProductDetailsParams queryProductDetailsParams =
			QueryProductDetailsParams.newBuilder()
				.setProductList(
				ImmutableList.of(
					QueryProductDetailsParams.Product.newBuilder()
						.setProductId(proxy.strPID)
						.setProductType(proxy.bSubscription?BillingClient.ProductType.SUBS:BillingClient.ProductType.INAPP)
						.build()))
				.build();

		mHelper.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener()
		{
			@Override
			public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productWithDetailsList)
			{
				ImmutableList productDetailsParamsList = null;
				if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productWithDetailsList.isEmpty())
				{
					// One-time products need only their details; subscriptions also need the token
					// of their first offer.
					if (productWithDetailsList.get(0).getProductType().equals(BillingClient.ProductType.INAPP))
					{
						productDetailsParamsList =
							ImmutableList.of(
								BillingFlowParams.ProductDetailsParams.newBuilder()
									// retrieve a value for "productDetails" by calling queryProductDetailsAsync()
									.setProductDetails(productWithDetailsList.get(0))
									.build()
							);
					}
					else
					{
						// subscriptions use the first offer's token
						String offerToken = productWithDetailsList.get(0).getSubscriptionOfferDetails().get(0).getOfferToken();

						productDetailsParamsList =
							ImmutableList.of(
								BillingFlowParams.ProductDetailsParams.newBuilder()
									// retrieve a value for "productDetails" by calling queryProductDetailsAsync()
									.setProductDetails(productWithDetailsList.get(0))
									// To get an offer token, call ProductDetails.getSubscriptionOfferDetails()
									// for a list of offers that are available to the user
									.setOfferToken(offerToken)
									.build()
							);
					}

					// The result of the launched flow is not handled here; it arrives in
					// onPurchasesUpdated.
					BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(productDetailsParamsList)
						.build();

					// Launch the billing flow
					BillingResult billingResult2 = mHelper.launchBillingFlow((Activity)activity, billingFlowParams);
					int responseCode = billingResult2.getResponseCode();
				}
				else
				{
					// The library's debug message replaces the preset text before the failure is
					// reported.
					resMsg = billingResult.getDebugMessage();
					onError();
				}
			}
		});
	}

	/**
	 * Sends the request's bSuccess value through onClose and drops the request.
	 */
	private void releaseBillconn()
	{
		if(tmpProxy != null)
		{
			tmpProxy.onClose(tmpProxy.bSuccess);
			tmpProxy = null;
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
	{
		// OK with a purchase list hands each purchase on. A user cancel shows a fixed message. Any
		// other code shows whatever resMsg last held, such as the text runBillService preset. Both
		// failure branches then end the request.
		if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for(Purchase purchase : purchases) {
				handlePurchase(purchase);
			}
		} else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			// Handle an error caused by a user cancelling the purchase flow.
			resMsg = "Purchasing is cancelled.";
			showDialog("Purchasing is cancelled.");
			releaseBillconn();
		} else {
			// Handle any other error codes.
			showDialog(resMsg);
			releaseBillconn();
		}
	}

	void handlePurchase(Purchase purchase)
	{
		// Pending and other states return without any callback to the proxy.
		if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
			return;

		ConsumeParams consumeParams =  // standard Google Play in-app item
		ConsumeParams.newBuilder()
			.setPurchaseToken(purchase.getPurchaseToken())
			.build();

		// Reports success only after the consume call returns OK; on any other code the proxy
		// receives nothing.
		ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					// Handle the success of the consume operation.
					if (tmpProxy != null)
					{
						tmpProxy.bSuccess = true;
						tmpProxy.onItemPurchaseComplete(purchase.getOriginalJson(), purchase.getSignature());
						tmpProxy.onClose(true);
					}
				}
			}
		};

		// Subscriptions are reported at once. One-time items are consumed first, which lets the
		// same product be bought again.
		if (tmpProxy != null)
		{
			if (tmpProxy.bSubscription)
			{
				tmpProxy.bSuccess = true;
				tmpProxy.onItemPurchaseComplete(purchase.getOriginalJson(), purchase.getSignature());
				tmpProxy.onClose(true);
			}
			else
				mHelper.consumeAsync(consumeParams, listener);
		}
	}
}//class Billing End
