/*
 * Implements B2UploadFileDao over a RoomDatabase for the b2_upload_operations table: one insert,
 * three partial updates keyed by id, a purge of old rows with set progress values, three
 * observable list queries filtered by uploader, and a one-row lookup by id. The constructor builds
 * each write statement once. Each write method acquires its statement, binds arguments, runs it in
 * its own transaction and releases it. The list queries return LiveData that re-runs the same
 * bound query whenever the table changes, and every query maps rows into B2UploadFile the same
 * way.
 */
package com.evrinor.android.b2upload;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class B2UploadFileDao_Impl implements B2UploadFileDao {
  // Database that every statement and query runs against; each write wraps its work in a
  // transaction on it.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insert; binds all twelve columns of a
  // B2UploadFile.
  private final EntityInsertionAdapter<B2UploadFile> __insertionAdapterOfB2UploadFile;

  // Reusable prepared statements, one per write query. Each is acquired at the start of a call and
  // released in that call's finally block, so the next call can acquire it again.
  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFileLength;

  private final SharedSQLiteStatement __preparedStmtOfUpdateError;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public B2UploadFileDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfB2UploadFile = new EntityInsertionAdapter<B2UploadFile>(__db) {
      @Override
      public String createQuery() {
        // With INSERT OR IGNORE, a row that would break a uniqueness or primary-key constraint is
        // skipped without error, and the stored row keeps its old values.
        return "INSERT OR IGNORE INTO `b2_upload_operations` (`id`,`filename`,`filesize`,`progress`,`filelength`,`bucketId`,`bucketName`,`fileUri`,`path`,`uploadUser`,`errorMessage`,`uploadDate`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, B2UploadFile value) {
        // Placeholder positions follow the column list in the query, from id at 1 to uploadDate at
        // 12; moving a column in the list means renumbering every bind below. Nullable fields bind
        // SQL NULL, while id, filelength and uploadDate are bound directly with no null check.
        stmt.bindLong(1, value.getId());
        if (value.getFilename() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFilename());
        }
        if (value.getFilesize() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFilesize());
        }
        if (value.getProgress() == null) {
          stmt.bindNull(4);
        } else {
          // A null progress is stored as NULL; the readers below turn NULL back into a null
          // Integer.
          stmt.bindLong(4, value.getProgress());
        }
        stmt.bindLong(5, value.getFilelength());
        if (value.getBucketId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getBucketId());
        }
        if (value.getBucketName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getBucketName());
        }
        if (value.getFileUri() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getFileUri());
        }
        if (value.getPath() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPath());
        }
        if (value.getUploadUser() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getUploadUser());
        }
        if (value.getErrorMessage() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getErrorMessage());
        }
        stmt.bindLong(12, value.getUploadDate());
      }
    };
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes only progress; the other columns keep their values, and an id with no row
        // changes nothing.
        return "UPDATE  b2_upload_operations set progress = (?) WHERE id = (?)";
      }
    };
    this.__preparedStmtOfUpdateFileLength = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholders run filelength, progress, filesize, errorMessage, id, which differs from
        // the parameter order of updateFileLength; the binds below follow the SQL order.
        return "UPDATE  b2_upload_operations set filelength = (?), progress = (?), filesize = (?), errorMessage = (?) WHERE id = (?)";
      }
    };
    this.__preparedStmtOfUpdateError = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets progress and errorMessage in one statement, so both change together.
        return "UPDATE  b2_upload_operations set progress = (?), errorMessage = (?) WHERE id = (?)";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes only rows whose progress is 100 or -1 and whose uploadDate is more than 86400000
        // (24 hours in ms) before the bound time. With a bound time of 100,000,000 and progress
        // 100, a row with uploadDate 10,000,000 (gap 90,000,000) is deleted, and one with
        // uploadDate 50,000,000 (gap 50,000,000) is kept. A row with progress 50 is kept at any
        // age, and NULL progress matches neither value.
        return "DELETE FROM b2_upload_operations WHERE progress IN (100, -1 ) AND ((?) - uploadDate ) > 86400000 ";
      }
    };
  }

  @Override
  public void insert(final B2UploadFile b2UploadFile) {
    // Throws if called inside a suspending transaction. The insert then commits only if
    // setTransactionSuccessful is reached; if insert throws, endTransaction rolls it back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfB2UploadFile.insert(b2UploadFile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final long id, final int progress) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
    int _argIndex = 1;
    // Placeholder 1 is progress and 2 is id, matching the UPDATE text. Binding happens before the
    // transaction begins.
    _stmt.bindLong(_argIndex, progress);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // The count of changed rows is discarded, so an unknown id passes silently; the other writes
      // behave the same way.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, on success or failure, so an exception does not keep
      // the shared statement checked out.
      __preparedStmtOfUpdate.release(_stmt);
    }
  }

  @Override
  public void updateFileLength(final long id, final long length, final String size,
      final String error, final int progress) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFileLength.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, length);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, progress);
    _argIndex = 3;
    // A null size or error stores NULL, clearing any earlier filesize or errorMessage on the row.
    if (size == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, size);
    }
    _argIndex = 4;
    if (error == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, error);
    }
    _argIndex = 5;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFileLength.release(_stmt);
    }
  }

  @Override
  public void updateError(final long id, final int progress, final String error) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateError.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, progress);
    _argIndex = 2;
    // A null error clears errorMessage to NULL while progress is still written.
    if (error == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, error);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateError.release(_stmt);
    }
  }

  @Override
  public void deleteAll(final long nowTimeMillis) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    int _argIndex = 1;
    // The only argument is the reference time. The age test subtracts uploadDate from it, so both
    // must use the same unit as the 86400000 threshold.
    _stmt.bindLong(_argIndex, nowTimeMillis);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<B2UploadFile>> getAllFilesCounts(final String userEmail) {
    // Rows for one uploader, in ascending progress; SQLite sorts NULL progress before any number.
    // A null userEmail binds NULL, and uploadUser = NULL is never true, so the list is then empty.
    final String _sql = "SELECT * from b2_upload_operations WHERE uploadUser = (?)  ORDER BY progress ASC ";
    // Acquired and bound once here, then reused by every re-run of the callable below; it is
    // released only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    // Watches b2_upload_operations; false means call is not wrapped in a transaction. Each change
    // to that table re-runs call and delivers a fresh list to the LiveData's observers.
    return __db.getInvalidationTracker().createLiveData(new String[]{"b2_upload_operations"}, false, new Callable<List<B2UploadFile>>() {
      @Override
      public List<B2UploadFile> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run; a missing column throws instead
          // of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfFilesize = CursorUtil.getColumnIndexOrThrow(_cursor, "filesize");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfFilelength = CursorUtil.getColumnIndexOrThrow(_cursor, "filelength");
          final int _cursorIndexOfBucketId = CursorUtil.getColumnIndexOrThrow(_cursor, "bucketId");
          final int _cursorIndexOfBucketName = CursorUtil.getColumnIndexOrThrow(_cursor, "bucketName");
          final int _cursorIndexOfFileUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileUri");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfUploadUser = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadUser");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfUploadDate = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadDate");
          // Sized from the row count; no matching rows gives an empty list, never null.
          final List<B2UploadFile> _result = new ArrayList<B2UploadFile>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final B2UploadFile _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final String _tmpFilesize;
            _tmpFilesize = _cursor.getString(_cursorIndexOfFilesize);
            final Integer _tmpProgress;
            // getInt returns a primitive, so NULL is tested first to produce a null Integer.
            if (_cursor.isNull(_cursorIndexOfProgress)) {
              _tmpProgress = null;
            } else {
              _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            }
            final long _tmpFilelength;
            _tmpFilelength = _cursor.getLong(_cursorIndexOfFilelength);
            final String _tmpBucketId;
            _tmpBucketId = _cursor.getString(_cursorIndexOfBucketId);
            final String _tmpBucketName;
            _tmpBucketName = _cursor.getString(_cursorIndexOfBucketName);
            final String _tmpFileUri;
            _tmpFileUri = _cursor.getString(_cursorIndexOfFileUri);
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final String _tmpUploadUser;
            _tmpUploadUser = _cursor.getString(_cursorIndexOfUploadUser);
            final String _tmpErrorMessage;
            _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            final long _tmpUploadDate;
            _tmpUploadDate = _cursor.getLong(_cursorIndexOfUploadDate);
            // The constructor takes values in a different order from the table columns: filename,
            // filesize, filelength, progress, id, then the rest in column order. Swapping
            // filelength and id here would still compile, since both are longs.
            _item = new B2UploadFile(_tmpFilename,_tmpFilesize,_tmpFilelength,_tmpProgress,_tmpId,_tmpBucketId,_tmpBucketName,_tmpFileUri,_tmpPath,_tmpUploadUser,_tmpErrorMessage,_tmpUploadDate);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after every run, while the statement stays bound for the next
          // run.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement must outlive each single run, so it is released only when this callable is
        // garbage-collected.
        _statement.release();
      }
    });
  }

  // Orders by the column whose name is bound to its placeholder.
  private static final String SORT_BY_NAMED_COLUMN = " CASE (?) WHEN 'id' THEN id"
        + " WHEN 'filename' THEN filename WHEN 'filesize' THEN filesize WHEN 'progress' THEN progress WHEN 'filelength' THEN filelength"
        + " WHEN 'bucketId' THEN bucketId WHEN 'bucketName' THEN bucketName WHEN 'fileUri' THEN fileUri WHEN 'path' THEN path"
        + " WHEN 'uploadUser' THEN uploadUser WHEN 'errorMessage' THEN errorMessage WHEN 'uploadDate' THEN uploadDate END ";

  // Maps rows exactly as getAllFilesCounts does. user is placeholder 1 and sortBy is placeholder
  // 2, the name of the column the CASE orders by.
  @Override
  public LiveData<List<B2UploadFile>> getSortedFilesCountsASC(final String sortBy,
      final String user) {
    // ORDER BY sorts on the CASE value of each row. Matching is exact, so 'Filename' selects
    // nothing. A sortBy matching none of the twelve names, or null, makes the CASE NULL for every
    // row, and the order is then unspecified. The name is a bound value, not text spliced into the
    // SQL, so only these listed names can pick a sort column.
    final String _sql = "SELECT * from b2_upload_operations WHERE uploadUser = (?) ORDER BY" + SORT_BY_NAMED_COLUMN + " ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (user == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, user);
    }
    _argIndex = 2;
    if (sortBy == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sortBy);
    }
    // Same observation and row mapping as getAllFilesCounts. Both bound values stay fixed for the
    // life of this LiveData, so a different sort needs a new call.
    return __db.getInvalidationTracker().createLiveData(new String[]{"b2_upload_operations"}, false, new Callable<List<B2UploadFile>>() {
      @Override
      public List<B2UploadFile> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfFilesize = CursorUtil.getColumnIndexOrThrow(_cursor, "filesize");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfFilelength = CursorUtil.getColumnIndexOrThrow(_cursor, "filelength");
          final int _cursorIndexOfBucketId = CursorUtil.getColumnIndexOrThrow(_cursor, "bucketId");
          final int _cursorIndexOfBucketName = CursorUtil.getColumnIndexOrThrow(_cursor, "bucketName");
          final int _cursorIndexOfFileUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileUri");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfUploadUser = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadUser");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfUploadDate = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadDate");
          final List<B2UploadFile> _result = new ArrayList<B2UploadFile>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final B2UploadFile _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final String _tmpFilesize;
            _tmpFilesize = _cursor.getString(_cursorIndexOfFilesize);
            final Integer _tmpProgress;
            if (_cursor.isNull(_cursorIndexOfProgress)) {
              _tmpProgress = null;
            } else {
              _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            }
            final long _tmpFilelength;
            _tmpFilelength = _cursor.getLong(_cursorIndexOfFilelength);
            final String _tmpBucketId;
            _tmpBucketId = _cursor.getString(_cursorIndexOfBucketId);
            final String _tmpBucketName;
            _tmpBucketName = _cursor.getString(_cursorIndexOfBucketName);
            final String _tmpFileUri;
            _tmpFileUri = _cursor.getString(_cursorIndexOfFileUri);
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final String _tmpUploadUser;
            _tmpUploadUser = _cursor.getString(_cursorIndexOfUploadUser);
            final String _tmpErrorMessage;
            _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            final long _tmpUploadDate;
            _tmpUploadDate = _cursor.getLong(_cursorIndexOfUploadDate);
            _item = new B2UploadFile(_tmpFilename,_tmpFilesize,_tmpFilelength,_tmpProgress,_tmpId,_tmpBucketId,_tmpBucketName,_tmpFileUri,_tmpPath,_tmpUploadUser,_tmpErrorMessage,_tmpUploadDate);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Mirrors getSortedFilesCountsASC with the same binding order and row mapping; only the sort
  // direction is reversed.
  @Override
  public LiveData<List<B2UploadFile>> getSortedFilesCountsDESC(final String sortBy,
      final String user) {
    // Under DESC, SQLite places NULL values of the chosen column after all others.
    final String _sql = "SELECT * from b2_upload_operations WHERE uploadUser = (?) ORDER BY" + SORT_BY_NAMED_COLUMN + " DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (user == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, user);
    }
    _argIndex = 2;
    if (sortBy == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sortBy);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"b2_upload_operations"}, false, new Callable<List<B2UploadFile>>() {
      @Override
      public List<B2UploadFile> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfFilesize = CursorUtil.getColumnIndexOrThrow(_cursor, "filesize");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfFilelength = CursorUtil.getColumnIndexOrThrow(_cursor, "filelength");
          final int _cursorIndexOfBucketId = CursorUtil.getColumnIndexOrThrow(_cursor, "bucketId");
          final int _cursorIndexOfBucketName = CursorUtil.getColumnIndexOrThrow(_cursor, "bucketName");
          final int _cursorIndexOfFileUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileUri");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfUploadUser = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadUser");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfUploadDate = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadDate");
          final List<B2UploadFile> _result = new ArrayList<B2UploadFile>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final B2UploadFile _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final String _tmpFilesize;
            _tmpFilesize = _cursor.getString(_cursorIndexOfFilesize);
            final Integer _tmpProgress;
            if (_cursor.isNull(_cursorIndexOfProgress)) {
              _tmpProgress = null;
            } else {
              _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            }
            final long _tmpFilelength;
            _tmpFilelength = _cursor.getLong(_cursorIndexOfFilelength);
            final String _tmpBucketId;
            _tmpBucketId = _cursor.getString(_cursorIndexOfBucketId);
            final String _tmpBucketName;
            _tmpBucketName = _cursor.getString(_cursorIndexOfBucketName);
            final String _tmpFileUri;
            _tmpFileUri = _cursor.getString(_cursorIndexOfFileUri);
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final String _tmpUploadUser;
            _tmpUploadUser = _cursor.getString(_cursorIndexOfUploadUser);
            final String _tmpErrorMessage;
            _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            final long _tmpUploadDate;
            _tmpUploadDate = _cursor.getLong(_cursorIndexOfUploadDate);
            _item = new B2UploadFile(_tmpFilename,_tmpFilesize,_tmpFilelength,_tmpProgress,_tmpId,_tmpBucketId,_tmpBucketName,_tmpFileUri,_tmpPath,_tmpUploadUser,_tmpErrorMessage,_tmpUploadDate);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public B2UploadFile getOneUploadFile(final long fileId) {
    // Synchronous, unlike the list queries: it runs on the caller's thread and returns a plain
    // object.
    final String _sql = "SELECT * from b2_upload_operations WHERE id =  (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, fileId);
    // Checked here, before the query runs, as in the write methods.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfFilesize = CursorUtil.getColumnIndexOrThrow(_cursor, "filesize");
      final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      final int _cursorIndexOfFilelength = CursorUtil.getColumnIndexOrThrow(_cursor, "filelength");
      final int _cursorIndexOfBucketId = CursorUtil.getColumnIndexOrThrow(_cursor, "bucketId");
      final int _cursorIndexOfBucketName = CursorUtil.getColumnIndexOrThrow(_cursor, "bucketName");
      final int _cursorIndexOfFileUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileUri");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfUploadUser = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadUser");
      final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
      final int _cursorIndexOfUploadDate = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadDate");
      final B2UploadFile _result;
      // Only the first row is read. With no matching id the method returns null, so callers must
      // check for null.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpFilename;
        _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
        final String _tmpFilesize;
        _tmpFilesize = _cursor.getString(_cursorIndexOfFilesize);
        final Integer _tmpProgress;
        if (_cursor.isNull(_cursorIndexOfProgress)) {
          _tmpProgress = null;
        } else {
          _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
        }
        final long _tmpFilelength;
        _tmpFilelength = _cursor.getLong(_cursorIndexOfFilelength);
        final String _tmpBucketId;
        _tmpBucketId = _cursor.getString(_cursorIndexOfBucketId);
        final String _tmpBucketName;
        _tmpBucketName = _cursor.getString(_cursorIndexOfBucketName);
        final String _tmpFileUri;
        _tmpFileUri = _cursor.getString(_cursorIndexOfFileUri);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        final String _tmpUploadUser;
        _tmpUploadUser = _cursor.getString(_cursorIndexOfUploadUser);
        final String _tmpErrorMessage;
        _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
        final long _tmpUploadDate;
        _tmpUploadDate = _cursor.getLong(_cursorIndexOfUploadDate);
        _result = new B2UploadFile(_tmpFilename,_tmpFilesize,_tmpFilelength,_tmpProgress,_tmpId,_tmpBucketId,_tmpBucketName,_tmpFileUri,_tmpPath,_tmpUploadUser,_tmpErrorMessage,_tmpUploadDate);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released right after the single read, since no later run reuses this statement.
      _statement.release();
    }
  }
}
