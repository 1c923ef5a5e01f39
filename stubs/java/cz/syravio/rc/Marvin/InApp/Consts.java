package cz.syravio.rc.Marvin.InApp;

/**
 * Part of the in-app billing stand-in (billing is not rebuilt here): the answer codes the app's
 * observer compares.
 */
public class Consts {
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}
}
