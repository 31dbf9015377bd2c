package com.bririlin.appstudio.market;

/**
 * Values of the Google Play billing protocol.
 */
public class BillingConstants {

	/** The request id that a request returns when the store gave it none. */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	/**
	 * The response codes of the store, in the store's own numbering: the
	 * ordinal of each is the number the store sends.
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR,
		ITEM_ALREADY_OWNED;

		/** The code for the store's number; an unknown number is RESULT_ERROR. */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}
}
