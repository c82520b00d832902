/*
 * Serves two roles. As an uncaught-exception handler, an instance from getAppExceptionHandler
 * remembers the previous default handler and writes each crash to a log file. When a current
 * activity exists, it then reports the crash from a new thread; otherwise it passes the crash back
 * to the previous handler. As an Exception, the static factories wrap a cause with a TYPE_* value
 * and a code, and every such construction also appends the cause to the same log through
 * saveErrorLog.
 */
package im.dayi.app.android.manager.exception;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.anchorer.lib.util.Logger;
import com.minevia.android.common.util.CrashReporter;
import com.minevia.android.common.util.FileCache;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.library.util.AppManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Date;

public class AppException  extends Exception implements Thread.UncaughtExceptionHandler {

    private static final long serialVersionUID = 7589236224824974519L;

    public final static int TYPE_NETWORK = 1;// 网络异常
    public final static int TYPE_HTTP_CODE = 3;// Http请求状态码异常
    public final static int TYPE_HTTP_ERROR = 4;// http异常
    public final static int TYPE_JSON = 5;// json解析异常
    public final static int TYPE_IO = 6;
    public final static int TYPE_RUN = 7;// 运行时异常

    /**
     * These fields belong to each instance, so getType and getCode return the values this
     * exception was built with.
     */
    public int type;// 异常类型
    public int code;// 信息代码
    // 系统默认的异常处理器
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    // 创建保存了系统默认异常处理器的实例
    public static AppException getAppExceptionHandler() {
        // Captures whichever default handler is installed at the moment of this call. type and
        // code stay 0 for this handler instance.
        return new AppException();
    }

    private AppException() {
        // 保存系统默认异常处理器
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // 自定义处理失败且系统默认异常处理器不为空时，交给系统异常处理器来处理
        if ((!handleException(ex))) {
            // Reached when handleException returns false: a null throwable, no current activity,
            // or an exception while starting the report thread. A true result means the previous
            // handler never sees the crash.
            if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(thread, ex);

            }
        }

    }

    private final static boolean Debug = true;

    // 自定义异常处理:收集错误信息&发送错误报告
    private boolean handleException(final Throwable ex) {
        if (ex == null)
            return false;
        // Logs before looking for an activity, so the crash reaches the file even when it is then
        // handed to the previous handler.
        saveErrorLog(ex);
        try {
            final Activity activity = AppManager.getAppManager().currentActivity();
            if (activity == null)
                return false;
            // 发送错误报告
            new Thread() {
                public void run() {
                    // Gives this worker thread a message queue, so code run inside that needs a
                    // Looper can work (the report's HTTP handler, the dialog). Looper.loop then
                    // blocks, keeping the thread alive.
                    Looper.prepare();
                    // 添加错误到服务器
                    DayiWorkshopApplication.apiCenter.reportError(ex);
                    String crashReport = CrashReporter.getCrashReport(activity,
                            ex);
                    CrashReporter.sendAppCrashReport(activity, crashReport);
                    Looper.loop();
                }
            }.start();
            // Returns as soon as the thread starts, without waiting for the report to finish.
            return true;
        } catch (Exception e) {
            Logger.e("DYJ","AppException HandleException Exception",e);
        }
        return false;
    }

    /**
     * 将错误信息写入SD卡上的errorlog.txt
     */
    public void saveErrorLog(Throwable ex) {
        String errorlog = "";
        FileWriter fw = null;
        PrintWriter pw = null;

        try {
            // 判断是否挂在了SD卡
            String storageState = Environment.getExternalStorageState();
            // Writes the log only when external storage is mounted. Otherwise errorlog stays empty
            // and the method returns before touching any file.
            if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                String savePath = FileCache
                        .getFullPath("/qa.example/log/");
                File file = new File(savePath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                errorlog = savePath + "errorlog.txt";

            }
            // 没有挂载SD卡，无法写文件
            if (errorlog == "") {
                return;
            }
            File file = new File(errorlog);
            if (!file.exists()) {
                file.createNewFile();
            }
            // true opens the file in append mode, so each entry goes after earlier ones, headed by
            // a dashed line with the current date.
            fw = new FileWriter(file, true);
            pw = new PrintWriter(fw);
            pw.println("--------------------" + (new Date().toString())
                    + "---------------------");
            ex.printStackTrace(pw);
            pw.close();
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing again here covers the path where an exception skipped the closes above. A
            // second close of these writers has no further effect.
            if (pw != null) {
                pw.close();
            }
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                }
            }
        }

    }

    public static AppException http(int code) {
        // Only this factory sets a non-zero code, the HTTP status passed in, and it wraps no
        // cause. The other factories use code 0.
        return new AppException(TYPE_HTTP_CODE, code, null);
    }

    public static AppException http(Exception e) {
        return new AppException(TYPE_HTTP_ERROR, 0, e);
    }

    public static AppException io(Exception e) {
        // UnknownHostException and ConnectException are IOException subclasses, so they must be
        // tested first to get TYPE_NETWORK rather than TYPE_IO. Any exception that is not an
        // IOException becomes TYPE_RUN.
        if (e instanceof UnknownHostException || e instanceof ConnectException) {
            return new AppException(TYPE_NETWORK, 0, e);
        } else if (e instanceof IOException) {
            return new AppException(TYPE_IO, 0, e);
        }
        return run(e);
    }

    public static AppException json(Exception e) {
        return new AppException(TYPE_JSON, 0, e);
    }

    public static AppException run(Exception e) {
        return new AppException(TYPE_RUN, 0, e);
    }

    private AppException(int type, int code, Exception excp) {
        super(excp);
        this.type = type;
        this.code = code;
        // Runs for every factory-built exception, so creating one appends its cause to the log
        // file as a side effect.
        saveErrorLog(excp);
    }

    public int getCode() {
        return this.code;
    }

    public int getType() {
        return this.type;
    }

}
