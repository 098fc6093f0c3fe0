/*
 * Shows promotional notifications for apps that are not yet installed. When one is tapped, it
 * downloads the APK with a progress notification and opens the system installer. Intents with the
 * Down action schedule a delayed message 0 carrying a coded string, which makeValues turns into a
 * notification; the Noti action schedules message 1 with the full notification fields. setNotiMsg
 * builds a PendingIntent back to this service with no action, so the tap arrives in the else
 * branch of onHandleIntent, which runs showDownNoty, downLoadFile and removeNotify in that order.
 * The notification manager, the shared progress views and notiId are instance state that these
 * steps reuse.
 */
package com.dalsanor.tonote;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.example.libsdemo.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * 处理通知栏 下载文件
 *
 *
 */
public class DownFileNotyServiece extends IntentService {

    /**
     * Set only in showDownNoty; removeNotify, updateNotify and the failure cancel in
     * onHandleIntent rely on that call having run first.
     */
    private NotificationManager mNotifyMgr;

    private Notification mNotify;
    /**
     * Built once and reused across downloads, so later progress updates only change its text and
     * bar.
     */
    private RemoteViews mRemoteView;
    public static final String Flag_Down = "Down";
    public static final String Noti_Down = "Noti";
    /**
     * Id of the current download notification; onHandleIntent advances it after each no-action
     * request so the next download gets its own slot.
     */
    private int notiId=8800;
    public DownFileNotyServiece() {
        super("");
    }

    public DownFileNotyServiece(String name) {
        super(name);
    }

