/*
 * Process-wide holder for two Room databases, a per-account chat database and a news database,
 * each stored in a file named from a normalized username. Callers open them with openUserDatabase
 * and openNewsDatabase. The DAO getters return null until then, except getUserDao and
 * getLocalNameDao, which open the user database themselves when AppConfig reports an account. The
 * remaining helpers resolve names and phone numbers for display, mostly through ChatManager users,
 * and return an empty string when the input or the user is missing. dbOpened lets observers learn
 * when a user database has been opened.
 */
package com.pririvan.totalk.chat.common.db;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.room.Room;

import com.pririvan.totalk.App;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.chat.common.db.dao.InviteMessageDao;
import com.pririvan.totalk.chat.common.db.dao.LocalNameDao;
import com.pririvan.totalk.chat.common.db.dao.MsgTypeDao;
import com.pririvan.totalk.chat.common.db.dao.NewsDao;
import com.pririvan.totalk.chat.common.db.dao.UserDao;
import com.pririvan.totalk.chat.common.db.entity.UserEntity;
import com.pririvan.totalk.chat.common.utils.DbUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.util.EMLog;

import java.util.Locale;

public class DatabaseManager {
    private static DatabaseManager instance;
    private  AppDatabase database;
    private  AppNewsDatabase newsDatabase;
    private Context context;
    private final static String TAG = "cc";
    // Username whose user database is currently open
    private String currentUsername;

