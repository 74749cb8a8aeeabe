/*
 * Base screen for buying recharge products. On creation it builds a product list whose footer
 * holds a pay button and a discount tip, starts the in-app billing helper and requests the product
 * list for the current account. A server answer appends products to the list the adapter is built
 * on, marks the first row selected, and shows or hides event banners. Row taps update
 * selectedIndex. The billing setup result is stored in setupSucceeded, which onDestroy reads
 * before disposing the helper, and activity results are forwarded to the helper.
 */
package com.pririvan.totalk.ui.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pririvan.totalk.billing.IabHelper;
import com.pririvan.totalk.billing.IabResult;
import com.pririvan.totalk.billing.Purchase;
import com.pririvan.totalk.common.ApiConfig;
import com.pririvan.totalk.common.UserManager;
import com.pririvan.totalk.network.ApiCallback;
import com.pririvan.totalk.network.ApiRequest;
import com.pririvan.totalk.network.HttpClient;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.wallet.ProductAdapter;
import com.pririvan.totalk.view.banner.Banner;
import com.pririvan.totalk.view.banner.BannerAdapter;
import com.pririvan.totalk.vo.ProductVO;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class BaseRechargeActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        IabHelper.OnIabSetupFinishedListener, View.OnClickListener {

    public static final int REQUEST_CODE_RECHARGE = 10001;

    public Banner banner;
    public ListView productList;
    public Button payButton;

    public ProductAdapter productAdapter;
    public List<ProductVO.Product> products;

    /**
     * Index of the chosen product row. It starts at 0 and is changed only by onItemClick, for
     * positions below products.size().
     */
    public int selectedIndex = 0;

    public IabHelper billingHelper;
    /**
     * Copied from the setup result. onDestroy disposes the helper only when this is true, so a
     * helper whose setup failed or has not reported yet is left alone.
     */
    public boolean setupSucceeded = false;
    public String licenseKey;

    /**
     * Sends the account id as the only parameter. Results are appended to the products list the
     * adapter already wraps, so onCreate must create products and productAdapter before calling
     * this.
     */
    private void loadProducts() {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", UserManager.getInstance().getAccountId());
        ((ApiRequest) ((ApiRequest) HttpClient.getInstance().request(ApiConfig.getProductListUrl())).params(params))
                .execute(new ApiCallback<ProductVO>(this, ProductVO.class) {
                    @Override
                    protected void onLoadApiData(ProductVO productVO) {
                        // Both the response and its product list must be non-null. Otherwise the
                        // list stays empty and the banner keeps its layout visibility.
                        if (productVO != null) {
                            if (productVO.getProducts() != null) {
                                products.addAll(productVO.getProducts());
                                // Marks the first row, matching selectedIndex's starting value of
                                // 0.
                                productAdapter.setSelectedPosition(0);
                                showBanners(productVO.getEvents());
                            }
                        }
                    }

                    @Override
                    protected void onNoData(@Nullable String msg, int code) {
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        Logger.error("reqProductList error errorCode:" + errorCode + ", " + errorMessage);
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper is created in onCreate, so this check only matters for results arriving
        // before that point.
        if (billingHelper != null) {
            billingHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);

        banner = findViewById(R.id.banner_layout);
        productList = findViewById(R.id.products_lv);
        // The footer is inflated without a parent and added as an extra list row. Its position
        // therefore equals products.size(), which onItemClick filters out.
        View rechargeFootLv = View.inflate(this, R.layout.recharge_lv_foot, null);
        payButton = rechargeFootLv.findViewById(R.id.pay_choose_btn);
        TextView buyDct = rechargeFootLv.findViewById(R.id.buy_dct_tip);
        // Fills the tip's format placeholder with the user's discount info.
        buyDct.setText(String.format(getString(R.string.buy_dct_tip), UserManager.getInstance().getDctInfo()));
        productList.addFooterView(rechargeFootLv);

        payButton.setOnClickListener(this);
        productList.setOnItemClickListener(this);

        // The adapter receives this same list object, so the later addAll in loadProducts fills
        // the adapter's data.
        products = new ArrayList<>();
        productAdapter = new ProductAdapter(this, products);
        productList.setAdapter(productAdapter);


        billingHelper = new IabHelper(this);
        // Setup reports back through onIabSetupFinished on this activity, while the product
        // request below runs independently.
        billingHelper.startSetup(this);

        loadProducts();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (billingHelper != null) {
            if (setupSucceeded) billingHelper.dispose();
        }


        if (banner != null) {
            banner.release();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(products == null){
            return;
        }

        // Example: with 3 products the footer sits at position 3, so tapping it keeps the previous
        // selection.
        if (position < products.size()) {
            selectedIndex = position;
            productAdapter.setSelectedPosition(selectedIndex);
        }
    }

    public IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {

        }
    };

    @Override
    public void onIabSetupFinished(IabResult result) {
        setupSucceeded = result.isSuccess();
        if (setupSucceeded) {
            try {
                // If another asynchronous helper operation is running, the exception is only
                // printed and no query is made.
                billingHelper.queryPurchasesAsync(purchaseListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        } else {
            Logger.error("onIabSetupFinished: " + result.toString());
        }
    }

    private void showBanners(List<ProductVO.Event> events) {
        // The banner is made visible first and hidden again when there are no events. Auto play
        // starts only with two or more events.
        banner.setVisibility(View.VISIBLE);
        if(events != null && events.size() > 0){
            EventBannerAdapter bannerAdapter = new EventBannerAdapter(this);
            bannerAdapter.setEvents(events);
            banner.setIndicator(R.drawable.no_selected_dot, R.drawable.selected_dot)
                    .setBannerAdapter(bannerAdapter)
                    .setAutoPlay(events.size() > 1).start();
        }else {
            banner.setVisibility(View.GONE);
        }
    }

    public void setPayButtonEnabled(boolean enabled) {
        if (payButton != null) payButton.setEnabled(enabled);
    }

    /**
     * Inner class, so onClick can use the activity's package manager and startActivity.
     */
    public class EventBannerAdapter extends BannerAdapter<ProductVO.Event> implements View.OnClickListener {

        private List<ProductVO.Event> events;

        private Context context;

        EventBannerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void setEvents(List<ProductVO.Event> events) {
            super.setEvents(events);
            // Kept locally because getCount and createBannerView read the list directly.
            this.events = events;
        }

        @Override
        public int getCount() {
            // With more than one event the base count is used. Otherwise one page is reported, and
            // showBanners attaches this adapter only when at least one event exists.
            if(events != null && events.size() > 1){
                return super.getCount();
            }
            return 1;
        }

        @Override
        public void onClick(View v) {
            // The tag holds the event URL set in createBannerView. A null or empty URL makes the
            // tap do nothing.
            String website = (String) (v).getTag();
            if(TextUtils.isEmpty(website)){
                return;
            }
            try {
                Uri uri = Uri.parse(website);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Starting only when some activity resolves the intent avoids an exception on
                // devices with no handler for the URI. Parse or start failures are logged by the
                // catch.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }else {
                    Logger.warn("NO activity handle gotoWebsite");
                }
            }catch (Exception e){
                Logger.error("gotoWebsite error", e);
            }
        }

        @Override
        public View createBannerView(final int position) {
            // The position indexes events directly, so it must be below events.size().
            final View bannerView = LayoutInflater.from(context).inflate(R.layout.recharge_banner_layout, null);
            final ImageView iv = bannerView.findViewById(R.id.iv);
            iv.setOnClickListener(this);
            iv.setTag(events.get(position).getUrl());
            // The default banner image is shown while loading and if loading fails. fit and
            // centerCrop scale the picture to fill the ImageView.
            Picasso.get().load(Uri.parse(events.get(position).getImage()))
                    .error(R.drawable.defult_banner_img)
                    .placeholder(R.drawable.defult_banner_img)
                    .fit()
                    .centerCrop()
                    .into(iv);

            return bannerView;
        }
    }
}
