package com.draratro.android.download.glide;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options type that GlideRequestManager hands to its superclass.
 */
public class MyRequestOptions extends RequestOptions {
}
