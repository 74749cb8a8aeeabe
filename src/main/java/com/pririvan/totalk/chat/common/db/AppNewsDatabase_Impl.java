/*
 * Implements AppNewsDatabase for its single em_user_news table. createOpenHelper builds the SQLite
 * helper, whose callback creates, drops, opens and validates that table, and
 * createInvalidationTracker registers the table for change observation. newsDao lazily builds the
 * DAO bound to this database. On first creation the callback writes the schema and an identity
 * hash into room_master_table, and later opens check that hash and, when needed, compare the live
 * table with the expected definition in onValidateSchema. clearAllTables empties the table in a
 * transaction and then compacts the file.
 */
package com.pririvan.totalk.chat.common.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.pririvan.totalk.chat.common.db.dao.NewsDao;
import com.pririvan.totalk.chat.common.db.dao.NewsDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppNewsDatabase_Impl extends AppNewsDatabase {
  // Cached DAO; volatile so the unlocked first check in newsDao sees an instance fully published
  // by another thread.
  private volatile NewsDao _newsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) is the schema version the helper records and compares on open; the two hashes
    // passed after the delegate are the current and legacy identity hashes checked against
    // room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column names, types and nullability here must match onValidateSchema exactly, or opening
        // an existing file fails validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `em_user_news` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `originalLink` TEXT NOT NULL, `from` TEXT, `title` TEXT, `time` INTEGER NOT NULL, `description` TEXT, `authorName` TEXT, `authorImage` TEXT, `orgImage` TEXT, `orgImageDesc` TEXT, `isReade` TEXT, `translate` TEXT, `summarize` TEXT, `newsDetail` TEXT)");
        // The unique index makes originalLink a deduplication key: a second row with the same link
        // breaks the constraint, and the outcome depends on the DAO's conflict strategy.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_em_user_news_originalLink` ON `em_user_news` (`originalLink`)");
        // The fixed row in room_master_table keeps the identity hash that later opens compare to
        // detect a schema change.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ff3ad7666bbf4d0e845cc4cecc5d97d0')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on destructive migration; after the drop, each registered callback is notified
        // before the tables are created again.
        _db.execSQL("DROP TABLE IF EXISTS `em_user_news`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Set before the tracker and callbacks run so that they work against the handle just
        // opened.
        mDatabase = _db;
        // Installs the observers and triggers the invalidation tracker uses to report writes to
        // em_user_news.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Clears any FTS sync triggers before a migration so they cannot fire against tables that
        // are being changed.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Rebuilds the expected definition as Column(name, type, notNull, primaryKeyPosition,
        // default, origin); id is the only primary-key column, at position 1.
        final HashMap<String, TableInfo.Column> _columnsEmUserNews = new HashMap<String, TableInfo.Column>(14);
        _columnsEmUserNews.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmUserNews.put("originalLink", new TableInfo.Column("originalLink", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmUserNews.put("from", new TableInfo.Column("from", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmUserNews.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmUserNews.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmUserNews.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmUserNews.put("authorName", new TableInfo.Column("authorName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmUserNews.put("authorImage", new TableInfo.Column("authorImage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmUserNews.put("orgImage", new TableInfo.Column("orgImage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmUserNews.put("orgImageDesc", new TableInfo.Column("orgImageDesc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmUserNews.put("isReade", new TableInfo.Column("isReade", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmUserNews.put("translate", new TableInfo.Column("translate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmUserNews.put("summarize", new TableInfo.Column("summarize", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmUserNews.put("newsDetail", new TableInfo.Column("newsDetail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEmUserNews = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEmUserNews = new HashSet<TableInfo.Index>(1);
        // Expected unique ascending index on originalLink; its name and uniqueness must equal the
        // index created in createAllTables.
        _indicesEmUserNews.add(new TableInfo.Index("index_em_user_news_originalLink", true, Arrays.asList("originalLink"), Arrays.asList("ASC")));
        final TableInfo _infoEmUserNews = new TableInfo("em_user_news", _columnsEmUserNews, _foreignKeysEmUserNews, _indicesEmUserNews);
        // TableInfo.read loads the live columns, foreign keys and indices from SQLite; any
        // difference, such as a missing column, changed nullability or renamed index, fails the
        // open with both definitions in the message.
        final TableInfo _existingEmUserNews = TableInfo.read(_db, "em_user_news");
        if (!_infoEmUserNews.equals(_existingEmUserNews)) {
          return new RoomOpenHelper.ValidationResult(false, "em_user_news(com.pririvan.totalk.chat.common.db.entity.NewsEntity).\n"
                  + " Expected:\n" + _infoEmUserNews + "\n"
                  + " Found:\n" + _existingEmUserNews);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ff3ad7666bbf4d0e845cc4cecc5d97d0", "60c04b324da1249db415668d2c66a82f");
    // The helper comes from the caller's factory, file name and context, with the Room callback
    // attached so that create, upgrade and open all pass through the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables or views, so em_user_news is the only tracked table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "em_user_news");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed when the database was
    // built, which DatabaseManager does.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `em_user_news`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The WAL checkpoint flushes the deletions into the main file, and VACUUM then shrinks it;
      // VACUUM is skipped inside an outer transaction because SQLite cannot vacuum within one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are declared, so the list is empty.
    return Arrays.asList();
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO to the converter classes it needs, so Room can check at build time that they
    // were supplied.
    _typeConvertersMap.put(NewsDao.class, NewsDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public NewsDao newsDao() {
    // Double-checked locking: once the DAO exists, the fast path skips the lock, and the second
    // check inside stops two threads from each creating a DAO.
    if (_newsDao != null) {
      return _newsDao;
    } else {
      synchronized(this) {
        if(_newsDao == null) {
          _newsDao = new NewsDaoImpl(this);
        }
        return _newsDao;
      }
    }
  }
}
