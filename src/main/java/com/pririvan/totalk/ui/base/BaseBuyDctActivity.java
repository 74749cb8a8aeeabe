/*
 * Shows a list of products with an event banner and runs the purchase flow for the chosen product.
 * onCreate builds the list with a footer holding the pay button and tip, then fetchProducts fills
 * mProductsDatas and the banner from the products endpoint. A tap on a list row updates
 * mCurSelectPos. fetchOrderToken creates a server order for that product, stores mOrderId, then
 * either starts BillingManager's in-app purchase or runs an order-token task, depending on
 * mCurPayType. BillingManager answers through paySuccess and showDialog.
 */
package com.pririvan.totalk.ui.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvan.totalk.BuyDctActivity;
import com.pririvan.totalk.R;
import com.pririvan.totalk.billing.BillingManager;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.ProductAdapter;
import com.pririvan.totalk.ui.wallet.RechargeResultActivity;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.banner.Banner;
import com.pririvan.totalk.view.banner.BannerPagerAdapter;
import com.pririvan.totalk.vo.ProductVO;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public class BaseBuyDctActivity extends BaseActivity
		implements AdapterView.OnItemClickListener, View.OnClickListener, BillingManager.PayListener {
	
	/**
	 * Backing list shared with mProductsAdapter; fetchProducts fills it in place, so the adapter
	 * shows new items after notifyDataSetChanged.
	 */
	public List<ProductVO.Product> mProductsDatas;
	
	public ProductAdapter mProductsAdapter;

	public ListView mProductsLv;

	/**
	 * Index into mProductsDatas of the chosen product; starting at 0 means the first product
	 * counts as chosen until another row is tapped.
	 */
	public int mCurSelectPos = 0;
	
	public Button mPayBtn;
	public Banner mBanner;

	/**
	 * Picks the branch taken after an order is created; onCreate sets it to mGooglePayString.
	 */
	public String mCurPayType;

	public final String mGooglePayString = "GooglePay";
	public final String mAlipayString = "Alipay";


	@Override
	public void onClick(View v) {

	}


	/**
	 * Banner pages for the product events; each page's image view carries its click URL as the
	 * view tag.
	 */
	public class ActivityBannerAdapter extends BannerPagerAdapter<ProductVO.Event> implements View.OnClickListener {
		private Context mContext;
		private List<ProductVO.Event> mData;
		
		ActivityBannerAdapter(Context context) {
			this.mContext = context;
		}
		
		@Override
		public int getCount() {
			// With no events or one event a single page is reported; for example one event gives a
			// count of 1, and initBanner also turns auto-play off in that case.
			if(mData == null || mData.size() <= 1) {
				return 1;
			}
			return super.getCount();
		}
		
		@Override
		public void onClick(View v) {
			// The URL comes from the tag set in setView; an empty or missing URL ends the click.
			String clickUrl = (String) v.getTag();
			if(TextUtils.isEmpty(clickUrl)) {
				return;
			}
			try{
				Uri uri = Uri.parse(clickUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// The view intent starts only when some activity can handle it; otherwise a
				// warning is logged instead of throwing.
				if(intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				} else {
					AppLogger.warn("NO activity handle gotoWebsite");
				}
			} catch(Exception e) {
	            AppLogger.error("gotoWebsite error", e);
			}
		}

		@Override
		public void setData(List<ProductVO.Event> imags) {
			super.setData(imags);
			// Also kept here because getCount and setView read it.
			mData = imags;
		}
		
		@Override
		public View setView(int position) {
			View view = LayoutInflater.from(mContext).inflate(R.layout.recharge_banner_layout, null);
			ImageView iv = view.findViewById(R.id.iv);
			iv.setOnClickListener(this);
			iv.setTag(mData.get(position).getUrl());
			// The default banner image is shown while the image loads and if loading fails.
			Picasso.get().load(Uri.parse(mData.get(position).getImage()))
					.error(R.drawable.defult_banner_img)
					.placeholder(R.drawable.defult_banner_img)
					.fit()
					.centerCrop()
					.into(iv);
			return view;
		}
	}

	/**
	 * Loads the products for the current account; a failed request shows the error and closes the
	 * activity.
	 */
	private void fetchProducts() {
		TreeMap<String, String> params = new TreeMap<>();
		params.put("accountId", AppConfig.getInstance().getAccountId());

		PostRequest postRequest = ApiHelper.newRequestBuilder()
				.setUrl(ApiUrls.getPaymentProductsUrl());
		postRequest.setSecurityParams(params)
				.enqueue(new ObjectHttpCallback<ProductVO>(ProductVO.class) {

					@Override
					public void onFailure2(ApiResultException e) {
						ToastUtils.showShort(e.getMessage());
						finish();
					}

					@Override
					public void onRequestEnd() {
						super.onRequestEnd();
						dismissProgress();
					}

					@Override
					public void onStart() {
						super.onStart();
						showProgress();
					}

					@Override
					public void onBodyParsed(ProductVO productVO) {
						if (productVO != null && productVO.getProducts() != null) {
							// Replaces the contents in place instead of assigning a new list,
							// since the adapter holds this same list object.
							mProductsDatas.clear();
							mProductsDatas.addAll(productVO.getProducts());
							mProductsAdapter.notifyDataSetChanged();
							mProductsLv.setVisibility(View.VISIBLE);
							initBanner(productVO.getEvents());
							// An empty product list from the server also closes the screen.
							if (mProductsDatas == null || mProductsDatas.size() == 0) {
								finish();
							}
						} else {
							finish();
						}
					}

				});
	}
	
	/**
	 * Shows the banner only when events exist and hides it otherwise; auto-play is on only for
	 * more than one event, so 3 events rotate while 1 stays still.
	 */
	private void initBanner(List<ProductVO.Event> imags) {
		ActivityBannerAdapter CaroseslAdapter = null;
		mBanner.setVisibility(View.VISIBLE);
		if(imags != null && imags.size() > 0) {
			CaroseslAdapter = new ActivityBannerAdapter(this);
			CaroseslAdapter.setData(imags);
			mBanner.setDotDrawables(R.drawable.no_selected_dot, R.drawable.selected_dot)
			.setAdapter(CaroseslAdapter)
			.setAutoPlay(imags.size() > 1 ? true : false)
			.startAutoPlay();
		} else {
			mBanner.setVisibility(View.GONE);
		}
	}
	
	public void fetchOrderToken(){
		// With an empty list, position 0 fails this check, so pay_fail is shown and the pay button
		// is enabled again.
		if(mProductsDatas == null || mCurSelectPos >= mProductsDatas.size()) {
			ToastUtils.showResId(R.string.pay_fail);
			payBtnEnable(true);
			return;
		}
		// Declared final so the callback below can pass it to googlePay.
		final String productId = mProductsDatas.get(mCurSelectPos).getProductId();
		TreeMap<String, String> params = new TreeMap<>();
		params.put("accountId", AppConfig.getInstance().getAccountId());
		// The parameters sit in a TreeMap, so they are ordered by key: accountId, payChannel,
		// productId.
		params.put("payChannel", mGooglePayString);
		params.put("productId", productId);

		PostRequest postRequest = ApiHelper.newRequestBuilder()
				.setUrl(ApiUrls.getCreateOrderUrl());
		postRequest.setSecurityParams(params)
				.enqueue(new ResultCallback() {

					@Override
					public void onFailure2(ApiResultException e) {
						ToastUtils.showShort(e.getMessage());
						dismissProgress();
					}

					@Override
					public void onRequestEnd() {
						// Enables the pay button again once the order request ends.
						payBtnEnable(true);
					}

					@Override
					public void onStart() {
						showProgress();
					}

					@Override
					public void onSuccess(String responseContent) {
						try {
							JSONObject payOrder = new JSONObject(responseContent);
							// mOrderId must be set before googlePay runs, because purchaseInApp
							// receives it.
							mOrderId = payOrder.getString("orderId");
							// The Alipay branch passes the order token to OrderTokenTask and hides
							// the progress; the Google Pay branch starts billing for the same
							// product.
							switch(mCurPayType) {
								case mAlipayString:
									String orderToken = payOrder.getString("token");
									(new BuyDctActivity.OrderTokenTask(BaseBuyDctActivity.this)).execute(orderToken);
									dismissProgress();
									break;
								case mGooglePayString:
									googlePay(productId);
									break;
							}
						} catch (Exception e) {
							// A response without orderId, or without token on the Alipay branch,
							// ends here and shows pay_fail.
							AppLogger.error(e.getMessage());
							ToastUtils.showResId(R.string.pay_fail);
						}
					}

				});
	}
	
	public void googlePay(String skuId) {
		// BillingManager reports back through this activity's PayListener methods, paySuccess and
		// showDialog.
		BillingManager.getInstance().purchaseInApp(this, skuId, mOrderId, this);
	}
	
	public String mOrderId;
	
	@SuppressLint("StringFormatInvalid")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		mBanner = findViewById(R.id.banner_layout);
		mProductsLv = findViewById(R.id.products_lv);
		View buyFootView = View.inflate(this, R.layout.recharge_lv_foot, null);
		mPayBtn = buyFootView.findViewById(R.id.pay_choose_btn);
		TextView tip = buyFootView.findViewById(R.id.buy_dct_tip);
		// Puts the configured frozen-hours value into the tip text; the lint warning on this
		// format call is suppressed above.
		String link = String.format(getString(R.string.buy_dct_tip), AppConfig.getInstance().getDctFrozenHours());
		tip.setText(AppUtils.linkifyHtml(link, s -> {
			// A null link target is ignored; any other target opens in whatever app handles that
			// URI.
			if (s == null) {
				return;
			}
			Uri uri = Uri.parse(s);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}));
		// The movement method lets taps reach the link spans; the transparent highlight hides the
		// tap background.
		tip.setMovementMethod(LinkMovementMethod.getInstance());
		tip.setHighlightColor(getResources().getColor(android.R.color.transparent));
		// The pay button and tip are in a footer, so the footer's list position equals the product
		// count.
		mProductsLv.addFooterView(buyFootView);
		mPayBtn.setOnClickListener(this);
		mProductsLv.setOnItemClickListener(this);
		mProductsDatas = new ArrayList<>();
		mProductsAdapter = new ProductAdapter(this, mProductsDatas);
		mProductsLv.setAdapter(mProductsAdapter);
		mCurPayType = mGooglePayString;

		// Products load only after the adapter is set, so the callback can notify it.
		fetchProducts();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mBanner != null) {
			// Stops the banner's auto-play so it does not keep cycling after the screen is gone.
			mBanner.stopAutoPlay();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(mProductsDatas == null) {
			return;
		}
		// Positions past the products, such as the footer at position 3 when there are 3 products,
		// leave the selection unchanged.
		if(position < mProductsDatas.size()) {
			mCurSelectPos = position;
			mProductsAdapter.setSelectedPosition(mCurSelectPos);
		}
	}
	
	public void payBtnEnable(boolean enable) {
		if(mPayBtn != null) {
			mPayBtn.setEnabled(enable);
		}
	}
	
	@Override
	public void paySuccess(String data) {
		// Passes the billing result string to RechargeResultActivity under the "data" extra.
		Intent intent = new Intent(this, RechargeResultActivity.class);
		intent.putExtra("data", data);
		startActivity(intent);
	}
	
	@Override
	public void showDialog(boolean isShow) {
		// Lets BillingManager drive the same progress dialog that the requests use.
		if(isShow) {
			showProgress();
		} else {
			dismissProgress();
		}
	}
}
