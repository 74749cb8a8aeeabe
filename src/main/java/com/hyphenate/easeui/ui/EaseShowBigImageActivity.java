package com.hyphenate.easeui.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.R;

/**
 * Shows a picture full screen (extra "path": its url or file); a tap closes it. A received
 * burn-after-read picture (extra "msg_id", a message flagged "fire") is shown this once: it is
 * removed from its conversation as it is shown.
 */
public class EaseShowBigImageActivity extends AppCompatActivity {

    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_MSG_ID = "msg_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setId(R.id.image);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(v -> finish());
        setContentView(imageView);
        Glide.with(this).load(getIntent().getStringExtra(EXTRA_PATH)).error(R.drawable.ease_default_image).into(imageView);
        EMMessage message = EMClient.getInstance().chatManager().getMessage(getIntent().getStringExtra(EXTRA_MSG_ID));
        if (message != null && message.getBooleanAttribute("fire", false) && message.direct() == EMMessage.Direct.RECEIVE) {
            EMClient.getInstance().chatManager().getConversation(message.conversationId()).removeMessage(message.getMsgId());
        }
    }
}
