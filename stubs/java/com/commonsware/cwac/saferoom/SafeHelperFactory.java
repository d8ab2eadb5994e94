// Stand-in for CWAC-SafeRoom (com.commonsware.cwac.saferoom, not served by any registry; it wraps
// the native SQLCipher library). Opens the Room database through the framework SQLite helper:
// the passphrase is taken but the file is not encrypted.
package com.commonsware.cwac.saferoom;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import java.util.Arrays;

public class SafeHelperFactory implements SupportSQLiteOpenHelper.Factory {

    private final SupportSQLiteOpenHelper.Factory delegate = new FrameworkSQLiteOpenHelperFactory();

    public SafeHelperFactory(char[] passphrase) {
        // No cipher here, so the passphrase is not kept.
        Arrays.fill(passphrase, '\0');
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return delegate.create(configuration);
    }
}
