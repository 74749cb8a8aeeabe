/*
 * Lays out ten bold numbers in four rows of three, two, three and two, each text at its own random
 * size. The constructor reads the text color, creates the ten TextViews with fixed resource ids
 * and adds them as children, then installs constraints row by row. Later rows hang off views from
 * earlier rows, so the pattern depends on the ids and the array order. setNumbers changes only the
 * texts afterward, never sizes or positions.
 */
package com.pririvan.totalk.view.scratch;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.pririvan.totalk.R;

import java.util.List;
import java.util.Random;

public class ScratchNumberView extends ConstraintLayout {

    /**
     * Index order fixes position: 0–2 form the first row, 3–4 the second, 5–7 the third and 8–9
     * the fourth.
     */
    private TextView[] mTextViews;
    private Random mRandom = new Random();
    /**
     * Bounds in dp for the random text size, both ends included.
     */
    private static final int SIZE_MAX = 22;
    private static final int SIZE_MIN = 14;

    public ScratchNumberView(Context context) {
        this(context, null);
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel; for example, 14dp at density
     * 2.75 is 38.5 and becomes 39.
     */
    private int dp2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * nextInt(22) gives 0–21, and modulo 9 maps that to 0–8, so sizes run from 14 to 22 dp.
     * Because 22 values fold onto 9, offsets 0–3 come up three times each and 4–8 twice, making
     * 14–17dp more likely. For example, a draw of 20 gives 20 % 9 = 2, so 16dp.
     */
    private int generateTextSize() {
        int rndSize = mRandom.nextInt(SIZE_MAX);
        rndSize %= (SIZE_MAX - SIZE_MIN + 1);
        return dp2px(SIZE_MIN + rndSize);
    }

    /**
     * 第一行
     */
    private void installConstraintLine1() {
        // View 0 is pinned to the parent's top-left with a 20dp left margin; the other two views
        // in the row align their baselines with it, so texts of different random sizes share one
        // baseline.
        ConstraintSet consSet1 = new ConstraintSet();
        consSet1.connect(mTextViews[0].getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
        consSet1.connect(mTextViews[0].getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, dp2px(20));
        consSet1.constrainHeight(mTextViews[0].getId(), ConstraintSet.WRAP_CONTENT);
        consSet1.constrainWidth(mTextViews[0].getId(), ConstraintSet.WRAP_CONTENT);

        ConstraintSet consSet2 = new ConstraintSet();
        consSet2.connect(mTextViews[1].getId(), ConstraintSet.BASELINE, mTextViews[0].getId(), ConstraintSet.BASELINE, 0);
        consSet2.connect(mTextViews[1].getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
        consSet2.connect(mTextViews[1].getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
        // Tying both left and right to the parent with bias 0.5 centers view 1 horizontally.
        consSet2.setHorizontalBias(mTextViews[1].getId(), 0.5f);
        consSet2.constrainHeight(mTextViews[1].getId(), ConstraintSet.WRAP_CONTENT);
        consSet2.constrainWidth(mTextViews[1].getId(), ConstraintSet.WRAP_CONTENT);

        ConstraintSet consSet3 = new ConstraintSet();
        consSet3.connect(mTextViews[2].getId(), ConstraintSet.BASELINE, mTextViews[0].getId(), ConstraintSet.BASELINE, 0);
        consSet3.connect(mTextViews[2].getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, dp2px(20));
        consSet3.constrainHeight(mTextViews[2].getId(), ConstraintSet.WRAP_CONTENT);
        consSet3.constrainWidth(mTextViews[2].getId(), ConstraintSet.WRAP_CONTENT);

        consSet1.applyTo(this);
        consSet2.applyTo(this);
        consSet3.applyTo(this);
    }

    /**
     * 第二行
     */
    private void installConstraintLine2() {
        // The second row starts 4dp below view 0's bottom. Bias 0.25 puts view 3 a quarter of the
        // free width from the left; for example, a 60px view in a 300px parent has 240px free and
        // starts at 60px.
        ConstraintSet consSet1 = new ConstraintSet();
        consSet1.connect(mTextViews[3].getId(), ConstraintSet.TOP, mTextViews[0].getId(), ConstraintSet.BOTTOM, dp2px(4));
        consSet1.connect(mTextViews[3].getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
        consSet1.connect(mTextViews[3].getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
        consSet1.setHorizontalBias(mTextViews[3].getId(), 0.25f);
        consSet1.constrainHeight(mTextViews[3].getId(), ConstraintSet.WRAP_CONTENT);
        consSet1.constrainWidth(mTextViews[3].getId(), ConstraintSet.WRAP_CONTENT);

        ConstraintSet consSet2 = new ConstraintSet();
        consSet2.connect(mTextViews[4].getId(), ConstraintSet.BASELINE, mTextViews[3].getId(), ConstraintSet.BASELINE, 0);
        consSet2.connect(mTextViews[4].getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
        consSet2.connect(mTextViews[4].getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
        // Bias 0.75 puts view 4 three quarters of the way across, mirroring view 3.
        consSet2.setHorizontalBias(mTextViews[4].getId(), 0.75f);
        consSet2.constrainHeight(mTextViews[4].getId(), ConstraintSet.WRAP_CONTENT);
        consSet2.constrainWidth(mTextViews[4].getId(), ConstraintSet.WRAP_CONTENT);

        consSet1.applyTo(this);
        consSet2.applyTo(this);
    }

    /**
     * 第三行
     */
    private void installConstraintLine3() {
        // The third row hangs 4dp below view 3. View 5 aligns its left edge with view 0, and view
        // 7 aligns its right edge with view 2, so rows one and three line up at both ends, with
        // view 6 centered between them.
        ConstraintSet consSet1 = new ConstraintSet();
        consSet1.connect(mTextViews[5].getId(), ConstraintSet.TOP, mTextViews[3].getId(), ConstraintSet.BOTTOM, dp2px(4));
        consSet1.connect(mTextViews[5].getId(), ConstraintSet.LEFT, mTextViews[0].getId(), ConstraintSet.LEFT, 0);
        consSet1.constrainHeight(mTextViews[5].getId(), ConstraintSet.WRAP_CONTENT);
        consSet1.constrainWidth(mTextViews[5].getId(), ConstraintSet.WRAP_CONTENT);

        ConstraintSet consSet2 = new ConstraintSet();
        consSet2.connect(mTextViews[6].getId(), ConstraintSet.BASELINE, mTextViews[5].getId(), ConstraintSet.BASELINE, 0);
        consSet2.connect(mTextViews[6].getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
        consSet2.connect(mTextViews[6].getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
        consSet2.setHorizontalBias(mTextViews[6].getId(), 0.5f);
        consSet2.constrainHeight(mTextViews[6].getId(), ConstraintSet.WRAP_CONTENT);
        consSet2.constrainWidth(mTextViews[6].getId(), ConstraintSet.WRAP_CONTENT);

        ConstraintSet consSet3 = new ConstraintSet();
        consSet3.connect(mTextViews[7].getId(), ConstraintSet.BASELINE, mTextViews[5].getId(), ConstraintSet.BASELINE, 0);
        consSet3.connect(mTextViews[7].getId(), ConstraintSet.RIGHT, mTextViews[2].getId(), ConstraintSet.RIGHT, 0);
        consSet3.constrainHeight(mTextViews[7].getId(), ConstraintSet.WRAP_CONTENT);
        consSet3.constrainWidth(mTextViews[7].getId(), ConstraintSet.WRAP_CONTENT);

        consSet1.applyTo(this);
        consSet2.applyTo(this);
        consSet3.applyTo(this);
    }

    /**
     * 第四行
     */
    private void installConstraintLine4() {
        // View 8 is tied both 4dp below view 5 and to the parent's bottom with a 2dp margin, so
        // the bottom row is held between view 5 and the parent's bottom edge.
        ConstraintSet consSet1 = new ConstraintSet();
        consSet1.connect(mTextViews[8].getId(), ConstraintSet.TOP, mTextViews[5].getId(), ConstraintSet.BOTTOM, dp2px(4));
        consSet1.connect(mTextViews[8].getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
        consSet1.connect(mTextViews[8].getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
        consSet1.connect(mTextViews[8].getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, dp2px(2));
        consSet1.setHorizontalBias(mTextViews[8].getId(), 0.25f);
        consSet1.constrainHeight(mTextViews[8].getId(), ConstraintSet.WRAP_CONTENT);
        consSet1.constrainWidth(mTextViews[8].getId(), ConstraintSet.WRAP_CONTENT);

        ConstraintSet consSet2 = new ConstraintSet();
        consSet2.connect(mTextViews[9].getId(), ConstraintSet.BASELINE, mTextViews[8].getId(), ConstraintSet.BASELINE, 0);
        consSet2.connect(mTextViews[9].getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
        consSet2.connect(mTextViews[9].getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
        consSet1.connect(mTextViews[9].getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, dp2px(2));
        consSet2.setHorizontalBias(mTextViews[9].getId(), 0.75f);
        consSet2.constrainHeight(mTextViews[9].getId(), ConstraintSet.WRAP_CONTENT);
        consSet2.constrainWidth(mTextViews[9].getId(), ConstraintSet.WRAP_CONTENT);


        consSet1.applyTo(this);
        consSet2.applyTo(this);
    }

    /**
     * Copies texts in order, up to the shorter of the list and the ten views: 12 strings fill all
     * ten and drop two, while 4 strings set views 0–3 and leave 4–9 with their earlier text. A
     * null list throws NullPointerException.
     */
    public void setNumbers(List<String> numbers) {
        int iMax = Math.min(numbers.size(), mTextViews.length);
        for (int i = 0; i < iMax; i++) {
            mTextViews[i].setText(numbers.get(i));
        }
    }

    public ScratchNumberView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScratchNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Reads index 0 of the ScratchNumberView styleable as the text color, black when unset.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScratchNumberView);
        int textColor = a.getColor(0, Color.BLACK);
        a.recycle();

        // Resource ids give each view a fixed, unique id, which the ConstraintSet calls need
        // because they refer to views only by id.
        int[] viewIds = new int[]{R.id.text_number_0,
                R.id.text_number_1,
                R.id.text_number_2,
                R.id.text_number_3,
                R.id.text_number_4,
                R.id.text_number_5,
                R.id.text_number_6,
                R.id.text_number_7,
                R.id.text_number_8,
                R.id.text_number_9};

        mTextViews = new TextView[viewIds.length];
        for (int i = 0; i < viewIds.length; i++) {
            TextView textView = new TextView(getContext());
            textView.setId(viewIds[i]);
            textView.setTextColor(textColor);
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            // The random size is drawn once per view here, in pixels from dp2px, so each text
            // keeps its size for the view's whole life.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, generateTextSize());
            mTextViews[i] = textView;
            addView(textView);
        }

        // Constraints are installed only after all ten views are children, since every row refers
        // to views by id and later rows refer to views from earlier ones.
        installConstraintLine1();
        installConstraintLine2();
        installConstraintLine3();
        installConstraintLine4();
    }
}
