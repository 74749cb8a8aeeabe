package com.pririvan.totalk.ui.other;

import static org.junit.Assert.assertEquals;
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

import java.util.Locale;

public class QueryRateTest extends AppTestBase {

    /**
     * The rate screen shows the rate of the phone's country; picking another country in the
     * country list shows that country and its own rates (lowest to highest); a country the
     * backend has no rate for shows none.
     */
    @Test
    public void pickedCountryShowsItsRate() {
        Screens.signIn(app);
        QueryRateActivity rates = Robolectric.buildActivity(QueryRateActivity.class,
                new Intent(app, QueryRateActivity.class)).setup().get();
        TextView rate = rates.findViewById(R.id.rate_amount_tv);
        Screens.until(() -> rate.getText().length() > 0);
        assertEquals("0.01", rate.getText().toString());

        assertEquals("United Kingdom", pick(rates, "GB"));
        assertEquals("0.02~0.05", rate.getText().toString());
        assertEquals("United Kingdom", ((TextView) rates.findViewById(R.id.country_name_tv)).getText().toString());

        pick(rates, "DE");
        assertEquals(rates.getString(R.string.not_support), rate.getText().toString());
    }

    /**
     * A phone whose locale country has no entry in the country list (here Morocco, which the list
     * leaves out) shows the fallback country and that country's rates.
     */
    @Test
    public void localeCountryMissingFromTheListShowsTheShownCountrysRate() {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("fr", "MA"));
        try {
            Screens.signIn(app);
            QueryRateActivity rates = Robolectric.buildActivity(QueryRateActivity.class,
                    new Intent(app, QueryRateActivity.class)).setup().get();
            TextView rate = rates.findViewById(R.id.rate_amount_tv);
            Screens.until(() -> rate.getText().length() > 0);
            assertEquals("United States", ((TextView) rates.findViewById(R.id.country_name_tv)).getText().toString());
            assertEquals("0.01", rate.getText().toString());
        } finally {
            Locale.setDefault(before);
        }
    }

    /** Picks the region in the country list the screen opens and waits for its rate; answers its name. */
    private static String pick(QueryRateActivity rates, String region) {
        rates.findViewById(R.id.select_layout).performClick();
        Intent pick = Screens.started(rates, CountrySelectActivity.class);
        assertEquals(CountrySelectActivity.class.getName(), pick.getComponent().getClassName());
        CountrySelectActivity countries = Robolectric.buildActivity(CountrySelectActivity.class, pick)
                .setup().get();
        ListView list = countries.findViewById(R.id.list_country);
        ListAdapter adapter = list.getAdapter();
        int position = 0;
        while (!region.equals(((CountryCodesVO) adapter.getItem(position)).getRegion())) {
            position++;
        }
        adapter.getView(position, null, list).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(countries).getResultCode());

        TextView rate = rates.findViewById(R.id.rate_amount_tv);
        rate.setText("");
        shadowOf(rates).receiveResult(pick, Activity.RESULT_OK, shadowOf(countries).getResultIntent());
        Screens.until(() -> rate.getText().length() > 0);
        return ((CountryCodesVO) adapter.getItem(position)).getEn();
    }
}
