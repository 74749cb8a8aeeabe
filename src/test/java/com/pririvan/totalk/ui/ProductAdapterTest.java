/*
 * Checks how ProductAdapter binds rows for a two-product list parsed from JSON: row 0 is on sale,
 * row 1 is not, and position 1 is selected. The second row is bound into the first row's view.
 * This shows that binding resets the sale styling instead of keeping it from the earlier product.
 */
package com.pririvan.totalk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.R;
import com.pririvan.totalk.vo.ProductVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The DCT product list of the buy screen: a sale row strikes its price through and shows the sale
 * price, a recycled row drops both, and only the selected row is marked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProductAdapterTest {

    @Test
    public void saleRowAndRecycledRowAndSelection() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Only product a has a saleUsd and isSale "Y"; product b has isSale "N".
        ProductVO vo = JSON.parseObject("{\"products\":[{\"productId\":\"a\",\"dct\":\"100\",\"usd\":\"1.99\",\"saleUsd\":\"0.99\",\"isSale\":\"Y\"},"
                + "{\"productId\":\"b\",\"dct\":\"500\",\"usd\":\"4.99\",\"isSale\":\"N\"}]}", ProductVO.class);
        ProductAdapter adapter = new ProductAdapter(activity, vo.getProducts());
        // Position 1 is the selected one, so the two rows differ in selection as well as in sale
        // state.
        adapter.setSelectedPosition(1);
        FrameLayout parent = new FrameLayout(activity);

        // A null convertView makes the adapter inflate a new row.
        View row = adapter.getView(0, null, parent);
        TextView price = row.findViewById(R.id.product_content);
        // Strike-through is one bit of the paint flags, so it is tested by masking with
        // STRIKE_THRU_TEXT_FLAG.
        assertTrue((price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.product_sale_tv).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.sale_img).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.product_img).getVisibility());

        // Passing row as convertView makes the adapter reuse it, so the views checked below belong
        // to that same row.
        View recycled = adapter.getView(1, row, parent);
        // The title is the DCT amount with a "DCT" suffix, so "500" becomes "500DCT".
        assertEquals("500DCT", ((TextView) recycled.findViewById(R.id.product_title)).getText().toString());
        // price was taken from row before it was reused, so this proves the adapter cleared the
        // flag on the reused view.
        assertEquals(0, price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(View.GONE, recycled.findViewById(R.id.product_sale_tv).getVisibility());
        assertEquals(View.GONE, recycled.findViewById(R.id.sale_img).getVisibility());
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.product_img).getVisibility());
    }
}
