/*
 * Configures the shared Universal Image Loader singleton once when the application process starts,
 * so every later image load shares its thread pool, caches and default display options. Display
 * options are built first, then embedded in the loader configuration, which is handed to init.
 */
package com.km.inpainteraser;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

public class ApplicationController extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        StorageUtils.getOwnCacheDirectory(getApplicationContext(), "UniversalImageLoader/Cache");
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.showImageOnLoading(R.drawable.loading);
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        // EXACTLY decodes images scaled to the exact target view size.
        optionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
        DisplayImageOptions displayOptions = optionsBuilder.build();
        ImageLoader imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(getApplicationContext());
        // Five worker threads load images in parallel.
        configBuilder.threadPoolSize(5);
        configBuilder.threadPriority(4);
        // Keeps only one decoded size of each image in memory.
        configBuilder.denyCacheImageMultipleSizesInMemory();
        configBuilder.memoryCache(new WeakMemoryCache());
        // 10485760 bytes is 10 × 1024 × 1024, a 10 MB memory cache limit.
        configBuilder.memoryCache(new LruMemoryCache(10485760));
        // Disk cache files are named by the MD5 hash of the image URI.
        configBuilder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        configBuilder.defaultDisplayImageOptions(displayOptions);
        // The singleton must be initialised before other code uses it for loading.
        imageLoader.init(configBuilder.build());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
