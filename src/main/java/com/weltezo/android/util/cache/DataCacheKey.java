/*
 * A Glide Key that combines a source key with a signature. Equality, hashing and the disk-cache
 * digest all derive from both parts.
 */
package com.weltezo.android.util.cache;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * Mirror of Glide's DataCacheKey.
 */
public class DataCacheKey implements Key {
    private final Key sourceKey;
    private final Key signature;

    public DataCacheKey(Key sourceKey, Key signature) {
        this.sourceKey = sourceKey;
        this.signature = signature;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DataCacheKey) {
            DataCacheKey other = (DataCacheKey) o;
            return sourceKey.equals(other.sourceKey) && signature.equals(other.signature);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination over both fields, so keys that are equal by
        // equals also share a hash.
        int result = sourceKey.hashCode();
        result = 31 * result + signature.hashCode();
        return result;
    }

    @Override
    public String toString() {

        return "DataCacheKey{"
                + "sourceKey=" + sourceKey
                + ", signature=" + signature
                + '}';
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The digest takes the source first and the signature second; swapping them would give a
        // different disk-cache name for the same pair.
        sourceKey.updateDiskCacheKey(messageDigest);
        signature.updateDiskCacheKey(messageDigest);
    }
}
