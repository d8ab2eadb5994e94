/*
 * Keeps splash ads fetched from the server, their downloaded images, and an in-memory index keyed
 * by ad id. fetchAds tags each ad with its location; saveAdList then drops invalid ads, reuses
 * cached image paths, downloads images and stores the list as JSON in preferences. loadAds fills
 * adCache from that stored JSON, and getSplashAd reads only adCache, so it returns null until
 * loadAds or a finished download has populated it. Every access to adCache is synchronized on the
 * map itself because several RxJava threads touch it.
 */
package com.draratro.android.manager;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.au.beldelix.collection.CollectionUtil;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.weltezo.android.polo.AD;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.PreferenceUtils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.utils.GsonHolder;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SplashManager {

    private LongSparseArray<AD> adCache = new LongSparseArray<>();

    private SplashAdDao adDao = new SplashAdDao();


    private static class InstanceHolder {
        private static SplashManager instance = new SplashManager();
    }

    public static SplashManager getInstance() {
        return InstanceHolder.instance;
    }

    private SplashManager() {

    }

    @SuppressLint("CheckResult")
    public void fetchAds(final String location) {
        ApiClient.getInstance().getApiService()
                .getBannerAD(location)
                .compose(ResponseTransformers.extractData())
                .map(list -> setLocation(location, list))
                .subscribe(list -> {
                    AppLogger.debug("requestADList ads = " + list);
                    saveAdList(list);
                }, (Throwable e) -> AppLogger.error(Log.getStackTraceString(e)));
    }

    private static List setLocation(String location, List list) throws Exception {
        // The loop's update clause does the work: each element is cast to AD and its location
        // assigned, so the list is mutated in place and a non-AD element fails with
        // ClassCastException.
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ((AD) iterator.next()).location = location) {
        }
        return list;
    }


    public void showSplash() {
        fetchAds("splash");
    }


    @SuppressLint("CheckResult")
    private void saveAdList(final List<AD> adList) {
        // A null list is ignored; an empty list still runs the chain and saves an empty JSON
        // array, replacing any stored ads.
        if (adList == null) {
            return;
        }
        AppLogger.debug("saveAdList adList = " + adList);

        Observable.just(adList)
                .flatMapIterable(list -> list)
                .filter(new Predicate<AD>() {
                    @Override
                    public boolean test(AD ad) throws Exception {
                        return isValid(ad);
                    }
                })
                .map(new Function<AD, AD>() {
                    @Override
                    public AD apply(AD ad) throws Exception {
                        AD cached;
                        synchronized (adCache) {
                            cached = adCache.get(ad.id);
                        }
                        if (cached != null) {
                            // When the image URL is unchanged the cached local path is reused, so
                            // downloadImage finds the existing file and skips the download.
                            if (ad.bgImgUrl.equals(cached.bgImgUrl)) {
                                ad.localImagePath = cached.localImagePath;
                            }
                        }
                        // downloadImage subscribes without a scheduler, so the Glide download and
                        // updateAD run synchronously on this io thread before the ad is emitted;
                        // because the same object is mutated, the later saveAD stores the new
                        // localImagePath.
                        downloadImage(ad);
                        return ad;
                    }
                })
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(list -> {
                    // Overwrites the stored JSON with this batch, including the entries written by
                    // updateAD during the downloads.
                    adDao.saveAD(list);
                    return list;
                })
                .subscribe(new Consumer<List<AD>>() {
                    @Override
                    public void accept(List<AD> adList) throws Exception {
                        AppLogger.debug("insert adList success,");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        AppLogger.error(Log.getStackTraceString(e));
                    }
                });

    }

    private boolean isValid(AD ad) {
        if (ad == null) {
            return false;
        }

        if (TextUtils.isEmpty(ad.bgImgUrl)) {
            return false;
        }

        // Only expiry is checked here; ads that have not started yet are kept, and isShowable
        // checks the start time later.
        if (System.currentTimeMillis() >= ad.endTime) {
            return false;
        }
        return true;
    }

    private boolean isShowable(AD ad) {
        if (ad == null) {
            return false;
        }

        if (TextUtils.isEmpty(ad.localImagePath)) {
            return false;
        }

        // Both bounds are exclusive: with startTime 1000 and endTime 2000, the ad is showable only
        // while the current time is 1001 to 1999 ms.
        if (System.currentTimeMillis() <= ad.startTime
                || System.currentTimeMillis() >= ad.endTime) {
            return false;
        }
        return true;
    }


    @SuppressLint("CheckResult")
    public void loadAds() {
        AppLogger.debug("queryADList start...");
        final long start = System.currentTimeMillis();

        Observable.create(new ObservableOnSubscribe<List<AD>>() {
            @Override
            public void subscribe(ObservableEmitter<List<AD>> e) throws Exception {
                // queryADs returns null when nothing is stored; onNext(null) then fails the stream
                // with a NullPointerException, which reaches the error logger and leaves adCache
                // unchanged.
                e.onNext(adDao.queryADs());
                e.onComplete();
                AppLogger.debug("queryADList cost %d ms", System.currentTimeMillis() - start);
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(list -> {
                    synchronized (adCache) {
                        // Entries are added or replaced by id and never removed, so ads that are
                        // no longer stored stay in the cache.
                        for (AD ad : list) {
                            adCache.put(ad.id, ad);
                        }
                        AppLogger.debug("queryADList mADSparseArray = " + adCache);
                    }
                }, e -> AppLogger.error(Log.getStackTraceString(e)));
    }

    private AD findAdForLocation(String location) {
        List<AD> list = new ArrayList<>();
        synchronized (adCache) {
            for (int i = 0, size = adCache.size(); i < size; i++) {
                AD ad = adCache.valueAt(i);
                if (!(TextUtils.isEmpty(ad.location) || !ad.location.equals(location) || !isShowable(ad))) {
                    list.add(ad);
                }
            }
        }
        if (list.size() == 0) {
            return null;
        }
        // Returns the latest startTime; on a tie Collections.max keeps the first candidate met,
        // which is the smaller id, since LongSparseArray iterates in key order.
        return Collections.max(list, (AD ad1, AD ad2) -> {
            if (ad1.startTime > ad2.startTime) {
                return 1;
            }
            if (ad1.startTime == ad2.startTime) {
                return 0;
            }
            return -1;
        });
    }

    public AD getSplashAd() {
        return findAdForLocation("splash");
    }

    @SuppressLint("CheckResult")
    private void downloadImage(final AD ad) {
        AppLogger.debug("start downloadADImage ad = " + ad);

        // When the file exists the method returns early, so onDownloadComplete is not called and
        // adCache is not updated for that ad.
        if (FileUtils.fileExists(ad.localImagePath)) {
            AppLogger.debug("local Image Path exist,%s  ", ad.localImagePath);
            return;
        }

        Observable.just(ad)
                .map(ad1 -> Glide.with(AppGlobals.getAppContext())
                        .download(ad1.bgImgUrl)
                        .submit()
                        .get())
                .flatMapCompletable(file -> wrapDownload(ad, file))
                .subscribe(() -> onDownloadComplete(ad), (Throwable e) -> AppLogger.error(Log.getStackTraceString(e)));
    }

    private Completable wrapDownload(final AD ad, File file) throws Exception {
        return Completable.fromAction(() -> {
            ad.localImagePath = file.getAbsolutePath();
            AppLogger.debug("downloadADImage file = " + ad.localImagePath);
            adDao.updateAD(ad);
        });
    }

    private void onDownloadComplete(AD ad) throws Exception {
        AppLogger.debug("downloadADImage onComplete");
        synchronized (adCache) {
            adCache.put(ad.id, ad);
        }
    }


    /**
     * Keeps the whole list as one JSON string under a single preferences key.
     */
    public class SplashAdDao implements ADDao {
        @Override
        public void saveAD(List<AD> adList) {
            PreferenceUtils.putString(AppGlobals.getAppContext(),
                    "key_splash_ad",
                    GsonHolder.GSON.toJson(adList));
        }

        @Override
        public List<AD> queryADs() {
            String json = PreferenceUtils.getString2(AppGlobals.getAppContext(), "key_splash_ad");
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            return GsonHolder.GSON.fromJson(json, new TypeToken<List<AD>>() {
            }.getType());
        }

        @Override
        public void updateAD(AD ad) {
            List<AD> list = queryADs();
            if (list == null) {
                list = new ArrayList<>();
            }
            // Drops any stored entry with the same id and appends ad, so an update moves that ad
            // to the end of the stored list.
            CollectionUtil.removeIf(list, (AD ad1) -> ad.id == ad1.id);
            list.add(ad);
            PreferenceUtils.putString(AppGlobals.getAppContext(),
                    "key_splash_ad",
                    GsonHolder.GSON.toJson(list));
        }
    }

    /**
     * Interface that the preference-backed SplashAdDao implements; its Room annotations describe
     * an ad table, but the behaviour used in this class comes from SplashAdDao.
     */
    @Dao
    public interface ADDao {

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        void saveAD(List<AD> adList);

        @Query("select * from ad")
        List<AD> queryADs();

        @Update
        void updateAD(AD adList);
    }


}
