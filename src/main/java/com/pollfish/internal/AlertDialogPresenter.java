/*
 * Shows a two-button confirmation dialog built entirely in code: a bold title, a thin divider, a
 * centered message, and a row holding a negative and a positive button. showDialog builds the view
 * tree, then creates and shows the dialog and stores it in the dialog field. Each button's click
 * handler dismisses that dialog and then runs the matching callback. The two static helpers do the
 * same dismiss-then-invoke steps, but they go through the presenter's dialog field rather than a
 * captured dialog.
 */
package com.pollfish.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import kotlin.Unit;

import callbacks.Callback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AlertDialogPresenter implements DialogPresenter {

  /**
   * The context is held weakly, so this presenter does not keep it alive.
   */
  @NotNull
  public final WeakReference<Context> contextRef;
  /**
   * Starts null and is overwritten by every showDialog call that finds a live context.
   */
  public AlertDialog dialog;

  public AlertDialogPresenter(@NotNull Context context) {
    super();
    contextRef = new WeakReference<>(context);
  }

  @Override
  public void showDialog(@NotNull String title, @NotNull String message,
          @NotNull  String positiveText, @NotNull String negativeText,
          @Nullable Callback<Unit> firstCallback,
          @Nullable Callback<Unit> secondCallback) {

    Context context = contextRef.get();
    // Once the context has been collected, the call ends silently: no dialog is shown and neither
    // callback runs, so a caller waiting on one gets no answer.
    if (context != null) {
      AlertDialog.Builder builder =
              new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog);

      final Context ctx = context;
      // A one-element array lets the anonymous click handlers refer to a dialog that is created
      // only after they are built, since captured locals must be effectively final. The slot is
      // filled just before show().
      final AlertDialog[] shown = new AlertDialog[1];

      LinearLayout ll = new LinearLayout(ctx);
      ll.setBackgroundColor(Color.WHITE);
      ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.MATCH_PARENT));

      ll.setOrientation(LinearLayout.VERTICAL);
      ll.setGravity(Gravity.CENTER);
      // The same value of 8 is used on all four sides, each passed through DensityUtils.dpToPx
      // with this view.
      ll.setPadding(
              DensityUtils.dpToPx(ll, 8),
              DensityUtils.dpToPx(ll, 8),
              DensityUtils.dpToPx(ll, 8),
              DensityUtils.dpToPx(ll, 8));

      TextView tvDialogTitle = new TextView(ctx);
      tvDialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15); // medium size text
      tvDialogTitle.setTextColor(Color.BLACK);
      tvDialogTitle.setTypeface(tvDialogTitle.getTypeface(), Typeface.BOLD); // bold text
      tvDialogTitle.setPadding(DensityUtils.dpToPx(tvDialogTitle, 14), DensityUtils.dpToPx(tvDialogTitle, 14), DensityUtils.dpToPx(tvDialogTitle, 14), DensityUtils.dpToPx(tvDialogTitle, 4));
      tvDialogTitle.setText(title); // Title for dialog
      ll.addView(tvDialogTitle);

      // This plain view serves as a horizontal rule: full width, one converted unit tall, with
      // side margins of 14 matching the title's side padding.
      View v = new View(ctx);
      v.setBackgroundColor(Color.parseColor("#ffe6e9ee"));
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(v, 1));
      layoutParams.setMargins(DensityUtils.dpToPx(v, 14), DensityUtils.dpToPx(v, 4), DensityUtils.dpToPx(v, 14), DensityUtils.dpToPx(v, 4));
      v.setLayoutParams(layoutParams);
      ll.addView(v);

      TextView tv = new TextView(ctx);
      LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      tvParams.setMargins(DensityUtils.dpToPx(tv, 8), DensityUtils.dpToPx(tv, 14), DensityUtils.dpToPx(tv, 8), DensityUtils.dpToPx(tv, 14));
      tv.setLayoutParams(tvParams);
      tv.setText(message);
      tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
      tv.setPadding(DensityUtils.dpToPx(tv, 14), DensityUtils.dpToPx(tv, 8), DensityUtils.dpToPx(tv, 14), DensityUtils.dpToPx(tv, 4));
      tv.setTextColor(Color.BLACK);

      tv.setGravity(Gravity.CENTER_HORIZONTAL);
      ll.addView(tv);


      LinearLayout ll2 = new LinearLayout(ctx);
      // Weight sum 2, with each button given width 0 and weight 1, splits the row's width evenly
      // between the two buttons whatever their text lengths.
      ll2.setWeightSum(2F);
      LinearLayout.LayoutParams ll2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      ll2Params.setMargins(DensityUtils.dpToPx(ll2, 8), DensityUtils.dpToPx(ll2, 16), DensityUtils.dpToPx(ll2, 8), DensityUtils.dpToPx(ll2, 16));
      ll2.setLayoutParams(ll2Params);

      ll2.setOrientation(LinearLayout.HORIZONTAL);
      ll2.setBackgroundColor(Color.WHITE);
      final TextView btnNo = new TextView(ctx);
      LinearLayout.LayoutParams btnNoParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
      btnNoParams.weight = 1;
      btnNoParams.setMargins(DensityUtils.dpToPx(btnNo, 8), DensityUtils.dpToPx(btnNo, 0), DensityUtils.dpToPx(btnNo, 0), DensityUtils.dpToPx(btnNo, 16));
      btnNo.setLayoutParams(btnNoParams);
      btnNo.setPadding(DensityUtils.dpToPx(btnNo, 0), DensityUtils.dpToPx(btnNo, 8), DensityUtils.dpToPx(btnNo, 0), DensityUtils.dpToPx(btnNo, 8));
      btnNo.setText(negativeText);

      btnNo.setBackgroundColor(Color.parseColor("#ff246df0"));
      btnNo.setTextColor(Color.WHITE);
      btnNo.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
      btnNo.setGravity(Gravity.CENTER);


      // The negative button dismisses first and then runs secondCallback; a null callback means
      // dismiss only.
      btnNo.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          shown[0].dismiss();
          if (secondCallback != null) {
            secondCallback.invoke();
          }
        }
      });

      // setBackground below swaps the flat background set above for this shape, with corner radius
      // 80 and a 2-wide white outline.
      GradientDrawable shape = new GradientDrawable();
      shape.setColor(Color.parseColor("#ff246df0"));
      shape.setCornerRadius(80);
      shape.setStroke(2, Color.WHITE);
      btnNo.setBackground(shape);

      // The negative button goes in slot 0 and the positive in slot 1, so the negative button
      // comes first in the row.
      ll2.addView(btnNo, 0);


      final TextView btnOk = new TextView(ctx);
      LinearLayout.LayoutParams btnOkParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
      btnOkParams.weight = 1;
      btnOkParams.setMargins(DensityUtils.dpToPx(btnOk, 8), DensityUtils.dpToPx(btnOk, 0), DensityUtils.dpToPx(btnOk, 8), DensityUtils.dpToPx(btnOk, 0));
      btnOk.setLayoutParams(btnOkParams);
      btnOk.setPadding(DensityUtils.dpToPx(btnOk, 0), DensityUtils.dpToPx(btnOk, 8), DensityUtils.dpToPx(btnOk, 0), DensityUtils.dpToPx(btnOk, 8));
      btnOk.setText(positiveText);

      btnOk.setBackgroundColor(Color.parseColor("#ff246df0"));
      btnOk.setTextColor(Color.BLACK);
      btnOk.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
      btnOk.setGravity(Gravity.CENTER);

      // The positive button is styled the other way round: white fill, a thin outline in the
      // divider's color, and black text.
      GradientDrawable shape2 = new GradientDrawable();
      shape2.setColor(Color.WHITE);
      shape2.setStroke(2, Color.parseColor("#ffe6e9ee"));
      shape2.setCornerRadius(80);
      btnOk.setBackground(shape2);


      // The positive button dismisses first and then runs firstCallback, so positiveText pairs
      // with firstCallback and negativeText with secondCallback.
      btnOk.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          shown[0].dismiss();
          if (firstCallback != null) {
            firstCallback.invoke();
          }
        }
      });

      ll2.addView(btnOk, 1);
      ll.addView(ll2);


      // The view must be set on the builder before create(), since the dialog is made from the
      // builder's state at that point.
      builder.setView(ll);

      // The click handlers dismiss the dialog built by this call, not whatever the field holds later.
      shown[0] = dialog = builder.create();
      dialog.show();
    }
  }

  /**
   * Negative-button action on presenter.dialog. It dismisses presenter.dialog first, then invokes the
   * callback. A null callback means dismiss only.
   */
  public static final void dismissAndInvokeSecond(
      AlertDialogPresenter presenter,
      final Callback secondCallback,
      View v) {
    // The field is read when this runs, so after a later showDialog it dismisses the newer dialog.
    // Before any showDialog has stored a dialog, the field is null and this throws.
    presenter.dialog.dismiss();
    if (secondCallback != null) {
      secondCallback.invoke();
    }
  }

  /**
   * Positive-button action on presenter.dialog, following the same order: dismiss, then the callback if it is
   * non-null.
   */
  public static final void dismissAndInvokeFirst(
          AlertDialogPresenter presenter,
          final Callback firstCallback,
          View v) {
    // This has the same field read and null precondition as the negative helper, and the callback
    // runs only after dismiss returns.
    presenter.dialog.dismiss();
    if (firstCallback != null) {
      firstCallback.invoke();
    }
  }
}
