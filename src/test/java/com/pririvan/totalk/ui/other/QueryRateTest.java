package com.pririvan.totalk.ui.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.vo.CountryCodesVO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class QueryRateTest extends AppTestBase {

    /**
     * The rate screen shows the rate of the phone's country; picking another country in the
     * country list shows that country and its rate.
     */
    @Test
    public void pickedCountryShowsItsRate() {
        Screens.signIn(app);
        QueryRateActivity rates = Robolectric.buildActivity(QueryRateActivity.class,
                new Intent(app, QueryRateActivity.class)).setup().get();
        TextView rate = rates.findViewById(R.id.rate_amount_tv);
        String unsupported = rates.getString(R.string.not_support);
        Screens.until(() -> rate.getText().length() > 0 && !unsupported.contentEquals(rate.getText()));

        rates.findViewById(R.id.select_layout).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(rates).getNextStartedActivityForResult();
        assertEquals(CountrySelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        CountrySelectActivity countries = Robolectric.buildActivity(CountrySelectActivity.class, pick.intent)
                .setup().get();
        ListView list = countries.findViewById(R.id.list_country);
        ListAdapter adapter = list.getAdapter();
        int position = 0;
        while (!"GB".equals(((CountryCodesVO) adapter.getItem(position)).getRegion())) {
            position++;
        }
        adapter.getView(position, null, list).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(countries).getResultCode());

        rate.setText("");
        shadowOf(rates).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(countries).getResultIntent());
        Screens.until(() -> rate.getText().length() > 0);
        assertEquals(((CountryCodesVO) adapter.getItem(position)).getEn(),
                ((TextView) rates.findViewById(R.id.country_name_tv)).getText().toString());
        assertNotEquals(unsupported, rate.getText().toString());
    }
}