    /**
     * Double-checked creation; the context argument is used only on the first call.
     */
    public static DatabaseManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager(context);
                }
            }
        }
        return instance;
    }

    public NewsDao getNewsDao(){
        if(newsDatabase != null){
            return newsDatabase.newsDao();
        }
        EMLog.i(TAG, "get NewsDao failed, should init db first");
        return null;
    }

    /**
     * Closes only the user database and leaves the news database open; clearing currentUsername
     * makes the next openUserDatabase call open afresh, even for the same name.
     */
    public void closeDatabase(){
        if(database != null){
            database.close();
            database = null;
        }
        currentUsername = null;
    }


    public LiveData<Boolean> getDbOpened() {
        return dbOpened;
    }

    /**
     * Posted true after each user database open; closeDatabase does not post false.
     */
    private final MutableLiveData<Boolean> dbOpened = new MutableLiveData<>();

    private DatabaseManager(Context context){
        // Only the application context is kept, so holding the singleton does not hold on to the
        // caller's activity or service.
        this.context = context.getApplicationContext();
    }

    public InviteMessageDao getInviteMessageDao() {
        if(database != null){
            return database.inviteMessageDao();
        }
        EMLog.i(TAG, "get inviteMessageDao failed, should init db first");
        return null;
    }


    public MsgTypeDao getMsgTypeManageDao() {
        if(database != null){
            return database.msgTypeManageDao();
        }
        EMLog.i(TAG, "get msgTypeManageDao failed, should init db first");
        return null;
    }

    public UserDao getUserDao() {
        // Lazy open, using the account id upper-cased as the username.
        if(database == null && AppConfig.getInstance().isAccountAvailable()){
            openUserDatabase(AppConfig.getInstance().getAccountId().toUpperCase(Locale.ROOT));
        }

        if(database != null){
            return database.userDao();
        }
        EMLog.i(TAG, "get userDao failed, should init db first");
        return null;
    }


    public void openUserDatabase(String username){
        // Reopening the same name does nothing; a different name closes the current database
        // first, so at most one user database is open at a time.
        if(currentUsername != null){
            if(TextUtils.equals(currentUsername, username)){
                EMLog.i(TAG, "you have opened the db");
                return;
            }else {
                closeDatabase();
            }
        }
        currentUsername = username;
        // The file name is em_ followed by the normalized username and .db, so each account gets
        // its own file.
        String dbName = String.format("em_%1$s.db", DbUtils.normalizeName(username));
        EMLog.i(TAG, "db name = " + dbName);
        // Main-thread queries are allowed, so DAO calls on the UI thread do not throw. A version 1
        // file is upgraded by MIGRATION_1_2; for any version with no registered path, such as 2 to
        // 3, Room drops and recreates the tables and their rows are lost.
        database = Room
                .databaseBuilder(context, AppDatabase.class, dbName)
                .allowMainThreadQueries()
                .addMigrations(AppDatabase.MIGRATION_1_2)
                .fallbackToDestructiveMigration()
                .build();
        // postValue delivers on the main thread later, so observers may see it only after the
        // inserts below have run.
        dbOpened.postValue(true);

        // database is already set, so this getUserDao call returns the new DAO without reopening;
        // the owner row and the AI assistant row are inserted on every open, and duplicates are
        // handled by UserDao's conflict strategy.
        UserDao userDao = DatabaseManager.getInstance(App.instance()).getUserDao();
        if (userDao != null) {
            UserEntity user = new UserEntity();
            user.setUsername(currentUsername);
            userDao.insert(user);
            UserEntity ai = new UserEntity();
            ai.setUsername("openai");
            ai.setNickname("AI Assistant");
            userDao.insert(ai);
        }

    }

    public void openNewsDatabase(String username){
        // Unlike openUserDatabase, this always closes and rebuilds, even for the same name; no
        // migrations are registered, so any version change recreates the news table empty.
        String dbName = String.format("news_%1$s.db", DbUtils.normalizeName(username));
        EMLog.i(TAG, "db name = " + dbName);
        if(newsDatabase != null){
            newsDatabase.close();
        }
        newsDatabase = Room.databaseBuilder(context, AppNewsDatabase.class, dbName)
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build();
    }

    public String getCurrentUserNickname(){
        // TextUtils.isEmpty below covers both a null and an empty id.
        String currentUser = AppConfig.getInstance().getAccountId().toLowerCase(Locale.ROOT);
        if(TextUtils.isEmpty(currentUser)){
            return "";
        }
        EaseUser easeUser = ChatManager.getInstance().getUser(currentUser);
        if(easeUser == null){
            return "";
        }
        return easeUser.getNickname();
    }

    public String getCurrentUserPhone(){
        // Reads the logged-in user from the chat SDK client rather than from AppConfig.
        String currentUser = EMClient.getInstance().getCurrentUser();
        if(TextUtils.isEmpty(currentUser)){
            return "";
        }
        EaseUser easeUser = ChatManager.getInstance().getUser(currentUser);
        if(easeUser == null){
            return "";
        }

        return easeUser.getPhone();
    }

    public String getLocalName(String username){
        if(TextUtils.isEmpty(username)){
            return "";
        }
        // May open the user database as a side effect when none is open and AppConfig reports an
        // account.
        LocalNameDao localNameDao = getLocalNameDao();
        if(localNameDao == null){
            return "";
        }
        return localNameDao.getLocalName(username);
    }

    public String getUserPhone(String username){
        if(TextUtils.isEmpty(username)){
            return "";
        }

        EaseUser easeUser = ChatManager.getInstance().getUser(username);
        if(easeUser == null){
            return "";
        }
        return easeUser.getPhone();
    }

    public String getUserDisplayPhone(String username){
        if(TextUtils.isEmpty(username)){
            return "";
        }

        EaseUser easeUser = ChatManager.getInstance().getUser(username);
        if(easeUser == null){
            return "";
        }
        return easeUser.getDisplayPhone();
    }

    public String getUserNickname(String username){
        if(TextUtils.isEmpty(username)){
            return "";
        }

        EaseUser easeUser = ChatManager.getInstance().getUser(username);
        // Example: alice123 has length 8, so substring(4, 8) gives ToTalk-e123; a name shorter
        // than four, such as abc, is used whole, since max(0, -1) is 0.
        if(easeUser == null || TextUtils.isEmpty(easeUser.getNickname())){
            int length = username.length();
            // Fall back to the last four characters of the username
            return "ToTalk-"+username.substring(Math.max(0, length - 4), length);
        }
        return easeUser.getNickname();
    }

    public LocalNameDao getLocalNameDao(){
        // Same lazy open as getUserDao, so either getter can be the first to open the user
        // database.
        if(database == null && AppConfig.getInstance().isAccountAvailable()){
            openUserDatabase(AppConfig.getInstance().getAccountId().toUpperCase(Locale.ROOT));
        }

        if(database != null){
            return database.localNameDao();
        }
        EMLog.i(TAG, "get getLocalNameDao failed, should init db first");
        return null;
    }

}
