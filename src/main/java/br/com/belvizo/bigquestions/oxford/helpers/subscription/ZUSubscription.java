/*
 * Holds one subscription plan. Its title, id and order come from a JSON object at construction,
 * while the payment time, period code and active flag are set afterwards by the caller.
 * buidExpirationDate adds the period code, one of the ISO-8601 style constants, to the last
 * payment time to give the date that getNextExpirationDate returns. setExpirationDate sets that
 * date directly instead. Until one of those two runs, the expiration date stays null.
 */
package br.com.belvizo.bigquestions.oxford.helpers.subscription;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ZUSubscription {
	public static final String SIX_MONTHS = "P6M";
	public static final String ONE_MONTH = "P1M";
	public static final String ONE_WEEK = "P1W";
	public static final String THREE_MONTHS = "P3M";
	public static final String ONE_YEAR = "P1Y";
	
	private Date expirationDate;
	private String title;
	private String subID;
	private int order;

	private long lastPaymentDate;
	private String subscriptionPeriod;
	private boolean isActive;
	
	/**
	 * A missing or mistyped key stops the assignments at that point and is only printed, so the
	 * later fields keep their defaults: null strings and order 0.
	 */
	public ZUSubscription(JSONObject object) {
		try {
			this.title = object.getString("title");
			this.subID = object.getString("subscriptionID");
			this.order = object.getInt("order");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getTitle() {
		return title;
	}

	public String getSubID() {
		return subID;
	}
	
	public long getLastPaymentDate() {
		return lastPaymentDate;
	}

	public void setLastPaymentDate(long lastPaymentDate) {
		this.lastPaymentDate = lastPaymentDate;
	}

	public String getSubscriptionPeriod() {
		return subscriptionPeriod;
	}

	public void setSubscriptionPeriod(String subscriptionPeriod) {
		this.subscriptionPeriod = subscriptionPeriod;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public Date getNextExpirationDate() {
		return expirationDate;
	}

	/* Calculates and build the expiration
	 * date based on lastPaymentDate + 
	 * subscriptionPeriod.
	 * This method must be called always after 
	 * last payment date changes
	 * 
	 * */
	public void buidExpirationDate() {
		// Example: a payment on Jan 31 with P1M gives Feb 28 or 29, because Calendar.add clamps
		// the day to the month's length. An empty or unrecognized period falls to default and
		// leaves the expiration equal to the payment time. The period must not be null, since
		// switching on a null String throws NullPointerException.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getLastPaymentDate());
		
		switch (getSubscriptionPeriod()) {
			case ZUSubscription.ONE_WEEK:
				calendar.add(Calendar.WEEK_OF_YEAR, 1);
				break;
			case ZUSubscription.ONE_MONTH:
				calendar.add(Calendar.MONTH, 1);
				break;
			case ZUSubscription.THREE_MONTHS:
				calendar.add(Calendar.MONTH, 3);
				break;
			case ZUSubscription.SIX_MONTHS:
				calendar.add(Calendar.MONTH, 6);
				break;
			case ZUSubscription.ONE_YEAR:
				calendar.add(Calendar.YEAR, 1);
				break;
			default:
				break;
		}
		expirationDate = calendar.getTime();
	}

	public void setExpirationDate(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		expirationDate = calendar.getTime();
	}
}
