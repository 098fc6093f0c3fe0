/*
 * Checks this app's installed version name and channel meta-data against values supplied by a
 * caller, treating missing values as a match. markVersion and markChannel read the local values
 * through getVersion and getPkgMark and pass them to markEqual and markContains. Every package
 * lookup uses the context given to the constructor.
 */
package com.dalsanor.tonote;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

public class MarkUtils {


    private Context mContext;

    public MarkUtils(Context context) {
        this.mContext = context;
    }

    public boolean markVersion(String versionName) {
        String localVersionName = getVersion();
        return markEqual(localVersionName,versionName);
    }
    public boolean markChannel(String acceptChannels){
        String localChannel=getPkgMark();
        return markContains(localChannel,acceptChannels);
    }
    /**
     * Exact match, but passes whenever either side is empty or null, so an unset requirement never
     * excludes.
     */
    public boolean markEqual(String ori,String oth){
        if (!TextUtils.isEmpty(oth)&&!TextUtils.isEmpty(ori))
            return ori.equals(oth);
        return true;
    }
    /**
     * Substring test of ori inside oth; for example, local "abc" against "abc,def" is true, and
     * partial names such as "ab" also pass. An empty value on either side counts as a match.
     */
    public boolean markContains(String ori,String oth){
        if (!TextUtils.isEmpty(oth)&&!TextUtils.isEmpty(ori))
            return oth.contains(ori);
        return true;
    }

    /**
     * Reads the channel entry from the application meta-data and returns it as text; a missing
     * entry, missing meta-data or lookup failure returns "pkg".
     */
    public String getPkgMark(){
        try {
            ApplicationInfo app = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (app != null) {
                if(app.metaData!=null){
                    Bundle metaData = app.metaData;
                    Object apkCHN = null;
                    try {
                        apkCHN= metaData.get("UMENG_CHANNEL");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if (null != apkCHN) {
                        return apkCHN.toString();
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "pkg";
    }

    /**
     * Looks up this app's own package info with flags 0 and returns its version name.
     */
    public String getVersion(){
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packInfo.versionName;
    }
}
