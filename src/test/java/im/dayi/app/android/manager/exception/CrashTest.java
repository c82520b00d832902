/*
 * Logs in, lets an exception escape a worker thread uncaught, and then checks three results in
 * order. First, the exception text is in errorlog.txt under the file cache path. Second, a report
 * appears in the backend state's error_reports array. Third, an alert dialog shows, and its
 * positive button sends a mail chooser and finishes the current activity. The report and the
 * dialog arrive asynchronously after the thread dies, so both are polled with waitFor.
 */
package im.dayi.app.android.manager.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.alibaba.fastjson.JSONArray;
import com.minevia.android.common.util.FileCache;

import im.dayi.app.android.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** A crash: the log written, the report sent to the server, the e-mail dialog. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest
{
    private AppDriver driver;


    @Test
    public void crashLoggedReportedAndMailed() throws Exception
    {
        // The host's part: the device has its storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The driver is created only after the storage state is set, so the app it starts sees
        // mounted storage from the beginning.
        driver = new AppDriver();
        driver.login();
        driver.click("知道了");

        // Nothing inside run() catches the exception, so it goes to whatever uncaught-exception
        // handler is in force for the thread.
        Thread worker = new Thread(() ->
        {
            throw new IllegalStateException("boom in a worker");
        });
        worker.start();
        // join() returns once the worker has died, and the log file is read right after it without
        // waiting, so the log must already be written by then.
        worker.join();

        File log = new File(FileCache.getFullPath("/qa.example/log/"), "errorlog.txt");
        // The file holds the Throwable's toString form, with a space after the colon; the uploaded
        // errorLog checked below uses a form with no space before the message.
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("IllegalStateException: boom in a worker"));
        assertTrue(driver.waitFor(() -> driver.backend.state().getJSONArray("error_reports") != null, 5000));
        JSONArray reports = driver.backend.state().getJSONArray("error_reports");
        // Index 0 is the first report the backend stored.
        assertTrue(reports.getJSONObject(0).getString("errorLog").contains("Exception:boom in a worker"));

        // The dialog shows some time after the crash, so the test polls for it rather than reading
        // it at once.
        assertTrue(driver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The listener runs on the crash thread's own looper: the chooser, then the exit.
        assertTrue(driver.waitFor(() -> !driver.outside.isEmpty() && (driver.current() == null || driver.current().isFinishing()), 5000));
        // The first intent sent outside the app is a chooser, and its EXTRA_INTENT wraps the mail
        // intent whose type, subject and body are checked.
        Intent chooser = driver.outside.get(0);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("应用错误报告", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom in a worker"));
    }
}
