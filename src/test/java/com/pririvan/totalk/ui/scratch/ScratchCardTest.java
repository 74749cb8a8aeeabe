package com.pririvan.totalk.ui.scratch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.CardBonusConfig;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.view.scratch.GuaGuaAwardDialog;
import com.pririvan.totalk.view.scratch.LoseDialog;
import com.pririvan.totalk.view.scratch.UnlockDialog;
import com.pririvan.totalk.vo.ScratchDetailVO;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchCardTest extends AppTestBase {

    /**
     * The luck area lists the products; a tap draws a card and opens it; scratching the cover away
     * shows the award when the lucky number is among the card's numbers, else the lose dialog.
     */
    @Test
    public void productTapOpensCardAndScratchingRevealsResult() {
        Screens.signIn(app);
        Intent cardIntent = drawFirstProduct();

        ScratchDetailVO detail = (ScratchDetailVO) cardIntent.getSerializableExtra("data");
        ScratchCardActivity card = Robolectric.buildActivity(ScratchCardActivity.class, cardIntent).setup().get();
        scratch(card.findViewById(R.id.scratch_detail_coupon_view));
        Dialog shown = ShadowDialog.getLatestDialog();
        boolean won = detail.getCard().getNumbers().contains(detail.getCard().getLuckyNumber());
        assertTrue(won ? shown instanceof GuaGuaAwardDialog : shown instanceof LoseDialog);
        // the report of the scratched card reaches the backend
        JSONObject held = (JSONObject) backend.store().table("scratchCard").get(detail.getCard().getId());
        Screens.until(() -> held.getBooleanValue("scratched"));
    }

    /**
     * Scratching the bonus cover reports the bonus: the backend credits its award to the wallet,
     * and the app drops it from the reports still pending.
     */
    @Test
    public void scratchedBonusIsCreditedToWallet() {
        String accountId = Screens.signIn(app);
        Intent cardIntent = drawFirstProduct();
        ScratchDetailVO.BonusBean bonus = ((ScratchDetailVO) cardIntent.getSerializableExtra("data")).getBonus();
        ScratchCardActivity card = Robolectric.buildActivity(ScratchCardActivity.class, cardIntent).setup().get();
        scratch(card.findViewById(R.id.scratch_detail_bonus_view));

        Screens.until(() -> backend.store().table("scratchBonusReceived").containsKey(bonus.getId()));
        JSONObject wallet = (JSONObject) backend.store().table("wallet").get(accountId);
        assertEquals(0, new BigDecimal(bonus.getAward()).compareTo(wallet.getBigDecimal("dct")));
        Screens.until(() -> CardBonusConfig.getInstance().getPendingBonusIds().isEmpty());
    }

    /** Opens the products and taps the first; returns the card screen's Intent. */
    private Intent drawFirstProduct() {
        ScratchProductsActivity products = Robolectric.buildActivity(ScratchProductsActivity.class,
                new Intent(app, ScratchProductsActivity.class)).setup().get();
        RecyclerView list = products.findViewById(R.id.recyclerView);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) list.getAdapter();
        Screens.until(() -> adapter.getData().size() == 3);
        clickRow(list, adapter, 0);
        return waitForCard(products);
    }

    /**
     * A product whose card was scratched is locked: a tap offers the unlock dialog; paying with
     * too little DCT leaves it locked, paying with enough debits the wallet by the unlock price
     * and opens a fresh card of that product.
     */
    @Test
    public void lockedProductOffersUnlockThenOpensCard() {
        String accountId = Screens.signIn(app);
        // the card of "card_5" scratched earlier, as the report of a scratched card leaves it
        backend.store().table("scratchLocked").put(accountId, new CopyOnWriteArrayList<>(List.of("card_5")));
        ScratchProductsActivity products = Robolectric.buildActivity(ScratchProductsActivity.class,
                new Intent(app, ScratchProductsActivity.class)).setup().get();
        RecyclerView list = products.findViewById(R.id.recyclerView);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) list.getAdapter();
        Screens.until(() -> adapter.getData().size() == 3);

        payUnlock(list, adapter);
        Screens.until(() -> "insufficient balance".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("card_5"), backend.store().table("scratchLocked").get(accountId));

        JSONObject wallet = (JSONObject) backend.store().table("wallet").get(accountId);
        wallet.put("dct", new BigDecimal("1"));
        payUnlock(list, adapter);
        Intent card = waitForCard(products);
        assertEquals("card_5", card.getStringExtra("id"));
        assertTrue(((List<?>) backend.store().table("scratchLocked").get(accountId)).isEmpty());
        assertEquals(new BigDecimal("0.9"), wallet.getBigDecimal("dct"));
    }

    private static void payUnlock(RecyclerView list, BaseQuickAdapter<?, ?> adapter) {
        ShadowDialog.reset();
        clickRow(list, adapter, 1);
        Screens.until(() -> ShadowDialog.getLatestDialog() instanceof UnlockDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
    }

    private static void clickRow(RecyclerView list, BaseQuickAdapter<?, ?> adapter, int index) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(adapter.getHeaderLayoutCount() + index);
        holder.itemView.performClick();
    }

    private static Intent waitForCard(ScratchProductsActivity products) {
        return Screens.started(products, ScratchCardActivity.class);
    }

    /** Strokes across the whole cover, lifting the finger after each. */
    private static void scratch(View cover) {
        long now = SystemClock.uptimeMillis();
        for (int y = 0; y <= cover.getHeight(); y += 40) {
            cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, y, 0));
            cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, cover.getWidth() / 2f, y, 0));
            cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, cover.getWidth(), y, 0));
            cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, cover.getWidth(), y, 0));
        }
    }
}
