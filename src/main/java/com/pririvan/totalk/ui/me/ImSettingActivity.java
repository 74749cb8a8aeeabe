/*
 * A settings screen for chat profile fields: nickname, chat id, birthday, gender, data-clear
 * duration, block-list count and whether an OpenAI key is set. Each row is a HorizontalView whose
 * right-hand text is filled by a setHv method reading AppConfig or the local database. onCreate
 * fills every row once, then re-runs the matching method whenever LiveDataBus posts on that row's
 * channel. Dialogs that edit values elsewhere therefore only need to post an event. Birthday and
 * gender are written through the Hyphenate user info manager first and copied into AppConfig only
 * on success. A single onClick dispatches all row taps.
 */
package com.pririvan.totalk.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.github.gzuliyujiang.wheelpicker.SexPicker;
import com.pririvan.tkmob.TkMobManager;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.UserDao;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.chat.section.chat.views.ClearAllDataDurationDialogFragment;
import com.pririvan.totalk.chat.section.chat.views.UpChatIdDialogFragment;
import com.pririvan.totalk.chat.section.chat.views.UpNickNameDialogFragment;
import com.pririvan.totalk.chat.section.chat.views.UpOpenAIKeyDialogFragment;
import com.pririvan.totalk.chat.section.contact.activity.ContactBlackListActivity;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.HorizontalView;
import com.pririvan.totalk.view.brithdayView.BirthdayPicker;
import com.pririvan.totalk.vo.ImExtJsonVO;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMUserInfo;
import com.hyphenate.easeui.model.EaseEvent;
import com.safedk.android.utils.Logger;

import java.util.Calendar;

public class ImSettingActivity extends BaseActivity implements View.OnClickListener {

    private HorizontalView mHvBirthday;
    private HorizontalView mHvImNickName;
    private HorizontalView mHvImChatId;
    private HorizontalView mHvGender;
    private HorizontalView mHvClear;
    private HorizontalView mHvBockLists;
    private HorizontalView mHvOpenAiKey;


    /**
     * Sends the picker's date as the BIRTH attribute. On success it saves the value to AppConfig,
     * redraws the row and passes it to TkMobManager. On error it only toasts, so the stored
     * birthday stays unchanged. The progress dialog opened here is dismissed in both callbacks.
     */
    private void birthday(final String birthday){
        showProgress();
        EMClient.getInstance().userInfoManager().updateOwnInfoByAttribute(EMUserInfo.EMUserInfoType.BIRTH, birthday, new EMValueCallBack<String>() {
            @Override
            public void onSuccess(String value) {
                AppLogger.debug( "upBirthday  onSuccess" );
                dismissProgress();
                AppConfig.getInstance().setBirthday( birthday );
                setHvBirthday();
                TkMobManager.getInstance().setBirthday( birthday );
            }

            @Override
            public void onError(int error, String errorMsg) {
                AppLogger.debug( "upBirthday   error:"+error + " errorMsg:"+errorMsg );
                ToastUtils.showResId(R.string.request_failed);
                dismissProgress();
            }
        });
    }

    /**
     * Shows the number of block-list users stored locally. If the DAO is null the row reads 0.
     */
    private void setHvBackList(){
        int count = 0;
        UserDao userDao = DatabaseManager.getInstance(this).getUserDao();
        if(userDao != null){
            count = userDao.loadBlackListUsers().size();
        }
        mHvBockLists.setTextRight( String.valueOf(count) );
    }

    private void setHvBirthday(){
        String birthday = AppConfig.getInstance().getBirthday();
        if(TextUtils.isEmpty( birthday )){
            mHvBirthday.setTextRight( R.string.unset );
        }else{
            mHvBirthday.setTextRight( birthday );
        }
    }

    private void setHvChatId(){
        String chatId = AppConfig.getInstance().getImId();
        if(TextUtils.isEmpty( chatId )){
            mHvImChatId.setTextRight( R.string.unset );
        }else{
            mHvImChatId.setTextRight( chatId );
        }
    }


    /**
     * " Days" is appended literally and not localized, so a duration of 7 shows as "7 Days".
     */
    private void setHvClearData(){
        String clearDays = AppConfig.getInstance().getClearDataDuration() + " Days";
        mHvClear.setTextRight( clearDays );
    }

