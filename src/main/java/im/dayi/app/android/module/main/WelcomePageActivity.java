/*
 * Splash screen shown at launch. On creation it shows the welcome layout, makes sure the app's
 * storage directories exist, starts the push service and uploads push info, and loads subject
 * keypoint data, all before the delayed hand-off. After WAITING_INTERVAL it sends the user to the
 * main frame if the session is logged in, or to login otherwise, and then closes itself. Analytics
 * hooks run on resume and pause.
 */
package im.dayi.app.android.module.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;
import com.minevia.android.common.util.UserSession;
import com.minevia.android.common.util.FileCache;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseActivity;
import im.dayi.app.android.module.question.keypoint.KpUtil;
import im.dayi.app.library.util.ToastUtil;

import java.io.File;

public class WelcomePageActivity extends BaseActivity {

    /**
     * Splash delay in milliseconds before enterApp runs.
     */
    private final int WAITING_INTERVAL = 1500;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_welcome);
        initAppDirectory();
        initPush();
        KpUtil.initSubjectKeypointData(this);

        Handler handler = new Handler();
        // The Handler is created on the main thread, so enterApp later runs on the UI thread,
        // which startActivity and finish need.
        handler.postDelayed(() -> enterApp(), WAITING_INTERVAL);
    }

    public void initAppDirectory() {
        // 创建系统目录
        boolean createDirectorySuccess = true;
        File sysDir = new File(FileCache.getFullPath("/dayi.im/sys/"));
        if (!sysDir.exists()) {
            // The system directory is always attempted, because the flag starts true.
            boolean success = sysDir.mkdirs();
            createDirectorySuccess = success && createDirectorySuccess;
        }

        // 创建图片目录
        File imageDir = new File(FileCache.getFullPath("/dayi.im/medias/image/"));
        if (!imageDir.exists()) {
            // Once any earlier mkdirs has failed, the && short-circuits and later missing
            // directories are not created at all. For example, if sys fails, image, audio, video,
            // caches and log are each skipped and the flag stays false.
            boolean success = createDirectorySuccess && imageDir.mkdirs();
            createDirectorySuccess = success && createDirectorySuccess;
        }

        // 创建音频目录
        File audioDir = new File(FileCache.getFullPath("/dayi.im/medias/audio/"));
        if (!audioDir.exists()) {
            boolean success = createDirectorySuccess && audioDir.mkdirs();
            createDirectorySuccess = success && createDirectorySuccess;
        }

        // 创建视频目录
        File movieDir = new File(FileCache.getFullPath("/dayi.im/medias/video/"));
        if (!movieDir.exists()) {
            boolean success = createDirectorySuccess && movieDir.mkdirs();
            createDirectorySuccess = success && createDirectorySuccess;
        }
        File cacheDir = new File(FileCache.getFullPath("/dayi.im/caches/"));
        if (!cacheDir.exists()) {
            boolean success = createDirectorySuccess && cacheDir.mkdirs();
            createDirectorySuccess = success && createDirectorySuccess;
        }

        File logDir = new File(FileCache.getFullPath("/dayi.im/log/"));
        if (!logDir.exists()) {
            boolean success = createDirectorySuccess && logDir.mkdirs();
            createDirectorySuccess = success && createDirectorySuccess;
        }

        // One toast reports any failure. Directories that already existed never count as failures.
        if (!createDirectorySuccess) {
            ToastUtil.show("无法创建软件目录，部分功能无法使用。");
        }
    }

    public void initPush() {
        // Passing the application context keeps the push SDK from holding a reference to this
        // short-lived activity.
        PushManager.getInstance().initialize(this.getApplicationContext());
        DayiWorkshopApplication.apiCenter.uploadPushInfo();
    }

    final void enterApp() {
        UserSession session = UserSession.getInstance();
        Intent intent = session.isLogin() ? new Intent(this, MainFrameActivity.class)
                : new Intent(this, LoginActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics calls in onResume and onPause are paired so it can time each visible
        // period of this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
