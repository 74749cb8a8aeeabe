package com.veldavex.sdk.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavex.sdk.R;
import com.veldavex.sdk.model.enums.MonetizationTool;

/*
 * Stand-in for the VeldaVex SDK's wall screen, which the tree lacks (the VeldaVex service behind it
 * can't be had). sdk/OfferWall launches it with the monetization tool and, when the service rejected
 * the tool, the error to show inside the wall. It shows the wall's title, the error or that no offers
 * are available, and a close button.
 */
public class VeldaVexWallActivity extends Activity {

    public static final String EXTRA_MONETIZATION_TOOL = "monetization_tool";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";

    public static void launch(Activity activity, MonetizationTool monetizationTool, String errorMessage) {
        Intent intent = new Intent(activity, VeldaVexWallActivity.class);
        intent.putExtra(EXTRA_MONETIZATION_TOOL, monetizationTool.name());
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);

        TextView title = new TextView(this);
        title.setId(R.id.veldavex_wall_title);
        title.setText(R.string.veldavex_wall_title);
        title.setTextSize(20);
        root.addView(title);

        TextView message = new TextView(this);
        message.setId(R.id.veldavex_wall_message);
        String errorMessage = getIntent().getStringExtra(EXTRA_ERROR_MESSAGE);
        if (errorMessage != null) {
            message.setText(errorMessage);
        } else {
            message.setText(R.string.veldavex_wall_no_offers);
        }
        root.addView(message);

        Button close = new Button(this);
        close.setId(R.id.veldavex_wall_close);
        close.setText(R.string.veldavex_wall_close);
        close.setOnClickListener(v -> finish());
        root.addView(close);

        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
