/*
 * Shows the OpenAI temperature, max-tokens and command-line settings and opens
 * UpOpenAIKeyDialogFragment with a "type" string naming the tapped row; values come from the
 * AppConfig singleton at creation and on each "open_ai_change" event.
 */
package com.pririvan.totalk.chat.section.chat.activity;

import android.os.Bundle;
import android.view.View;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.chat.section.chat.views.UpOpenAIKeyDialogFragment;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.view.HorizontalView;
import com.hyphenate.easeui.model.EaseEvent;

public class OpenAiSettingActivity extends BaseActivity implements View.OnClickListener {
    private HorizontalView mHvTemperature,mHvMax,mHvCommandLine;

    /**
     * Reads every value fresh from AppConfig, so repeated calls pick up changes; the three views
     * must already be bound in onCreate.
     */
    private void setHv(){
        mHvTemperature.setTextRight(AppConfig.getInstance().getTemperature());
        mHvMax.setTextRight(AppConfig.getInstance().getMaxTokens());
        mHvCommandLine.setTextRight(AppConfig.getInstance().getCommandLine());
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        // A view id matching none of the three rows leaves the bundle without a "type" entry, yet
        // the dialog still opens.
        Bundle args=new Bundle();
        if(id==R.id.hv_temperature){
            args.putString("type","temperature_type");
        }else if(id==R.id.hv_max_tokens){
            args.putString("type","max_tokens_type");
        }else if(id==R.id.hv_command_line){
            args.putString("type","command_line_type");
        }

        UpOpenAIKeyDialogFragment.show(getSupportFragmentManager(),args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_openai_setting);

        mHvTemperature=findViewById(R.id.hv_temperature);
        mHvMax=findViewById(R.id.hv_max_tokens);
        mHvCommandLine=findViewById(R.id.hv_command_line);

        mHvTemperature.setOnClickListener(this);
        mHvMax.setOnClickListener(this);
        mHvCommandLine.setOnClickListener(this);

        // Fills the rows once at startup; the observer below repeats this on each change event.
        setHv();

        // Refresh the shown values whenever the OpenAI settings change
        LiveDataBus.getInstance()
                .with("open_ai_change", EaseEvent.class)
                .observe(this,easeEvent -> {
                    setHv();
                });
    }
}
