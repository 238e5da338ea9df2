/*
 * Runs the subscription shop screen. A subscribed user sees the first subscription's next
 * expiration date; anyone else gets a background query to the in-app billing service held by
 * MainActivity, and the price then goes on the buy button. Buy, restore and the legal links each
 * first show a ParentalControlFragment and act only from its success callback. A purchase starts a
 * buy intent with request code 1001 and a fresh random payload, and onActivityResult accepts the
 * result only when that payload comes back unchanged.
 */
package br.com.belvizo.bigquestions.oxford.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.belvizo.bigquestions.R;
import br.com.belvizo.bigquestions.oxford.MyApplication;
import br.com.belvizo.bigquestions.oxford.activities.MainActivity;
import br.com.belvizo.bigquestions.oxford.helpers.AudioHelper;
import br.com.belvizo.bigquestions.oxford.helpers.FirebaseDatabaseManager;
import br.com.belvizo.bigquestions.oxford.helpers.RandomString;
import br.com.belvizo.bigquestions.oxford.helpers.subscription.ZUSubscription;
import br.com.belvizo.bigquestions.oxford.helpers.subscription.ZUSubscriptionManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopFragment extends Fragment {

    /**
     * Item type and API version sent with the buy request; loadSubscriptions passes the same
     * values as literals.
     */
    public static final String INAPP_ITEM_TYPE = "subs";
    public static final int INAPP_API_VERSION = 3;

    /**
     * Billing response codes this fragment reacts to; any other code from getBuyIntent leaves the
     * screen as it is.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private View shopLayout, subscribedLayout, loadingView;
    private TextView subsValid, shopBtn;
    /**
     * Random developer payload made for the latest buy request; a purchase result is accepted only
     * if it carries this exact value back.
     */
    private String payLoad;
    /**
     * SKU, price text and currency hold the last entry of the details list read in
     * readResponseList; SKU stays null until a list has been read, and subscribe sends whatever it
     * holds.
     */
    private String SKU, priceTxt, currency;
    /**
     * Price in millionths of the currency unit, as the billing service reports it, e.g. 4990000
     * for 4.99.
     */
    private int priceNum;
    /**
     * Written by loadSubscriptions on the worker thread and read in onPostExecute to choose
     * between showing the price and the error dialog.
     */
    private boolean isPriceLoaded;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_shop, container, false);

        shopBtn = ((TextView)root.findViewById(R.id.shop_btn));
        shopBtn.setOnClickListener(onClickBuy());

        loadingView = root.findViewById(br.com.belvizo.oxford.bigquestions.R.id.onLoading);

        root.findViewById(R.id.restore_btn).setOnClickListener(onClickRestore());
        // Each legal page opens only after the parental check passes; see
        // onClickExternalLinkListener.
        root.findViewById(R.id.terms).setOnClickListener(onClickExternalLinkListener("http://www.studio.example/big-questions/en/tou/"));
        root.findViewById(R.id.privacy).setOnClickListener(onClickExternalLinkListener("http://www.studio.example/privacy/"));
        root.findViewById(R.id.data).setOnClickListener(onClickExternalLinkListener("http://www.studio.example/big-questions/en/data-policy/"));

        shopLayout = root.findViewById(R.id.shopLayout);
        subscribedLayout = root.findViewById(R.id.subscribedLayout);
        subsValid = ((TextView)root.findViewById(R.id.subsValid));

        return root;
    }

    @Override
    public void onStart() {
        // Runs on every start, so coming back to the fragment refreshes it: a subscribed user sees
        // the expiration date, anyone else triggers a new details query.
        super.onStart();

        if(ZUSubscriptionManager.getInstance().isSubscribed()){
            shopLayout.setVisibility(View.GONE);
            subscribedLayout.setVisibility(View.VISIBLE);
            loadingView.animate().alpha(0.0f);
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
            // Any failure reading the date, such as an empty subscription list, is only logged and
            // the date text keeps its layout value.
            try {
                Date expDate = ZUSubscriptionManager.getInstance().getObjects().get(0).getNextExpirationDate();
                subsValid.setText(dateFormat.format(expDate));

            } catch (Exception pre) {
                pre.printStackTrace();
            }

        } else {
            // The details query is a blocking call, so it runs in an AsyncTask off the main
            // thread.
            new DownloadInfoTask().execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 1001 is the request code subscribe passes to startIntentSenderForResult; results without
        // a data intent are ignored.
        if (requestCode == 1001 && data != null) {

            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String payload = jo.getString("developerPayload");

                    // A payload that differs from the one made in subscribe drops the result
                    // without touching any subscription or closing the screen.
                    if(payload.equals(payLoad)) {

                        int purchaseState = jo.getInt("purchaseState");
                        long purchaseTime = jo.getLong("purchaseTime");



                        // A purchaseState of 0 means purchased. The purchase time is given to
                        // activation before buidExpirationDate runs, and the subscription is
                        // written to the database only after that call.
                        if (purchaseState == 0) {
                            //Esse código é executado quando a compra foi bem sucedida.
                            ZUSubscriptionManager.getInstance().activateSubscription(sku, purchaseTime);
                            ZUSubscription zus = ZUSubscriptionManager.getInstance().getSubscription(sku);
                            zus.buidExpirationDate();

                            FirebaseDatabaseManager.getInstance().writeToDb(zus);

                        } else {
                            //Esse códgio é executado quando a compra não foi bem sucedida.
                            ZUSubscriptionManager.getInstance().deactivateSubscription(sku);
                        }

                        ((MainActivity)getActivity()).backButtonPressed();
                    }

                } catch (JSONException e) {
                    // Malformed purchase JSON is only logged; no subscription changes and the
                    // screen stays open.
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Runs on the AsyncTask's worker thread. It asks for details on the id of every known
     * subscription in one call; a non-OK response code or any exception thrown counts as a failed
     * load.
     */
    protected void loadSubscriptions(){

        Bundle querySkus = new Bundle();
        ArrayList<String> skuList = new ArrayList<String>();
        for(ZUSubscription s : ZUSubscriptionManager.getInstance().getObjects()){
            skuList.add(s.getSubID());
        }
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);


        try {

            String packageName = getActivity().getPackageName();
            Bundle skuDetails = ((MainActivity)getActivity()).mService.getSkuDetails(3, packageName, "subs", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {

                isPriceLoaded = true;

                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                readResponseList(responseList);
            }else{

                //Error Loading Products
                isPriceLoaded = false;
            }

        } catch (Exception e) {

            isPriceLoaded = false;
            e.printStackTrace();
        }
    }

    /**
     * Called from the parental check's success callback after a buy click. Each response code is
     * tested on its own: OK launches the purchase UI, already-owned activates locally and closes,
     * error shows a dialog.
     */
    protected void subscribe() {

        MainActivity mainActivity = ((MainActivity)getActivity());
        try {

            String packageName = mainActivity.getPackageName();
            payLoad = new RandomString(36).nextString();
            Bundle buyIntentBundle = mainActivity.mService.getBuyIntent(INAPP_API_VERSION, packageName, SKU, INAPP_ITEM_TYPE, payLoad);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {


                // The purchase UI reports back through onActivityResult with request code 1001.
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0, null);

            } if(response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {

                /*
                *   The user already owns this subscription:
                *   activate it locally and store it in Firebase.
                    */


                ZUSubscriptionManager.getInstance().activateSubscription(SKU);
                ZUSubscription zus = ZUSubscriptionManager.getInstance().getSubscription(SKU);
                FirebaseDatabaseManager.getInstance().writeToDb(zus);

                // Closes the shop after the already-owned path; the purchase path in
                // onActivityResult uses backButtonPressed instead.
                mainActivity.onClickClose(null);
            }
            if(response == BILLING_RESPONSE_RESULT_ERROR) {

                // The dialog shows the constant's name as its message and can be dismissed with
                // back or a tap outside.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("BILLING_RESPONSE_RESULT_ERROR");
                builder.setCancelable(true);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Each entry is a JSON string. Every entry's period goes to the manager, but the fields keep
     * only the last entry's SKU and price. An exception in any entry stops the loop, and the
     * entries before it stay applied.
     */
    protected void readResponseList(ArrayList<String> responseList) {

        try {
            for (String thisResponse : responseList) {
                JSONObject object = new JSONObject(thisResponse);
                SKU = object.getString("productId");
                String price = object.getString("price");
                int priceNum = object.getInt("price_amount_micros");
                String currency = object.getString("price_currency_code");
                String period = object.getString("subscriptionPeriod");

                ZUSubscriptionManager.getInstance().setSubscriptionPeriod(SKU, period);

                priceTxt = price;
                this.priceNum = priceNum;
                this.currency = currency;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private class DownloadInfoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute(){

        }

        @Override
        protected Void doInBackground(Void... params) {

            loadSubscriptions();
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread; isAdded skips all UI work if the fragment was
            // detached while the query ran.
            if(isAdded()){

                if(isPriceLoaded){
                    //Prices loaded, call didFinishLoading method
                    didFinishLoading();
                }else{

                    //Error Loading Products
                    try {

                        new AlertDialog.Builder(MyApplication.getContext())
                                .setMessage(
                                        "Purchase restore failed. Please try again.")
                                .show();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void didFinishLoading(){


        // Puts the localized price text before a fixed monthly suffix, e.g. a price text of
        // "$4.99" gives "$4.99/month".
        shopBtn.setText(String.format("%s/month", priceTxt));

        shopBtn.setVisibility(View.VISIBLE);
        shopBtn.animate().alpha(1.0f);
        loadingView.animate().alpha(0.0f);

    }

    /**
     * The click only shows the parental check in the parental frame; subscribe runs when that
     * check reports success. The transaction goes on the back stack as "parental" so back removes
     * the check.
     */
    private View.OnClickListener onClickBuy(){

        return  new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Fragment frag = new ParentalControlFragment();
                ((ParentalControlFragment)frag).setSuccessListener(new Runnable() {
                    @Override
                    public void run() {
                        AudioHelper.getInstance(getContext()).playAudio(R.raw.btn_forward);
                        subscribe();
                    }
                });
                getChildFragmentManager().beginTransaction().replace(br.com.belvizo.oxford.bigquestions.R.id.parental_frame, frag, "parental").addToBackStack("parental").commit();
            }
        };
    };

    /**
     * Restore first reloads saved subscription data from the database, then validates locally;
     * only if no subscription is valid afterwards does it ask the billing service to restore
     * purchases.
     */
    private View.OnClickListener onClickRestore(){

        return  new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                AudioHelper.getInstance(getContext()).playAudio(R.raw.btn_forward);
                Fragment frag = new ParentalControlFragment();
                ((ParentalControlFragment)frag).setSuccessListener(new Runnable() {
                    @Override
                    public void run() {
                        Runnable onFinishLoading = new Runnable() {
                            @Override
                            public void run() {

                                // Runs as the readFromDb callback, so validation sees the data
                                // just loaded.
                                ZUSubscriptionManager.getInstance().validateSubscriptions();

                                if(ZUSubscriptionManager.getInstance().isSubscribed()){
                                    //Sub already ok, exits

                                    new android.app.AlertDialog.Builder(getActivity())
                                            .setTitle("Subscription restored")
                                            .setPositiveButton(android.R.string.ok, null).create().show();
                                    ((MainActivity)getActivity()).backButtonPressed();

                                } else {

                                    //Sub invalid, must call restore services
                                    ZUSubscriptionManager.getInstance().restorePurchases(((MainActivity)getActivity()).mService, new ZUSubscriptionManager.OnRestorePurchasesListener() {
                                        @Override
                                        public void onSuccess() {
                                            ((MainActivity) getActivity()).backButtonPressed();
                                        }

                                        @Override
                                        public void onFail() {

                                            AlertDialog alert = new AlertDialog.Builder(MyApplication.getContext())
                                                    .setMessage(
                                                            "Purchase restore failed. Please try again.")
                                                    .show();
                                        }
                                    });

                                }
                            }
                        };
                        // The database read starts only after the parental check succeeds; the
                        // rest of the restore flow waits for its callback.
                        FirebaseDatabaseManager.getInstance().readFromDb(onFinishLoading);
                    }});
                getChildFragmentManager().beginTransaction().replace(br.com.belvizo.oxford.bigquestions.R.id.parental_frame, frag, "parental").addToBackStack("parental").commit();
            }
        };
    };

    /**
     * Opens the url in a custom tab with a black toolbar that hides while scrolling, again only
     * behind the parental check.
     */
    private View.OnClickListener onClickExternalLinkListener(final String url){

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioHelper.getInstance(getContext()).playAudio(R.raw.btn_forward);
                ParentalControlFragment f = new ParentalControlFragment();
                f.setSuccessListener(new Runnable() {
                    @Override
                    public void run() {
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        builder.setToolbarColor(getResources().getColor(R.color.black));
                        builder.enableUrlBarHiding();
                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
                    }
                });
                // Unlike the buy and restore transactions this one fades in and out and commits
                // allowing state loss, so it does not throw if the activity has already saved its
                // state.
                getChildFragmentManager().beginTransaction().addToBackStack("parental").setCustomAnimations(R.anim.fade_up, R.anim.fade_close, R.anim.fade_up, R.anim.fade_close).replace(br.com.belvizo.oxford.bigquestions.R.id.parental_frame, f, "parental").commitAllowingStateLoss();

            }

        };
    }

}
