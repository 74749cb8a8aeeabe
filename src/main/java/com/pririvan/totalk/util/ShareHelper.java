/*
 * Shares text, or sets up an image-type share, through the system chooser. The Builder collects
 * activity, MIME type (text by default), title, text and an optional request code, and build()
 * copies them into a ShareHelper. share() validates the fields, builds an ACTION_SEND intent for
 * the type, wraps it in a chooser and starts it only when some activity can resolve it. Problems
 * are logged through AppLogger and otherwise dropped, so the caller gets no failure signal.
 */
package com.pririvan.totalk.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

public class ShareHelper {
    private Activity activity;
    private String contentType;
    private String title;
    private String textContent;
    private int requestCode;
    public static final String TYPE_TEXT = "text/plain";
    public static final String TYPE_IMAGE = "image/*";

    public static class Builder {
        private String title;
        String contentType = TYPE_TEXT;
        private String textContent;
        /**
         * -1 means no result is wanted; share() then uses startActivity instead of
         * startActivityForResult.
         */
        private int requestCode = -1;

        private Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(@NonNull String title) {
            this.title = title;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public ShareHelper build() {
            return new ShareHelper(this);
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Builder setTextContent(String textContent) {
            this.textContent = textContent;
            return this;
        }
    }

    /**
     * Must run before buildIntent, whose string switch would throw on a null type. Text is
     * required only for TYPE_TEXT; an image share passes with no text.
     */
    private boolean isValid() {
        if (activity == null) {
            AppLogger.error("activity is null.");
            return false;
        }

        if (TextUtils.isEmpty(contentType)) {
            AppLogger.error("Share content type is empty.");
            return false;
        }

        if (TYPE_TEXT.equals(contentType) && TextUtils.isEmpty(textContent)) {
            AppLogger.error("Share text context is empty.");
            return false;
        }

        return true;
    }

    private Intent buildIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        switch (contentType) {
            case TYPE_TEXT:
                intent.putExtra(Intent.EXTRA_TEXT, textContent);
                intent.setType(TYPE_TEXT);
                break;
            // Sets only the type and a read-URI grant flag; no text extra is added on this path.
            case TYPE_IMAGE:
                intent.setAction(Intent.ACTION_SEND);
                intent.setType(contentType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                break;
            default:
                AppLogger.error(contentType + " is not support share type.");
                intent = null;
                break;
        }
        return intent;
    }

    public void share() {
        if (isValid()) {
            Intent intent = buildIntent();
            if (intent == null) {
                return;
            }
            // createChooser gets "" rather than null when no title was set.
            if (title == null) {
                title = "";
            }
            Intent chooser = Intent.createChooser(intent, title);
            // If nothing resolves the chooser, nothing starts and nothing is logged.
            if (chooser.resolveActivity(activity.getPackageManager()) != null) {
                try {
                    if (requestCode != -1) {
                        activity.startActivityForResult(chooser, requestCode);
                    } else {
                        activity.startActivity(chooser);
                    }
                } catch (Exception e) {
                    // Errors while starting the activity are caught and logged, so share() does
                    // not throw from here.
                    AppLogger.error("shareBySystem == > " + e);
                }
            }
        }
    }

    private ShareHelper(@NonNull Builder builder) {
        this.activity = builder.activity;
        this.contentType = builder.contentType;
        this.title = builder.title;
        this.textContent = builder.textContent;
        this.requestCode = builder.requestCode;
    }
}
