/*
 * Lays out the on-disk folders for article drafts. The root is "articleCache", under the external
 * app files folder when storage is mounted and otherwise under internal files. Per-draft folders
 * named "qx_<id>" sit under the root. A per-user temp folder under the root holds its own
 * "qx_<id>" folders. Each folder getter creates what is missing, replaces a same-named plain file
 * with a directory, and returns null when it cannot delete that file. getDraftFile and
 * getArticleUploadInfoFile build on these getters to create empty cache files.
 */
package com.draratro.android.edit.draft;

import com.weltezo.android.manager.UserManager;
import com.weltezo.android.util.FileUtils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;

import java.io.File;
import java.io.IOException;

public class ArticleCacheFiles {

    private static ArticleCacheFiles sInstance;

    private ArticleCacheFiles() {

    }

    /**
     * Created on first call. The instance keeps no state, and every path is recomputed from the
     * root on each call.
     */
    public static ArticleCacheFiles getInstance() {
        if (sInstance == null) {
            sInstance = new ArticleCacheFiles();
        }
        return sInstance;
    }

    /**
     * For example, id 42 becomes "qx_42". The same name is used under both the root and the temp
     * folder.
     */
    private String draftDirName(Long draftId) {
        if (draftId == null) {
            throw new IllegalArgumentException("Id can not be null");
        }
        return "qx_" + draftId;
    }

    /**
     * A null id throws IllegalArgumentException. The result is null when the root cannot be
     * obtained or a blocking file cannot be deleted.
     */
    public File getArticleDraftDir(Long draftId) {
        if (draftId == null) {
            throw new IllegalArgumentException("Id can not be null");
        }
        File cacheRoot = getArticleCacheRoot();
        if (cacheRoot == null) {
            return null;
        }

        File draftDir = new File(cacheRoot, draftDirName(draftId));
        if (!draftDir.exists()) {
            if (draftDir.mkdir()) {
                return draftDir;
            }
        } else {
            // A plain file with this name is deleted and replaced by a directory. If the delete
            // fails, null is returned.
            if (!draftDir.isDirectory()) { // 存在同名文件的处理
                if (draftDir.delete()) {
                    if (draftDir.mkdir()) {
                        return draftDir;
                    }
                } else {
                    return null;
                }
            }
        }

        return draftDir;
    }

    /**
     * Same rules as getArticleDraftDir, but the folder lives under the current user's temp folder
     * instead of the root.
     */
    public File getTempDraftDir(Long draftId) {
        if (draftId == null) {
            throw new IllegalArgumentException("Id can not be null");
        }
        File tempDir = getTempDir();
        if (tempDir == null) {
            return null;
        }

        File tempDraftDir = new File(tempDir, draftDirName(draftId));
        if (!tempDraftDir.exists()) {
            if (tempDraftDir.mkdir()) {
                return tempDraftDir;
            }
        } else {
            if (!tempDraftDir.isDirectory()) { // 存在同名文件的处理
                if (tempDraftDir.delete()) {
                    if (tempDraftDir.mkdir()) {
                        return tempDraftDir;
                    }
                } else {
                    return null;
                }
            }
        }

        return tempDraftDir;
    }

    /**
     * The upload info goes in the per-user temp draft folder, while the draft itself lives in the
     * per-draft folder under the root.
     */
    public File getArticleUploadInfoFile(Long draftId) {
        return getFileInTempDir(draftId, "articleUploadInfo.cache");
    }

    public File getDraftFile(Long draftId) {
        return getFileInDraftDir(draftId, "draft.cache");
    }

    /**
     * Creates an empty file when it is missing. A directory in its place is deleted first, and
     * null is returned if that delete fails.
     */
    private File getFileInDraftDir(Long draftId, String fileName) {
        File articleDraftDir = getArticleDraftDir(draftId);
        if (articleDraftDir == null) {
            return null;
        }
        File articleFile = new File(articleDraftDir, fileName);
        if (!articleFile.exists()) {
            try {
                if (articleFile.createNewFile()) {
                    return articleFile;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (articleFile.isDirectory()) {
                if (!articleFile.delete()) {
                    return null;
                }
            }
            return articleFile;
        }

        // Reached when createNewFile returned false or threw an IOException.
        return null;
    }

    private File getFileInTempDir(Long draftId, String fileName) {
        File tempDraftDir = getTempDraftDir(draftId);
        if (tempDraftDir == null) {
            return null;
        }
        File articleFile = new File(tempDraftDir, fileName);
        if (!articleFile.exists()) {
            try {
                if (articleFile.createNewFile()) {
                    return articleFile;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (articleFile.isDirectory()) {
                if (!articleFile.delete()) {
                    return null;
                }
            }
            return articleFile;
        }

        return null;
    }

    /**
     * Falls back to internal storage when external storage is not mounted or getExternalFilesDir
     * returns null. A same-named plain file is replaced by a directory, as in the other getters.
     */
    public File getArticleCacheRoot() {
        File articleCacheRoot = null;
        if (FileUtils.isExternalStorageMounted()) {
            articleCacheRoot = AppGlobals.getAppContext().getExternalFilesDir("articleCache");
        }

        if (articleCacheRoot == null) {
            AppLogger.debug("getExternalFilesDir return null");
            articleCacheRoot = new File(AppGlobals.getAppContext().getFilesDir(), "articleCache");
        }

        if (!articleCacheRoot.exists()) {
            if (articleCacheRoot.mkdir()) {
                return articleCacheRoot;
            }
        } else {
            if (articleCacheRoot.isDirectory()) {
                return articleCacheRoot;
            } else {
                if (articleCacheRoot.delete()) {
                    if (articleCacheRoot.mkdir()) {
                        return articleCacheRoot;
                    }
                } else {
                    return null;
                }
            }
        }
        return articleCacheRoot;
    }

    /**
     * The temp folder is named after the logged-in user's id, so temp data of different accounts
     * stays apart. For example, user 123 gets "articleCache/123", and a logged-out user gets
     * "articleCache/temp".
     */
    public File getTempDir() {
        File cacheRoot = getArticleCacheRoot();
        if (cacheRoot == null) {
            return null;
        }
        String tempDirName = "";
        if (UserManager.getInstance().isLoggedIn()) {
            // Appending to the empty string converts the id to its text form.
            tempDirName += UserManager.getInstance().getUserId();
        } else {
            tempDirName = "temp";
        }

        File tempDir = new File(cacheRoot, tempDirName);
        if (!tempDir.exists()) {
            if (tempDir.mkdir()) {
                return tempDir;
            }
        } else {
            if (!tempDir.isDirectory()) { // 存在同名文件的处理
                if (tempDir.delete()) {
                    if (tempDir.mkdir()) {
                        return tempDir;
                    }
                } else {
                    return null;
                }
            }
        }

        return tempDir;
    }

    /**
     * Deletes the current user's whole temp folder, including every temp draft folder inside it.
     * It returns true in every case, even when the folder could not be obtained.
     */
    public boolean clearTempDir() {
        File tempDir = getTempDir();
        if (tempDir == null) {
            return true;
        }
        FileUtils.deleteRecursively(tempDir);
        return true;
    }
}
