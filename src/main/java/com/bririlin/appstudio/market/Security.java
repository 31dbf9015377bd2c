package com.bririlin.appstudio.market;

import android.text.TextUtils;
import android.util.Base64;

import com.bririlin.appstudio.billing.PurchaseState;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks that the purchase data the store sends was signed with the app's
 * store key and answers a request of ours (nonce), so that forged or replayed
 * purchases are refused.
 */
public class Security {
	private static final String TAG = Security.class.getSimpleName();
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	private static final SecureRandom RANDOM = new SecureRandom();

	/** The nonces sent with requests that the store has not yet answered. */
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	/**
	 * A purchase whose signed data was verified.
	 */
	public static class VerifiedPurchase {
		public PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;

		public VerifiedPurchase(PurchaseState purchaseState, String notificationId,
				String productId, String orderId, long purchaseTime, String developerPayload) {
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
		}
	}

	/** A new nonce, remembered until the answer that carries it is checked. */
	public static long generateNonce() {
		long nonce = RANDOM.nextLong();
		synchronized (sKnownNonces) {
			sKnownNonces.add(nonce);
		}
		return nonce;
	}

	public static void removeNonce(long nonce) {
		synchronized (sKnownNonces) {
			sKnownNonces.remove(nonce);
		}
	}

	public static void removeIntNonce(int nonce) {
		removeNonce((long) nonce);
	}

	public static boolean isNonceKnown(long nonce) {
		synchronized (sKnownNonces) {
			return sKnownNonces.contains(nonce);
		}
	}

	/**
	 * Checks a V2 PURCHASE_STATE_CHANGED answer: its signature, then its nonce
	 * (which is used up), and returns its orders, or null if it fails a check.
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchaseV2(String signedData, String signature) {
		if (!verify(signedData, signature)) {
			return null;
		}
		ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
		try {
			JSONObject jObject = new JSONObject(signedData);
			long nonce = jObject.optLong("nonce");
			if (!isNonceKnown(nonce)) {
				Log.w(TAG, "Nonce not found: " + nonce);
				return null;
			}
			removeNonce(nonce);
			JSONArray orders = jObject.optJSONArray("orders");
			int count = (orders == null) ? 0 : orders.length();
			for (int i = 0; i < count; i++) {
				JSONObject order = orders.getJSONObject(i);
				PurchaseState state = PurchaseState.getStateForGooglePlayStateCode(order.getInt("purchaseState"));
				String notificationId = order.has("notificationId") ? order.getString("notificationId") : null;
				purchases.add(new VerifiedPurchase(state, notificationId, order.getString("productId"),
						order.optString("orderId", ""), order.getLong("purchaseTime"),
						order.optString("developerPayload", null)));
			}
		} catch (JSONException e) {
			Log.e(TAG, "Bad purchase data: " + e.getMessage());
			return null;
		}
		return purchases;
	}

	/** True if the V3 purchase data was signed with the app's store key. */
	public static boolean verifyPurchaseV3(String signedData, String signature) {
		return verify(signedData, signature);
	}

	/**
	 * Verifies signedData against its base64 signature with the public key in
	 * Constants.MARKET_ENCODED_PUBLIC_KEY. Without a key, data or signature
	 * nothing verifies.
	 */
	private static boolean verify(String signedData, String signature) {
		String encodedKey = Constants.MARKET_ENCODED_PUBLIC_KEY;
		if (TextUtils.isEmpty(encodedKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.w(TAG, "Purchase not verified: no store key, data or signature");
			return false;
		}
		try {
			byte[] keyBytes = Base64.decode(encodedKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
					.generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				Log.w(TAG, "Signature does not match the purchase data");
				return false;
			}
			return true;
		} catch (Exception e) {
			// a malformed key or signature, or no RSA here: the purchase is not verified
			Log.e(TAG, "Purchase not verified: " + e);
			return false;
		}
	}
}
