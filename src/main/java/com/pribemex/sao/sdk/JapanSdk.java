/*
 * Bridges the Unity game to in-app billing through a lazily created singleton. init builds the
 * billing helper and starts asynchronous setup; once setup succeeds, it queries owned purchases
 * and consumes each one. pay records the product's name and price and launches the purchase flow
 * on the UI thread; the host activity must forward its activity results to onActivityResult, which
 * parses the result intent and hands it to the purchase listener. A successful purchase is tracked
 * and then consumed, and a successful consume posts the purchase from a background thread to a URL
 * carried in the payload and sends Unity a Pay callback; failures along the way send PayFail.
 */
package com.pribemex.sao.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.google.pay.util.IabHelper;
import com.google.pay.util.IabResult;
import com.google.pay.util.Inventory;
import com.google.pay.util.Purchase;
import com.unity3d.player.UnityPlayer;

import it.partytrack.sdk.Track;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JapanSdk {

	private static final String	tag				= "JapanGameSdk";
	/**
	 * Gates only the alert dialog in complain; errors are logged either way.
	 */
	private static boolean		isDebug			= false;

	/**
	 * Shared by all static entry points through getApi.
	 */
	private static JapanSdk japanSdk;
	/**
	 * Created in init; the listeners, japanPay and onActivityResult return early, or report -1,
	 * while it is null.
	 */
	private IabHelper mHelper;
	/**
	 * Handed to launchPurchaseFlow; handleActivityResult ignores results that carry any other
	 * code.
	 */
	static final int PAY_REQUEST 		= 10001;
	/**
	 * String.split takes a regex, so the pipe is escaped to split on literal | characters rather
	 * than between every character.
	 */
	static final String extraInfoSplit = "\\|";

	//订阅使用
	private String SKU_GAS = "android.test.purchased";

	//与产品相关
	private String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	/**
	 * Filled by japanPay and keyed by product id, each value a map holding productName and price
	 * strings; read by mPurchaseListener for payment tracking, and recreated empty by each init
	 * call.
	 */
	public static HashMap<String, HashMap> productMap;//productID, productName, productPrice,

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static JapanSdk getApi() {
		if (japanSdk == null)
			japanSdk = new JapanSdk();

		return japanSdk;
	}


	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(tag, "Query inventory finished.");
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(tag, "Query inventory was successful.");

			// Consume every purchase still owned, without checking the developer payload
			Log.d(tag, "We have purchase not be consumed. Consuming it.");
			// Each owned purchase is consumed, and each successful consume reaches
			// callbackToServer, so purchases left over from an earlier session are reported in the
			// same way as new ones.
			List<Purchase> purchase = inventory.getAllPurchases();

			for(int i = 0;i < purchase.size(); i++) {
				Purchase node = purchase.get(i);
				mHelper.consumeAsync(node, mConsumeFinishedListener);
			}

			return;
		}
	};


	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(tag, "Purchase finished: " + result + ", purchase: " + purchase);

			if (mHelper == null)
				return;

			if (result.isFailure()) {
				// A failed purchase sends PayFail with an empty JSON object and starts no
				// consumption.
				JapanU3dCallback.callback("PayFail", 0, new JSONObject());
				return;
			}

			String productID = purchase.getSku();
			try {
				// Reads the name and price stored by japanPay; a product missing from productMap
				// or a non-numeric price throws here, is only reported through complain, and
				// consumption still goes ahead. For example, price "480" is tracked as 480.0 JPY
				// with quantity 1.
				Track.payment((String) productMap.get(productID).get("productName"),
						Float.parseFloat((String) productMap.get(productID).get("price")),
						"JPY",
						1);
			}catch (Exception e){
				complain("track error: "+e);
			}
			Log.d(tag, "Purchase successed. Starting product consumption.");
			// The consume listener, not this one, is what sends the purchase to the server.
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	};


	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(tag, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			// Only a successful consume leads to the server report and the Pay callback; a failed
			// consume sends PayFail instead.
			if (result.isSuccess()) {
				Log.d(tag, "Consumption successful. Provisioning.");
				JapanSdk.this.callbackToServer(purchase);
			} else {
				JapanU3dCallback.callback("PayFail", 0, new JSONObject());
				complain("Error while consuming: " + result);
			}

			Log.d(tag, "End consumption flow.");
		}
	};

	public void init() {
		try {
			productMap = new HashMap<String, HashMap>();
			// Built on the current Unity activity, the same activity later used for
			// launchPurchaseFlow and for alerts.
			mHelper = new IabHelper(UnityPlayer.currentActivity,
					base64EncodedPublicKey);

			// enable debug logging (for a production application, you should set this to false).
			mHelper.enableDebugLogging(true);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			Log.d(tag, "Starting setup.");
			// Setup is asynchronous; the inventory query starts only from this callback, after
			// setup has succeeded.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d(tag, "--------------Setup finished.");
				
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						complain("Problem setting up in-app billing: " + result);
						return;
					}
					// Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
					if (mHelper == null)
						return;

					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});

		} catch (Exception e) {
			Log.e(tag, e.toString());
			// The exception is rethrown after logging, so a failure to create the helper reaches
			// the caller, with productMap already recreated.
			throw e;
		}
	}


	/**
	 * Parses the purchase result intent itself and always reports the outcome to
	 * mPurchaseListener; returns false only for a foreign request code, and true even when the
	 * data is missing or cannot be parsed.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PAY_REQUEST) {
			return false;
		}

		mHelper.checkNotDisposed();
		mHelper.checkSetupDone("handleActivityResult");

		// end of async purchase operation that started on launchPurchaseFlow
		mHelper.flagEndAsync();

		// A null intent is reported as a bad-response failure rather than thrown, so the listener
		// sends PayFail.
		if (data == null) {
			IabResult result = new IabResult(IabHelper.IABHELPER_BAD_RESPONSE, "Null data in IAB result");
			if (mPurchaseListener != null) {
				mPurchaseListener.onIabPurchaseFinished(result, null);
			}
			return true;
		}

		int responseCode =  mHelper.getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		// Success needs both RESULT_OK and billing response 0; after that, the purchase JSON and
		// its signature must both be present and parse into a Purchase.
		if (resultCode == Activity.RESULT_OK && responseCode == 0) {
			if (purchaseData == null || dataSignature == null) {
				IabResult result = new IabResult(IabHelper.IABHELPER_UNKNOWN_ERROR,
						"IAB returned null purchaseData or dataSignature");
				if (mPurchaseListener != null) {
					mPurchaseListener.onIabPurchaseFinished(result, null);
				}
				return true;
			}

			Purchase purchase = null;
			try {
				purchase = new Purchase(IabHelper.ITEM_TYPE_INAPP, purchaseData, dataSignature);
			} catch (JSONException e) {
				e.printStackTrace();
				IabResult result = new IabResult(IabHelper.IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				if (mPurchaseListener != null) {
					mPurchaseListener.onIabPurchaseFinished(result, null);
				}
				return true;
			}

			if (mPurchaseListener != null) {
				mPurchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
			}
		}
		else if (resultCode == Activity.RESULT_OK) {
			// result code was OK, but in-app billing response was not OK.
			if (mPurchaseListener != null) {
				// The non-zero billing code is passed through, so IabResult appends its
				// description from getResponseDesc to the message.
				IabResult result = new IabResult(responseCode, "Problem purchashing item.");
				mPurchaseListener.onIabPurchaseFinished(result, null);
			}
		}
		else if (resultCode == Activity.RESULT_CANCELED) {
			// Cancellation, like any other unexpected result code below, ends as a failure result
			// and therefore PayFail.
			IabResult result = new IabResult(-1005, "User canceled.");
			if (mPurchaseListener != null) {
				mPurchaseListener.onIabPurchaseFinished(result, null);
			}
		}
		else {
			IabResult result = new IabResult(-1006, "Unknown purchase response.");
			if (mPurchaseListener != null) {
				mPurchaseListener.onIabPurchaseFinished(result, null);
			}
		}
		return true;
	}


	// Returns -1 without a billing helper, 0 if not handled, 1 if handled
	public int onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (mHelper == null)
			return -1;

		// Pass on the activity result to the helper for handling
		if (!handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			return 0;
		}

		Log.d(tag, "onActivityResult handled by IABUtil.");
		return 1;
	}

	public void japanPay(final String productID, String buyCount, String totalPrice, String productName, String productDesc , String gseId,String payCallbackUrl,final String extraInfo) {
		Log.d(tag, "Launching purchase flow for gas.");
		if (mHelper == null)
			return;


		// Only the first name and price seen for a product id are kept; later calls with another
		// price for the same id do not replace them.
		if(!productMap.containsKey(productID)) {
			HashMap<String, String> newMap = new HashMap<String, String>();
			newMap.put("productName", productName);
			newMap.put("price", totalPrice);
			productMap.put(productID, newMap);
		}

		//使用UI线程，而非JNI线程
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// extraInfo goes in as the last argument of launchPurchaseFlow and is read back in
				// callbackToServer through getDeveloperPayload, where its pipe-separated fields
				// supply the uid, channel, amount and report URL.
				mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, productID, PAY_REQUEST, mPurchaseListener, extraInfo);
			}
		});

	}
	
	
	/**
	 * Runs on a new thread so the HTTP post does not block the billing callback that calls it.
	 */
	void callbackToServer(final Purchase purchase) {
    //TODO 需要验签名
		new Thread(new Runnable() {
			@Override
			public void run() {
				String uid =  "";
				String channel_id =  "";
				String pay_amount =  "";
				String url =  "";
				//decode
				String extra_info = purchase.getDeveloperPayload();
				Log.w(tag, "purchase.getDeveloperPayload :  "+extra_info);

				try {
					// Needs at least seven fields: indices 1, 4, 5 and 6 become uid, channel_id,
					// pay_amount and url. For example, a|u1|b|c|ch2|480|dest gives u1, ch2, 480
					// and dest. Fewer fields or a null payload throw, which is logged and leaves
					// the remaining values empty.
					String extra[] = extra_info.split(extraInfoSplit);

					uid =  extra[1];
					channel_id =  extra[4];
					pay_amount =  extra[5];
					url =  extra[6];
				}catch (Exception e) {
					complain("Error while decode developerPayload: " + extra_info);
				}

				// An empty URL, whether from a short payload or an empty seventh field, ends in
				// PayFail and no post.
				if(url.isEmpty()){
					JapanU3dCallback.callback("PayFail", 0, new JSONObject());
					complain("Error while consuming with purchase callbackUrl is empty" );
					return;
				}

				// pay_status is fixed at 1, and pay_time is the purchase time written as a decimal
				// string.
				Map<String, String> dataMap = new HashMap<String, String>();
				dataMap.put("channel_id", channel_id);
				dataMap.put("extra_info", extra_info);
				dataMap.put("order_sn", purchase.getOrderId());
				dataMap.put("pay_amount", pay_amount);
				dataMap.put("pay_status", "1");
				dataMap.put("pay_time", Long.toString(purchase.getPurchaseTime()));
				dataMap.put("uid", uid);
				dataMap.put("oauth_signature", purchase.getSignature());
				dataMap.put("googleJson", purchase.getOriginalJson());
				String qureyStringData = HttpHelper.urlEncodeUTF8(dataMap);

				// The handler only logs; the Pay callback below is sent whatever the post's
				// outcome.
				HttpHelper.sendPost(url, qureyStringData,new HttpHelper.Handler() {
					@Override
					public void OnError(Exception e) {
						complain("Error while posting data to server" + e);
					}

					@Override
					public void OnSuccess(String msg) {
						//nothing to do now
						Log.w(tag, "post pay data to server success, and return msg is: "+msg);
					}
				});

				// Unity receives the order id, the amount and the raw payload; if building this
				// JSON throws, no callback is sent at all.
				JSONObject jsonObject=new JSONObject();
				try {
					jsonObject.put("order_sn",purchase.getOrderId());
					jsonObject.put("order_price", pay_amount);
					jsonObject.put("extra_info", extra_info);
				} catch (Exception e) {
					return;
				}
				JapanU3dCallback.callback("Pay", 0, jsonObject);

			}
		}).start();
	}

	// Verifies the developer payload of a purchase.
	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

	/**
	 * Called from billing callbacks and from the background reporting thread, so the alert is
	 * posted to the UI thread rather than shown directly.
	 */
	void complain(final String message) {
		Log.e(tag, "**** JapanSdk Error: " + message);
		if (isDebug) {
			Runnable r =new Runnable() {
				@Override
				public void run() {
					alert("Error: " + message);
				}
			};
			RunOnUIThread(r);
		}
	}

	/**
	 * Must run on the UI thread; complain reaches it only through RunOnUIThread.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(UnityPlayer.currentActivity);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(tag, "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * 支付接口
	 * 
	 * @param productID
	 *        商品id
	 * @param buyCount
	 *        购买数量
	 * @param totalPrice
	 *        总价格
	 * @param productName
	 *        商品名称
	 * @param productDesc
	 *        商品描述(禁用)
	 * @param gseId
	 *        游戏服务器id
	 * @param payCallbackUrl(禁用)
	 *        回调接口地址
	 * @param extraInfo
	 *        额外信息
	 */
	public static void pay(String productID, String buyCount, String totalPrice, String productName, String productDesc,
			String gseId, String payCallbackUrl, String extraInfo) {
		JapanSdk.getApi().japanPay(productID, buyCount, totalPrice, productName, productDesc, gseId, payCallbackUrl, extraInfo);
	}


	/**
	 * 数据采集
	 * 
	 * @param eventIdentifier
	 *        事件标识
	 * @param unused
	 *        未使用
	 */
	public static void sdkDataTracking(String eventIdentifier, String unused) {
		  Log.d(tag, "sdkDataTracking :  "+eventIdentifier);
		try {
			// eventIdentifier must be a base-10 integer; anything else throws
			// NumberFormatException, which is logged, and no event is sent.
			final int id = Integer.parseInt(eventIdentifier,10);
			Runnable r =new Runnable() {
				@Override
				public void run() {
					Track.event(id);
				}
			};
			RunOnUIThread(r);
		}catch (Exception e){
			Log.e(tag, e.getMessage());
		}
	}

	/**
	 * Posts to the UI thread of the current Unity activity; used for tracking events and debug
	 * alerts.
	 */
	private static void RunOnUIThread(Runnable runnable){
		UnityPlayer.currentActivity.runOnUiThread(runnable);
	}

}