    /**
     * Codes "1" and "2" map to male and female. Anything else, including "0" or an empty string,
     * keeps the secret label. A switch on a null string throws NullPointerException, so the catch
     * also sends a null gender to the secret label.
     */
    private void setHvGender(){
        String gender = getString( R.string.keep_secret );
        try{
            switch (AppConfig.getInstance().getGender()){
                case "1":
                    gender = getString( R.string.male ); break;
                case "2":
                    gender = getString( R.string.female ); break;
                default:
                    break;
            }
        }catch (Exception e){
            gender = getString( R.string.keep_secret );
        }
        mHvGender.setTextRight( gender );
    }


    /**
     * Only reports whether a key exists and never displays the key itself.
     */
    private void setHvOpenAi(){
        if (TextUtils.isEmpty(AppConfig.getInstance().getOpenAiKey())) {
            mHvOpenAiKey.setTextRight( R.string.unset );
        } else {
            mHvOpenAiKey.setTextRight( R.string.has_been_set );
        }
    }

    /**
     * Stores the gender code string, from "0" to "2", as the GENDER attribute, then into AppConfig
     * on success. If an IM id is set, an ext JSON holding the gender and the current database
     * nickname is pushed through ApiHelper.updateChatExt with a null callback, so its outcome is
     * not checked.
     */
    private void updateOrInsert(final String gender){
        showProgress();
        EMClient.getInstance().userInfoManager().updateOwnInfoByAttribute(EMUserInfo.EMUserInfoType.GENDER, gender, new EMValueCallBack<String>() {
            @Override
            public void onSuccess(String value) {
                AppLogger.debug( "updateOrInsert GENDER onSuccess" );
                dismissProgress();
                AppConfig.getInstance().setGender( gender );
                String nickName = DatabaseManager.getInstance(App.instance()).getCurrentUserNickname();
                if(!TextUtils.isEmpty(AppConfig.getInstance().getImId()) ){
                    ImExtJsonVO extJsonVO = new ImExtJsonVO();
                    extJsonVO.setGender( gender );
                    extJsonVO.setNickName( nickName );
                    ApiHelper.updateChatExt(AppConfig.getInstance().getImId(), JSON.toJSONString(extJsonVO),null);
                }
                setHvGender();
            }

            @Override
            public void onError(int error, String errorMsg) {
                AppLogger.debug( "updateOrInsert GENDER  error:"+error + " errorMsg:"+errorMsg );
                ToastUtils.showResId(R.string.request_failed);
                dismissProgress();
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){


            // The picker is preset to today unless the stored birthday splits on "-" into exactly
            // three parts; "1990-5-3" presets 1990, 5, 3. Calendar months are zero-based, so the
            // +1 matches the stored 1-to-12 form. A non-numeric part would make parseInt throw
            // here.
            case R.id.hv_birthday:
                BirthdayPicker birthdayPicker = new BirthdayPicker(ImSettingActivity.this);
                String birthday = AppConfig.getInstance().getBirthday();
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH)+1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                if(!TextUtils.isEmpty(birthday) && birthday.contains("-")   ){
                    String[] dateArr =  birthday.split("-");
                    if(dateArr.length == 3){
                        year = Integer.parseInt(dateArr[0]);
                        month = Integer.parseInt(dateArr[1]);
                        day = Integer.parseInt(dateArr[2]);
                    }
                }
                birthdayPicker.setSelectedDate(year, month, day);
                birthdayPicker.setOnDatePickedListener((selectedYear, selectedMonth, selectedDay) -> {
                    // Month and day are not zero-padded, so 1990, 5, 3 becomes "1990-5-3", the
                    // same form the preset parsing above reads back.
                    String selectedBirthday = selectedYear + "-" + selectedMonth + "-" +  selectedDay;
                    birthday(selectedBirthday);
                });
                birthdayPicker.getWheelLayout().setResetWhenLinkage(false);
                birthdayPicker.show();
                break;

            case R.id.hv_im_nick_name:
                UpNickNameDialogFragment .show(getSupportFragmentManager());
                break;

            case R.id.hv_username:
                UpChatIdDialogFragment .show(getSupportFragmentManager());
                break;

            case R.id.hv_gender:
                // Options shown by the gender picker
                SexPicker.JSON = "[{\"id\":0,\"name\":\"保密\",\"english\":\"Keep Secret\"},\n" +
                        "{\"id\":1,\"name\":\"男\",\"english\":\"Male\"},\n" +
                        "{\"id\":2,\"name\":\"女\",\"english\":\"Female\"}]";

                SexPicker el = new SexPicker(this);
                el.setIncludeSecrecy( true );
                // The stored gender is used directly as the list position, with empty meaning 0.
                // This relies on it being a digit inside the option range, since parseInt throws
                // on anything else.
                el.setDefaultPosition( TextUtils.isEmpty(AppConfig.getInstance().getGender()) ? 0 : Integer.parseInt( AppConfig.getInstance().getGender()) );
                el.setOnOptionPickedListener((position, key) -> {
                    // The picked position becomes the gender code, so list order must match the
                    // ids; position 1 is saved as "1", shown as male.
                    updateOrInsert( String.valueOf(position) );

                });
                el.show();

                break;


            case R.id.hv_clear_data:
                ClearAllDataDurationDialogFragment.show(getSupportFragmentManager());
                break;

            case R.id.hv_blocks:
                Intent blockListIntent = new Intent( ImSettingActivity.this, ContactBlackListActivity.class );
                startActivityWithLog(this, blockListIntent);
                break;

            case R.id.hv_open_ai:
                Bundle bundle = new Bundle();
                // The dialog receives "api_key_type" under "type" in its arguments bundle.
                bundle.putString("type", "api_key_type");
                UpOpenAIKeyDialogFragment.show(getSupportFragmentManager(), bundle);
                break;


            default:


                break;
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_im_setting );


        mHvBirthday = findViewById(R.id.hv_birthday);
        mHvImNickName = findViewById(R.id.hv_im_nick_name);
        mHvImChatId = findViewById(R.id.hv_username);
        mHvGender = findViewById(R.id.hv_gender);
        mHvClear = findViewById(R.id.hv_clear_data);
        mHvBockLists = findViewById(R.id.hv_blocks);
        mHvOpenAiKey = findViewById(R.id.hv_open_ai);

        mHvBirthday.setOnClickListener( this );
        mHvImNickName.setOnClickListener( this );
        mHvImChatId.setOnClickListener( this );
        mHvGender.setOnClickListener( this );
        mHvClear.setOnClickListener(this);
        mHvBockLists.setOnClickListener( this );
        mHvOpenAiKey.setOnClickListener(this);


        // An empty nickname leaves the row's text as the layout provides it.
        String nickName = DatabaseManager.getInstance( this).getCurrentUserNickname();
        if(!TextUtils.isEmpty( nickName )){
            mHvImNickName.setTextRight(nickName);
        }

        setHvChatId();
        setHvBirthday();
        setHvGender();
        setHvClearData();
        setHvBackList();
        setHvOpenAi();

        // Only this channel carries data: the new nickname arrives in event.message and is ignored
        // when empty. The other channels just trigger a re-read of AppConfig or the database.
        LiveDataBus.getInstance().with("nick_name_change", EaseEvent.class).observe(this, event -> {
            if( event != null && !TextUtils.isEmpty(event.message)){
                mHvImNickName.setTextRight( event.message );
            }
        });

        LiveDataBus.getInstance().with("nick_chat_id", EaseEvent.class).observe(this, event -> {
            setHvChatId();
        });


        LiveDataBus.getInstance().with("contact_birth", EaseEvent.class).observe(this, event -> {
            setHvBirthday();
        });
        LiveDataBus.getInstance().with("clear_data", EaseEvent.class).observe(this, event -> {
            setHvClearData();
        });

        // Contact changes can add or remove blocked users, so the block-list count is recomputed
        // from the database.
        LiveDataBus.getInstance().with("contact_change", EaseEvent.class).observe(this, event -> {
            setHvBackList();
        });

        LiveDataBus.getInstance().with("open_ai_change", EaseEvent.class).observe(this, event -> {
            setHvOpenAi();
        });


    }

    // Logs the call, then starts the activity unless the intent is null
    public static void startActivityWithLog(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
