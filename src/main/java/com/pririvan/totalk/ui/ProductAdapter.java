/*
 * Adapts a list of products for an AdapterView, showing each product's DCT amount, its USD price,
 * an optional sale price and a sale badge. One position, chosen with setSelectedPosition, also
 * gets the product image. Rows are recycled through a ViewHolder stored in each row's tag. For
 * that reason getView resets every conditional piece before setting it.
 */
package com.pririvan.totalk.ui;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.vo.ProductVO;

import java.util.List;

public class ProductAdapter extends BaseAdapter {
    private List<ProductVO.Product> products;
    private Context context;
    /**
     * Starts at 0, so the first product is marked until another position is chosen.
     */
    private int selectedPosition = 0;

    public ProductAdapter(Context context, List<ProductVO.Product> products) {
        this.context = context;
        this.products = products;
    }

    /**
     * Redraws every row so the marker moves. A position outside the list marks no row.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return products == null ? 0 : products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not a product key.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        // A new row gets a holder kept in its tag; a recycled row reuses it, so each lookup runs
        // once per row view.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.product_item, null);
            vh = new ViewHolder();
            {
                vh.titleView = convertView.findViewById(R.id.product_title);
                vh.contentView = convertView.findViewById(R.id.product_content);
                vh.productImage = convertView.findViewById(R.id.product_img);
                vh.saleImage = convertView.findViewById(R.id.sale_img);
                vh.saleView = convertView.findViewById(R.id.product_sale_tv);
            }
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        ProductVO.Product p = products.get(position);
        // E.g. a DCT value of 100 gives "100DCT", and a USD value of 10 gives "10USD" below.
        String title = p.getDct() + "DCT";
        String content = p.getUsd() + "USD";

        vh.titleView.setText(title);
        vh.contentView.setText(content);

        vh.saleView.setVisibility(View.GONE);
        if (TextUtils.isEmpty(p.getSaleUsd())) {
            // Clearing the flags removes a strike-through left on a recycled row by an earlier
            // sale item, and it also drops anti-aliasing.
            vh.contentView.getPaint().setFlags(0);
        } else {
            // With a sale price the regular USD price is struck through and the sale row shows the
            // sale_price label, then e.g. "8USD".
            vh.contentView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            String originPrice = context.getString(R.string.sale_price) + " " + p.getSaleUsd() + "USD";
            vh.saleView.setText(originPrice);
            vh.saleView.setVisibility(View.VISIBLE);
        }

        // Hidden first, then shown again, so a recycled row doesn't keep the badge of another
        // product; only the exact value "Y" shows it.
        vh.saleImage.setVisibility(View.GONE);
        if (TextUtils.equals("Y", p.getIsSale())) {
            vh.saleImage.setVisibility(View.VISIBLE);
        }

        vh.productImage.setVisibility(View.GONE);
        // The bounds check keeps a position set beyond the list from marking any row.
        if (selectedPosition < products.size() && selectedPosition == position) {
            vh.productImage.setVisibility(View.VISIBLE);
        }


        return convertView;
    }

    class ViewHolder {
        TextView titleView;
        TextView contentView;
        ImageView productImage;
        ImageView saleImage;
        TextView saleView;
    }
}
