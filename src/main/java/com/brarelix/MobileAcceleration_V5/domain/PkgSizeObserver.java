/*
 * Receives one package's size stats from the system, copies cache, data and code size into the
 * attached AppSize and recalculates its total. It then counts down the latch, so a thread waiting
 * on it knows the result arrived. setApp must come before the callback for sizes to be kept.
 */
package com.brarelix.MobileAcceleration_V5.domain;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;

//IPackageStatsObserver.Stub使用getPackageSizeInfo异步提取包的缓存大小
public class PkgSizeObserver extends IPackageStatsObserver.Stub {

    private AppSize app;
    private CountDownLatch count;

    public PkgSizeObserver(CountDownLatch count) {
        this.count = count;
    }

    @Override
    //此回调方法由系统自动回调,并传入数据
    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
            throws RemoteException {
        // With no AppSize attached the stats are dropped, but the latch still counts down so a
        // waiting thread is not left blocked.
        if(app != null){
            app.setCachesize(pStats.cacheSize);
            app.setDatasize(pStats.dataSize);
            app.setCodesize(pStats.codeSize);
            app.setTotalsize();
        }
        if(count != null){
            count.countDown();
        }
    }

    public AppSize getApp() {
        return app;
    }

    public void setApp(AppSize app) {
        this.app = app;
    }
}