    /**
     * Created in a field initializer, so it binds to the looper of the thread that constructs the
     * service, and the delayed work runs there after onHandleIntent has returned rather than on
     * the worker thread.
     */
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
                case 0:
                    // Message 0 carries the coded string from the Down action; a missing or empty
                    // value shows nothing.
                    if(msg.obj!=null&&!TextUtils.isEmpty(msg.obj.toString())) {
                        makeValues(msg.obj.toString());
                    }
                    break;
                case 1:
                    if(msg.obj!=null){
                        notiMsg noti=(notiMsg)msg.obj;
                        // Package, title and URL must all be present and the icon must be a
                        // positive resource id, otherwise the notification is dropped; it is also
                        // skipped when the package is already installed.
                        if(!TextUtils.isEmpty(noti.appPkg)&&!TextUtils.isEmpty(noti.appTitle)&&!TextUtils.isEmpty(noti.appUrl)&&noti.appIcon>0){
                            if(!isAppInstall(noti.appPkg)){
                                setNotiMsg(noti.appIcon,noti.appdspt,noti.appdspb,noti.appUrl,noti.appTitle,notiId);
                            }
                        }

                    }
                    break;
            }
        }
    };

    @Override
    protected void onHandleIntent(Intent intent) {
        if(!TextUtils.isEmpty(intent.getAction())) {
            if(intent.getAction().equals(Flag_Down)){
                // Defaults to three minutes (3*60*1000 = 180000 ms) when the sender gives no
                // delay.
                long delay=intent.getLongExtra("delay",3*60*1000);
                // Clearing pending messages first means repeated Down intents keep only the latest
                // string and restart its delay.
                mHandler.removeMessages(0);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(0,intent.getStringExtra("data")),delay);
            }else if(intent.getAction().equals(Noti_Down)){
                String url=intent.getStringExtra("url");
                String title=intent.getStringExtra("title");
                String pkg=intent.getStringExtra("pkg");
                String top=intent.getStringExtra("top");
                String btm=intent.getStringExtra("btm");
                int icon=intent.getIntExtra("icon",0);
                // Read as an int here, unlike the long delay of the Down action; a missing value
                // means no delay.
                int timeDelay=intent.getIntExtra("delay",0);
                mHandler.removeMessages(1);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(1,new notiMsg(title,url,pkg,top,btm,icon)),timeDelay);
            }
        }else{
            // No action: this is the tap on a notification built by setNotiMsg, whose extras are
            // url, title and icon.
            String url=intent.getStringExtra("url");
            String title=intent.getStringExtra("title");
            int icon=intent.getIntExtra("icon",0);
            if(!TextUtils.isEmpty(url)) {
                showDownNoty(title,icon);
                // Blocks this worker thread until the whole file is read; a null or empty path
                // means the download failed or was aborted.
                String path=downLoadFile(url,title+".apk",notiId);
                if(!TextUtils.isEmpty(path)) {
                    Intent i=installApk(path);
                    // The installer opens right away, and removeNotify then leaves a tappable
                    // notification that reopens it.
                    startActivity(i);
                    removeNotify(notiId, icon, title,i);
                }else{
                    // On a failed download, the progress notification under the same id is
                    // removed.
                    mNotifyMgr.cancel(notiId);
                }
            }
            // Advanced even when url was empty, so ids are not reused within this service
            // instance.
            notiId++;
        }
    }

    /**
     * Replaces the progress notification under the same id with one that closes on tap and
     * launches the given install intent.
     */
    private void removeNotify(int notiId,int icon,String title,Intent i){
        mNotify = new Notification(icon, title + "下载完成",
                System.currentTimeMillis());
        mNotify.flags = Notification.FLAG_AUTO_CANCEL;
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.layout_noti_msg);
        views.setImageViewResource(R.id.iv_oval_status, icon);
        views.setTextViewText(R.id.download_title, "点击安装 ");
        views.setTextViewText(R.id.download_content, title + "下载完成");
        mNotify.contentView = views;
        // The fixed request code 10 with FLAG_CANCEL_CURRENT means a newer completion cancels the
        // PendingIntent of an earlier one, so only the latest install tap stays live.
        PendingIntent intent = PendingIntent.getActivity(this, 10, i,
                PendingIntent.FLAG_CANCEL_CURRENT);
        mNotify.contentIntent = intent;
        mNotifyMgr.notify(notiId, mNotify);
    }

    public Intent installApk(String URL) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + URL) , "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Must run before downLoadFile, since it sets up the manager, notification and views that
     * updateNotify reuses.
     */
    private void showDownNoty(String contentTitle,int icon){
        if (mNotifyMgr == null) {
            mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        StringBuilder str = new StringBuilder("正在下载");
        if (!TextUtils.isEmpty(contentTitle)) {
            str.append(contentTitle);
        }
        mNotify = new Notification(icon, "正在下载...", 0);
        // The ongoing and no-clear flags keep the progress notification from being swiped away
        // while the download runs.
        mNotify.flags |= Notification.FLAG_ONGOING_EVENT;
        mNotify.flags |= Notification.FLAG_NO_CLEAR;
        if (mRemoteView == null)
            mRemoteView = new RemoteViews(getPackageName(), R.layout.dowload_notify_bar);
        mRemoteView.setTextViewText(R.id.bar_title, str.toString());
        mRemoteView.setImageViewResource(R.id.icon, icon);
        // A max of 0 shows an empty bar until the first progress update sets the max to 100.
        mRemoteView.setProgressBar(R.id.bar_pg_downloadg, 0, 0, false);
        mNotify.contentView = mRemoteView;
        mNotifyMgr.notify(notiId, mNotify);
    }

    /**
     * 更新通知栏
     *
     * @param progress
     */
    private void updateNotify(final int progress,int notiId) {
        // Reposting the same notification object under notiId makes the system redraw the changed
        // views.
        mRemoteView.setProgressBar(R.id.bar_pg_downloadg, 100, progress, false);
        mRemoteView.setTextViewText(R.id.bar_progress_show, progress + "%");
        mNotifyMgr.notify(notiId, mNotify);
    }

    /**
     * Streams the URL into filename and returns its absolute path, using external storage when it
     * is mounted. Returns null on any failure, on a name that resolves outside the target
     * directory, or when the network is lost.
     */
    private String downLoadFile(String httpUrl, String filename,int notiId) {
        String filepath;
        boolean isSDCard=false;
        if (isSDCard) {
            filepath = Environment.getExternalStorageDirectory() + "/" + filename;
        } else {
            filepath = getFilesDir().getAbsolutePath() + "/" + filename;
        }
        File tmpFile = new File(filepath);
        // Rejects names such as ../x that resolve outside the app files directory.
        if (!isInsideDir(getFilesDir(), tmpFile)) {
            return null;
        }
        FileOutputStream fos = null;
        HttpURLConnection conn=null;
        boolean connOpen=false;
        InputStream is = null;
        try {
            // sdcard已挂载时保存到sdcard，否则保存到应用目录
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File sdCardDir = Environment.getExternalStorageDirectory();
                File saveFile = new File(sdCardDir, filename);
                if (!isInsideDir(sdCardDir, saveFile)) {
                    return null;
                }
                fos = new FileOutputStream(saveFile);
                isSDCard=true;
            } else {
                fos = openFileOutput(filename, Context.MODE_WORLD_READABLE);
                isSDCard=false;
            }
            // All writes go through bos, which wraps fos, so bos must be flushed before fos is
            // closed.
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            final HttpResponse response = NetHelper
                    .processHttpRequest(new HttpGet(httpUrl));
            // tmpFile is always the app-files path, so only that copy is deleted here.
            if(response==null){
                if (tmpFile.exists())
                    tmpFile.delete();
                return null;
            }
            final HttpEntity entity = response.getEntity();
            is = entity.getContent();
            byte buf[] = new byte[1024 * 4];
            long fileSize = entity.getContentLength();
            int result=is.read(buf);
            long downFileSize = result;
            int smartPro = -1;
              while (result != -1) {
                bos.write(buf, 0, result);
                  result=is.read(buf);
                  downFileSize += result;
                // Percent of the content length; for example, 2048 of 8192 bytes gives 25.
                int progress = (int) ((downFileSize * 100) / fileSize);
                // The notification is redrawn only when the percent rises, about 100 times per
                // download. A read that leaves it unchanged instead checks connectivity and aborts
                // with null when the network is gone.
                if (smartPro < progress) {
                    updateNotify(progress, notiId);
                }
                else{
                    if(!isNetworkAvailable(this)){
                        is.close();
                        fos.close();
                        bos.close();
                        return null;
                    }
                }
                  smartPro=progress;
            }
            bos.flush();
            fos.close();
            is.close();
            // Rebuilds the path from the flag set above, so it points at whichever location was
            // actually written.
            return isSDCard?Environment.getExternalStorageDirectory() + "/" + filename:getFilesDir().getAbsolutePath() + "/" + filename;
        } catch (IOException e) {
            if (tmpFile.exists())
                tmpFile.delete();
        } finally {
            try {
                if (connOpen) {
                    conn.disconnect();
                }
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Compares canonical paths, which resolve .. and symlinks; appending the separator stops
     * /a/files2/x from passing as inside /a/files.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True when the package manager knows the given package name. An unknown name throws, is
     * logged and leaves false; empty input is also false.
     */
    private final boolean isAppInstall(final String appName) {
        boolean flag = false;
        if (!TextUtils.isEmpty(appName)) {
            PackageManager pm = getPackageManager();
            ApplicationInfo appInf = null;
            try {
                appInf = pm.getApplicationInfo(appName,
                        PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (appInf != null)
                flag = true;
        }
        return flag;
    }

    /**
     * True only when there is an active network that is both connected and available; a null
     * context or missing service gives false.
     */
    public final boolean isNetworkAvailable(Context c) {
        boolean res = false;
        if (c != null) {
            ConnectivityManager connec = (ConnectivityManager) c
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connec != null) {
                NetworkInfo info = connec.getActiveNetworkInfo();
                res = info != null && info.isConnected() && info.isAvailable();
            }
        }
        return res;
    }



    /**
     * Carrier for message 1: title, download URL, package to check, top and bottom text lines, and
     * icon resource.
     */
    private class notiMsg{
        String appTitle,appUrl,appPkg,appdspt,appdspb;
        int appIcon;
        public notiMsg(String title,String url,String pkg,String top,String btm,int icon){
            this.appTitle=title;
            this.appUrl=url;
            this.appPkg=pkg;
            this.appdspt=top;
            this.appdspb=btm;
            this.appIcon=icon;
        }
    }


    /**
     * 格式: 1:下载地址 或 2:下载地址, "0" 表示不显示
     *@param str
     */
    private void makeValues(String str){
        // "0", or any string without a 1: or 2: prefix, shows nothing. Otherwise the two-character
        // prefix is cut, so "2:abc" yields the download URL abc, and a fixed promotion is shown
        // unless its package is installed.
        if(!str.equals("0")){
            if(str.startsWith("1:")){
                if(!isAppInstall("com.zj.game.tangguo")) {
                    setNotiMsg(R.drawable.ic_msg_yy, "休闲游戏排第一", "糖果季，不玩你会后悔死滴！", str.substring(2), "糖果季", notiId);
                }
            }else if(str.startsWith("2:")){
                if(!isAppInstall("cn.ninegame.gamemanager")) {
                    setNotiMsg(R.drawable.ic_msg_launcher, "精选万款精品手游 ", "从此不必大海捞针", str.substring(2), "9游大厅", notiId);
                }
            }
        }
    }

   /**
    * Shows a no-clear notification whose tap starts this service with url, title and icon extras.
    * id is both the notification id and the PendingIntent request code, so a repeated id replaces
    * the earlier notification and updates its extras.
    */
   public void setNotiMsg(int icon,String ad1,String ad2,String downUrl,String title,int id) {
        NotificationManager notificationManager = (NotificationManager) this.
                getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(
                icon, ad2, System.currentTimeMillis());
        //通知不可被清除
        notification.flags = Notification.FLAG_NO_CLEAR;
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.layout_noti_msg);
        views.setImageViewResource(R.id.iv_oval_status, icon);
        views.setTextViewText(R.id.download_title, ad1);
        views.setTextViewText(R.id.download_content, ad2);
        notification.contentView = views;
        Intent notificationIntent = new Intent(this, DownFileNotyServiece.class);
        notificationIntent.putExtra("url",downUrl);
        notificationIntent.putExtra("title",title);
        notificationIntent.putExtra("icon",icon);
        PendingIntent contentIntent = PendingIntent.getService(this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = contentIntent;
        notificationManager.notify(id, notification);
    }
}
