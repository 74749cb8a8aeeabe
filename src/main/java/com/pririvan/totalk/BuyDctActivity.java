/*
 * Purchase screen built on BaseBuyDctActivity that reacts only to the pay button, by disabling it
 * and requesting an order token; clicks on other views do nothing here.
 */
package com.pririvan.totalk;

import android.os.AsyncTask;
import android.view.View;

import com.pririvan.totalk.ui.base.BaseBuyDctActivity;

import java.util.Map;

public class BuyDctActivity extends BaseBuyDctActivity {

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.pay_choose_btn){
            payBtnEnable(false);
            fetchOrderToken();
        }
    }

    /**
     * Being static, the task holds no hidden reference to an enclosing activity instance.
     */
    public static class OrderTokenTask extends AsyncTask<String, String, Map<String, String>> {
        public OrderTokenTask(BaseBuyDctActivity context) {
        }

        @Override
        protected Map<String, String> doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
        }
    }
}
