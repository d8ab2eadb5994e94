// Stand-in for the Matisse image picker library (not served by any registry): collects the picker
// options and starts the system picker for the chosen mime types.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Collects picker options through chained setters, then forResult launches the system content
 * picker for the chosen mime types, offered beside a camera capture whose file and Uri go into
 * Matisse's static fields; Matisse instead opens its own gallery activity, and options stored here
 * such as countable, theme or imageEngine are never read.
 */
public final class SelectionCreator {

    private final Matisse mMatisse;
    private final Set<MimeType> mMimeTypes;
    private boolean mShowSingleMediaType;
    private boolean mCountable;
    private int mMaxSelectable = 1;
    private boolean mCapture;
    private CaptureStrategy mCaptureStrategy;
    private int mGridExpectedSize;
    private int mOrientation = -1;
    private float mThumbnailScale = 0.5f;
    private ImageEngine mImageEngine;
    private int mThemeId;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
        mMatisse = matisse;
        mMimeTypes = mimeTypes;
    }

    public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
        mShowSingleMediaType = showSingleMediaType;
        return this;
    }

    public SelectionCreator countable(boolean countable) {
        mCountable = countable;
        return this;
    }

    /**
     * Any value is kept here, while Matisse throws IllegalArgumentException for values below one.
     */
    public SelectionCreator maxSelectable(int maxSelectable) {
        mMaxSelectable = maxSelectable;
        return this;
    }

    public SelectionCreator capture(boolean enable) {
        mCapture = enable;
        return this;
    }

    public SelectionCreator captureStrategy(CaptureStrategy captureStrategy) {
        mCaptureStrategy = captureStrategy;
        return this;
    }

    public SelectionCreator gridExpectedSize(int size) {
        mGridExpectedSize = size;
        return this;
    }

    public SelectionCreator restrictOrientation(int orientation) {
        mOrientation = orientation;
        return this;
    }

    /**
     * Any scale is kept here, while Matisse throws IllegalArgumentException for scales outside (0,
     * 1].
     */
    public SelectionCreator thumbnailScale(float scale) {
        mThumbnailScale = scale;
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine imageEngine) {
        mImageEngine = imageEngine;
        return this;
    }

    public SelectionCreator theme(int themeId) {
        mThemeId = themeId;
        return this;
    }

    /** Starts the picker; its result arrives in onActivityResult with this request code. */
    public void forResult(int requestCode) {
        Activity activity = mMatisse.getActivity();
        if (activity == null) {
            return;
        }
        List<String> mimes = new ArrayList<>();
        for (MimeType type : mMimeTypes) {
            mimes.add(type.toString());
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType(mimes.size() == 1 ? mimes.get(0) : commonType(mimes));
        pick.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mMaxSelectable > 1);
        pick.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        Intent intent = pick;
        Matisse.sCaptureFile = null;
        Matisse.sCaptureUri = null;
        if (mCapture && mCaptureStrategy != null) {
            Intent camera = captureIntent(activity);
            if (camera != null) {
                intent = Intent.createChooser(pick, null);
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{camera});
            }
        }
        Fragment fragment = mMatisse.getFragment();
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /** "image/*" when every type is an image, else any type. */
    private static String commonType(List<String> mimes) {
        for (String mime : mimes) {
            if (!mime.startsWith("image/")) {
                return "*/*";
            }
        }
        return "image/*";
    }

    private Intent captureIntent(Activity activity) {
        File dir = mCaptureStrategy.isPublic
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                : activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return null;
        }
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(activity, mCaptureStrategy.authority, file);
        } catch (IllegalArgumentException e) {
            // the authority's paths do not cover the capture directory
            return null;
        }
        Matisse.sCaptureFile = file;
        Matisse.sCaptureUri = uri;
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return camera;
    }
}
