/*
 * Stand-in for the outside payment service that BuyConfirmListener asks when a purchase is
 * confirmed. No payment library is named by the code and none can be reached here, so this
 * stand-in answers unpaid. Only a test's own call to setPaidForTest may make it answer paid.
 */
package com.pay;

public class PaymentService {
	private static boolean paid = false;

	/** Asks the service whether the purchase was paid. */
	public static boolean pay() {
		return paid;
	}

	/** For tests only: sets the answer of pay(). */
	public static void setPaidForTest(boolean isPaid) {
		paid = isPaid;
	}
}
