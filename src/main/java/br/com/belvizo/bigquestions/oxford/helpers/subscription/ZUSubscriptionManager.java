/*
 * Keeps one shared list of subscription plans read from the subscriptions.json asset, and restores
 * each plan's payment time, period and active flag from a SharedPreferences file named after its
 * id. Activation writes the payment time, period and flag back to that file, while deactivation
 * writes only the flag, so the last payment and period survive. restorePurchases turns the billing
 * service's owned subscriptions into activate or deactivate calls, while the two validate methods
 * decide from locally stored dates.
 */
package br.com.belvizo.bigquestions.oxford.helpers.subscription;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;

import br.com.belvizo.bigquestions.oxford.MyApplication;
import br.com.belvizo.bigquestions.oxford.helpers.FileHelper;
import br.com.belvizo.bigquestions.oxford.helpers.FirebaseDatabaseManager;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZUSubscriptionManager {
	public interface OnRestorePurchasesListener{
		public void onSuccess();
		public void onFail();
	}

	private static ZUSubscriptionManager instance;

	private ArrayList<ZUSubscription> objects;

	/**
	 * Creates the manager lazily on first call. The constructor reads assets and preferences, so
	 * MyApplication's context must already be available.
	 */
	public static ZUSubscriptionManager getInstance() {
		if (instance == null) {
			instance = new ZUSubscriptionManager();
		}
		return instance;
	}

	private ZUSubscriptionManager() {
		load();
	}


	private void load() {
		objects = new ArrayList<ZUSubscription>();
		try {
			// A parse error stops adding plans at that entry but keeps the ones read so far; those
			// still get their stored state below.
			JSONArray array = new JSONArray(FileHelper.loadJSONFromAssets("subscriptions.json"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				ZUSubscription obj = new ZUSubscription(o);
				objects.add(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SharedPreferences preferences;
		for (ZUSubscription obj : objects) {
			preferences = MyApplication.getContext().getSharedPreferences(obj.getSubID(), 
					Context.MODE_PRIVATE);
			// A plan that was never saved gets payment time 0, an empty period and inactive.
			obj.setLastPaymentDate(preferences.getLong("lastPaymentDate", 0));
			obj.setSubscriptionPeriod(preferences.getString("subscriptionPeriod", ""));
			obj.setActive(preferences.getBoolean("isActive", false));
		}
	}
	
	public boolean isSubscribed() {
		for (ZUSubscription o : objects) 
			if (o.isActive()) 
				return true;
		return false;
	}
	
	public ZUSubscription getSubscription(String subscriptionID) {
		for (ZUSubscription sub : objects) {
			if (sub.getSubID().equals(subscriptionID)) {
				return sub;
			}
		}
		// When no id matches, the first plan is returned, which requires at least one loaded plan.
		return objects.get(0);
	}
	
	public void validateSubscriptions() {
		for (ZUSubscription obj : objects) {
			// Plans are walked in file order. The first one whose expiration date is still in the
			// future is activated and ends the loop, leaving later plans unchanged. Earlier plans,
			// and every plan when none qualifies, are deactivated, including those with a null
			// expiration date.
			if (obj.getNextExpirationDate() != null &&
					Calendar.getInstance().getTime().before(obj.getNextExpirationDate())) {
				activateSubscription(obj);
				return;
			}
			deactivateSubscription(obj);
		}
	}

	public void validateActiveSubscriptions() {
		Calendar calendar;
		Date today;
		Date lastDateWithGracePeriod;
		for (ZUSubscription obj : objects) {
			// Only active plans with a stored payment time are checked, and their end is
			// recomputed as in buidExpirationDate. Example: paid Mar 1 with P1W ends Mar 8; after
			// that moment the plan is deactivated, otherwise activation re-saves it.
			if (obj.isActive() && obj.getLastPaymentDate() > 0) {
				today = Calendar.getInstance().getTime();
				calendar = Calendar.getInstance();
				calendar.setTimeInMillis(obj.getLastPaymentDate());

				switch (obj.getSubscriptionPeriod()) {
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

				lastDateWithGracePeriod = calendar.getTime();

				if (today.after(lastDateWithGracePeriod)) {
					deactivateSubscription(obj);
				} else {
					activateSubscription(obj);
				}
			}
		}
	}

	public void activateSubscription(String subscriptionID, long time) {
		for (ZUSubscription obj : objects) {
			if (obj.getSubID().equals(subscriptionID)) {
				obj.setLastPaymentDate(time);
				activateSubscription(obj);
				return;
			}
		}
	}

	public void activateSubscription(String subscriptionID) {
		for (ZUSubscription obj : objects) {
			if (obj.getSubID().equals(subscriptionID)) {
				activateSubscription(obj);
				return;
			}
		}
	}

	public void activateSubscription(ZUSubscription sub) {
		SharedPreferences preferences = MyApplication.getContext().getSharedPreferences(sub.getSubID(),
				Context.MODE_PRIVATE);
		// commit writes synchronously, so the file is updated before the in-memory flag changes.
		preferences.edit()
		.putLong("lastPaymentDate", sub.getLastPaymentDate())
		.putString("subscriptionPeriod", sub.getSubscriptionPeriod())
		.putBoolean("isActive", true)
		.commit();
		sub.setActive(true);
	}

	public void deactivateSubscription(String subscriptionID) {
		for (ZUSubscription obj : objects) {
			if (obj.getSubID().equals(subscriptionID)) {
				deactivateSubscription(obj);
				return;
			}
		}
	}

	public void deactivateSubscription(ZUSubscription sub) {
		SharedPreferences preferences = MyApplication.getContext().getSharedPreferences(sub.getSubID(),
				Context.MODE_PRIVATE);
		preferences.edit()
		.putBoolean("isActive", false)
		.commit();
		sub.setActive(false);
	}

	public void setSubscriptionPeriod(String subscriptionID, String subscriptionPeriod) {
		for (ZUSubscription obj : objects) {
			if (obj.getSubID().equals(subscriptionID)) {
				obj.setSubscriptionPeriod(subscriptionPeriod);
				return;
			}
		}
	}

	public void resetSubscriptions() {
		for (ZUSubscription obj : objects) {
			deactivateSubscription(obj);
		}

		// The singleton is replaced by a freshly loaded manager, which reads the just-saved
		// inactive flags; this object's own list is not reloaded.
		instance = null;
		instance = new ZUSubscriptionManager();
	}

	public ArrayList<ZUSubscription> getObjects() {
		return objects;
	}

	public void restorePurchases(IInAppBillingService mService, 
			final OnRestorePurchasesListener onFinishListener) {
		try {
			// Queries billing API version 3 for items of type subs with no continuation token; a
			// response code of 0 means success.
			Bundle ownedItems = mService.getPurchases(3, MyApplication.getContext().getPackageName(),
					"subs", null);

			int responseCode = ownedItems.getInt("RESPONSE_CODE");
			if (responseCode == 0) {
				ArrayList<String>  ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				// An empty list means nothing is owned, so every plan is deactivated.
				if (ownedSkus.isEmpty()) {
					for (ZUSubscription obj : objects) {
						deactivateSubscription(obj);
					}
				} else {
					for (int i = 0; i < ownedSkus.size(); ++i) {
						try {
							JSONObject purchaseData = new JSONObject(ownedSkus.get(i));
							String productID = purchaseData.getString("productId");
							int purchaseState = purchaseData.getInt("purchaseState");
							long purchaseTime = purchaseData.getLong("purchaseTime");

							ZUSubscription obj = null ;
							boolean found = false;
							for (ZUSubscription o : objects) {
								if (o.getSubID().equals(productID)) {
									obj = o;
									found = true;
									break;
								}
							}

							// Unknown product id: fall back to the first subscription
							if (!found) obj = objects.get(0);

							// Each purchase resets the plan's payment time and expiration. State 0
							// activates the plan and records it in Firebase, and any other state
							// deactivates it. An entry that fails to parse is skipped, and
							// onSuccess is still reported.
							obj.setLastPaymentDate(purchaseTime);
							obj.buidExpirationDate();
							if (purchaseState == 0) {
								activateSubscription(obj);
								FirebaseDatabaseManager.getInstance().writeToDb(obj);
							} else {
								deactivateSubscription(obj);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				onFinishListener.onSuccess();
			} else {
				// On a billing error the caller is told first, then the stored local state is
				// re-checked by date.
				onFinishListener.onFail();
				getInstance().validateActiveSubscriptions();
				 //Response code is not zero for SUCCESS
			}
		} catch (RemoteException e) {
			onFinishListener.onFail();
			e.printStackTrace();
		}
	}
}
