/*
 * Turns taps on clickable spans in a TextView into actions. onTouchEvent records the widget and
 * buffer and hands each event to a GestureDetector. Its LinkGestureListener finds the span under a
 * confirmed single tap and classifies its text as phone, web address or email. It then shows a
 * call dialog, opens a viewer or opens an email chooser, and tells the LinkClickListener. Long
 * presses go straight to the listener, and the stored widget and buffer are the state the touch
 * and gesture callbacks share.
 */
package com.pririvan.totalk.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;

public class LinkTouchMethod extends LinkMovementMethod {
    private final GestureDetector gestureDetector;
    private final LinkClickListener listener;
    private TextView lastWidget;
    private Spannable lastBuffer;
    private Context context;

    public enum LinkType {
        PHONE, WEB_URL, EMAIL_ADDRESS, NONE
    }

    public interface LinkClickListener {

        void onLinkClick(final String link, final LinkType type);

        void onLinkLongPress();

    }

    public LinkTouchMethod(final Context context, final LinkClickListener listener) {
        this.listener = listener;
        this.context = context;
        gestureDetector = new GestureDetector(context, new LinkGestureListener());
    }

    @Override
    public boolean onTouchEvent(final TextView widget, final Spannable buffer, final MotionEvent event) {

        // Keep a reference on the last widget and buffer
        lastWidget = widget;
        lastBuffer = buffer;

        // The single-tap handler has no widget parameter and reads lastWidget and lastBuffer
        // instead; a tap is only confirmed after the double-tap timeout, so it uses whatever touch
        // was stored last.
        gestureDetector.onTouchEvent(event);

        // Nothing calls super, so LinkMovementMethod's own link clicking and scrolling never run;
        // false reports the event as not consumed by this method.
        return false;
    }

    class LinkGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Maps the touch point into layout coordinates by subtracting total padding and adding
         * scroll, finds the character offset under it, and returns the text covered by the first
         * ClickableSpan at that offset, or "" when there is none.
         */
        private String spanTextAt(final TextView widget, final Spannable buffer, final MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = ((Spannable) buffer).getSpans(off, off, ClickableSpan.class);
            if (link.length != 0) {
                return buffer.subSequence(buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0])).toString();
            }

            return "";
        }

        /**
         * Called from the dialog's positive button; dialog and which only mirror the click
         * callback's arguments.
         */
        private void dialCall(String phone, DialogInterface dialog, int which) {
            CallManager.getInstance().startCall(context, phone);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (listener != null) {
                listener.onLinkLongPress();
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Phone is tested before web and email, so text matching several patterns takes the
            // first. An empty string matches none of the three and stays NONE, yet the listener is
            // still told.
            String link = spanTextAt(lastWidget, lastBuffer, event);
            LinkType linkType = LinkType.NONE;
            if (Patterns.PHONE.matcher(link).matches()) {
                linkType = LinkType.PHONE;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.tip);
                builder.setMessage(String.format(context.getString(R.string.call_phone), link));
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialCall(link, dialog, which);
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.create().show();
            } else if (Patterns.WEB_URL.matcher(link).matches()) {
                linkType = LinkType.WEB_URL;
                // One fixed address opens an in-app chat with a fixed account instead of a browser
                // and returns before the listener hears of it; the cast requires context to be a
                // BaseActivity.
                if (TextUtils.equals("https://www.chat-app.example/asia_agent", link)) {
                    AppUtils.startChatWithHi((BaseActivity) context, "tk0000000000demo");
                    return false;
                }
                Uri uri = Uri.parse(link);
                if (!link.startsWith("http://") && !link.startsWith("https://")) {
                    uri = Uri.parse("http://" + link);
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                context.startActivity(intent);
            } else if (Patterns.EMAIL_ADDRESS.matcher(link).matches()) {
                linkType = LinkType.EMAIL_ADDRESS;
                Uri uri = Uri.parse(String.format("mailto:%s", link));
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra(Intent.EXTRA_EMAIL, link);
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.select_email)));
            }

            // Reached for phone, email, ordinary web links and NONE; only the fixed chat address
            // returns earlier.
            if (listener != null) {
                listener.onLinkClick(link, linkType);
            }
            return false;
        }
    }
}
