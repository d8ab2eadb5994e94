/*
 * Keeps one Room database per signed-in user for edit and comment drafts. init opens it and
 * instance() hands it out. Switching users closes the previous file before the next is opened.
 * Release builds name the file by a hash of the user id and encrypt it through SafeRoom's
 * SafeHelperFactory. Debug builds use a plain file in TRUNCATE journal mode.
 */
package com.weltezo.android.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.commonsware.cwac.saferoom.SafeHelperFactory;
import com.weltezo.android.message.db.DatabaseTypeConverters;
import com.weltezo.android.util.Md5Utils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.article.CommentDraftDao;
import com.draratro.android.article.EditTextDraftDao;
import com.draratro.android.article.pojo.CommentDraft;
import com.draratro.android.article.pojo.EditDraft;

@Database(entities = {EditDraft.class, CommentDraft.class}, version = 3, exportSchema = false)
@TypeConverters({DatabaseTypeConverters.class})
public abstract class QrDatabase extends RoomDatabase {

    // Updated only after a successful build, so it always belongs to the database held in DB.
    private static long currentUserId;
    private static final int MAGIC_KEY = -259478897;
    private static QrDatabase DB;

    // Returns null before the first init and after a failed one.
    public static QrDatabase instance() {
        return DB;
    }

    public static QrDatabase init(final Context context, final long userId) {
        // Calling again for the same user returns the open database unchanged. For a different
        // user, the old one is closed first.
        if (DB != null) {
            if (currentUserId == userId) {
                return DB;
            } else {
                try {
                    DB.close();
                } finally {
                    // The finally clears the field even when close throws, so a closed database is
                    // never handed out.
                    DB = null;
                }
            }
        }
        String dbFileName = null;
        boolean isRelease = AppGlobals.isRelease();
        if (isRelease) {
            // In release builds the user id is hashed, so it does not appear in the file name. In
            // debug builds user 42 opens "weltezo_42.db". Changing either scheme leaves existing
            // files unread.
            dbFileName = "qe_" + Md5Utils.toMd5(String.valueOf(userId)) + ".db";
        } else {
            dbFileName = "weltezo_" + userId + ".db";
        }
        RoomDatabase.Builder builder = Room.databaseBuilder(context,
                QrDatabase.class, dbFileName)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3);

        if (isRelease) {
            // the passphrase is derived from the user id mixed with the sign-extended key
            char[] passphrase = Md5Utils.toMd5(String.valueOf(userId ^ MAGIC_KEY)).toCharArray();
            // Room then opens the file through this factory, so every read and write needs the
            // same passphrase.
            SafeHelperFactory factory = new SafeHelperFactory(passphrase);
            builder.openHelperFactory(factory);
        } else {
            builder.setJournalMode(JournalMode.TRUNCATE);
        }

        try {
            DB = (QrDatabase) builder.build();
            currentUserId = userId;
            return DB;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return DB;
    }

    public abstract EditTextDraftDao editTextDraftDao();

    public abstract CommentDraftDao commentDraftDao();

    // Brings a version 1 file to version 2 by adding the edit draft table.
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `edit_text_draft` (`id` INTEGER NOT NULL, `draftName` TEXT, `draft` TEXT, `draftId` INTEGER NOT NULL, `userId` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        }
    };

    // Adds the comment draft table to version-2 databases.
    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `comment_draft` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` INTEGER NOT NULL, `articleId` INTEGER NOT NULL, `commentId` INTEGER NOT NULL, `draft` TEXT)");
        }
    };
}
