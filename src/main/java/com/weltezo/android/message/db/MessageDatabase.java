/*
 * Builds a per-user Room database over the three chat entities and picks the file name and open
 * helper by AppGlobals.isRelease(). Release builds hash the uid into the name and open the file
 * through SafeHelperFactory with a passphrase derived from the uid. Other builds put the plain uid
 * in the name and use TRUNCATE journaling.
 */
package com.weltezo.android.message.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.commonsware.cwac.saferoom.SafeHelperFactory;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.SyncSeqId;
import com.weltezo.android.util.Md5Utils;
import com.draratro.android.app.AppGlobals;

@androidx.room.Database(
        entities = {
                ChatMessage.class,
                ChatSession.class,
                SyncSeqId.class
        },
        version = 1,
        exportSchema = false
)
@androidx.room.TypeConverters(DatabaseTypeConverters.class)
public abstract class MessageDatabase extends RoomDatabase {

    private static final int MAGIC_KEY = 0xf088aa8f;

    public static MessageDatabase newInstance(Context context, long uid) {
        String dbName;
        boolean release = AppGlobals.isRelease();

        if (release) {
            // qx_message_$md5(userId).db
            dbName = "qx_message_" + Md5Utils.toMd5(String.valueOf(uid)) + ".db";
        } else {
            // draratro_message_$userId.db
            dbName = "draratro_message_" + uid + ".db";
        }

        RoomDatabase.Builder<MessageDatabase> builder = Room.databaseBuilder(
                context,
                MessageDatabase.class,
                dbName
        );

        // As an int, MAGIC_KEY is negative, so the (long) cast sign-extends it and the XOR also
        // flips the upper 32 bits of uid.
        if (release) {
            // encryption key: md5((userId ^ MAGIC_KEY).toString())
            builder.openHelperFactory(new SafeHelperFactory(
                    Md5Utils.toMd5(String.valueOf((long) MAGIC_KEY ^ uid)).toCharArray()));
        } else {
            builder.setJournalMode(RoomDatabase.JournalMode.TRUNCATE);
        }
        // Each call builds a new instance; the caller holds it and decides when to close it.
        return builder.build();
    }

    public abstract IMDao imDao();
}
