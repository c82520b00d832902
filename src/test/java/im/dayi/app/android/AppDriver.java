package im.dayi.app.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import backend.StubBackend;

import com.igexin.sdk.PushManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The host's part for tests and the start: runs the backend stand-in, starts the screens that the
 * app itself opens, types and clicks on their views and lets the main looper and the HTTP
 * callbacks run.
 */
public class AppDriver
{
    public final StubBackend backend = StubBackend.start();
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** The screens started for a result, and the screen that started each. */
    private final Map<Activity, Activity> starters = new HashMap<>();
    private final Map<Activity, Intent> requests = new HashMap<>();
    /** Intents the app started that no activity of the app serves (camera, album, installer, mail): the device's part. */
    public final List<Intent> outside = new ArrayList<>();

    /**
     * Each test is a new process for the app, but the tests share one JVM: the backend stand-in gets
     * its seeded state again, and the app's static state left by an earlier test is dropped.
     */
    public AppDriver()
    {
        try
        {
            backend.reset();
            java.lang.reflect.Field floating = com.minevia.android.common.avchat.FloatingWindowHelper.class.getDeclaredField("instance");
            floating.setAccessible(true);
            floating.set(null, null);
            // The bus and the loading dialog would outlive the earlier test's screens: a new bus, with
            // this application's call helper on it, and no dialog of a screen that is gone.
            java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            java.lang.reflect.Field dialog = im.dayi.app.library.view.CustomProgressDialog.class.getDeclaredField("sDialog");
            dialog.setAccessible(true);
            dialog.set(null, null);
            if (com.minevia.android.common.avchat.AVChatHelper.getInstance() != null)
            {
                de.greenrobot.event.EventBus.getDefault().register(com.minevia.android.common.avchat.AVChatHelper.getInstance());
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        DayiWorkshopApplication.isIMOnline = false;
        // The device has a gallery app; pick answers for it.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.android.gallery3d";
        gallery.activityInfo.name = "com.android.gallery3d.app.GalleryActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
    }

    /** Starts the launcher's activity and follows what it opens. */
    public Activity launch()
    {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts from the launcher and logs in as the stand-in's teacher, unless a session is kept; true once the main screen shows. */
    public boolean login()
    {
        launch();
        waitFor(() -> current() instanceof im.dayi.app.android.module.main.LoginActivity
                || current() instanceof im.dayi.app.android.module.main.MainFrameActivity, 5000);
        if (!(current() instanceof im.dayi.app.android.module.main.MainFrameActivity))
        {
            waitFor(() -> ((android.widget.ImageView) view("login_verifycode_image")).getDrawable() != null, 5000);
            type("login_account", "13800000001");
            type("login_pw", "dayi2016");
            type("login_verifycode", backend.state().getString("auth_code"));
            click("login_btn_login");
        }
        return waitFor(() -> current() instanceof im.dayi.app.android.module.main.MainFrameActivity, 5000);
    }

    /** Connects the IM stand-in as this user (e.g. "student_11"), as that user's own device would. */
    public void imConnect(String userId)
    {
        io.rong.imlib.RongIMClient.connect("imtoken-" + userId, new io.rong.imlib.RongIMClient.ConnectCallback()
        {
            @Override
            public void onTokenIncorrect()
            {
            }

            @Override
            public void onSuccess(String id)
            {
            }

            @Override
            public void onError(io.rong.imlib.RongIMClient.ErrorCode errorCode)
            {
            }
        });
        idle(50);
    }

    public Activity start(Intent intent)
    {
        return start(intent, null);
    }

    /** Starts the screen that serves the intent; starter, if not null, started it for a result. */
    private Activity start(Intent intent, Activity starter)
    {
        ComponentName component = intent.getComponent();
        if (component == null)
        {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName))
            {
                outside.add(intent);
                return current();
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try
        {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            if (!screens.isEmpty())
            {
                screens.get(screens.size() - 1).pause().stop();
            }
            screens.add(Robolectric.buildActivity(type, new Intent(intent).setComponent(component)).setup());
            if (starter != null)
            {
                starters.put(current(), starter);
                requests.put(current(), intent);
            }
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
        idle(50);
        return current();
    }

    public Activity current()
    {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    /** Lets ms pass on the main looper's clock, starting the screens opened meanwhile. */
    public void idle(long ms)
    {
        // The clock moves by the time asked, however long each pass takes on this machine.
        for (long passed = 0; passed < ms; passed += 20)
        {
            pass(Math.min(20, ms - passed));
        }
    }

    /**
     * Runs the main looper until the condition holds or ms have passed (three times that, so that a
     * slower machine passes too: the condition ends the wait as soon as it holds); says whether it held.
     */
    public boolean waitFor(BooleanSupplier condition, long ms)
    {
        long end = System.currentTimeMillis() + 3 * ms;
        while (true)
        {
            pass(20);
            if (condition.getAsBoolean())
            {
                return true;
            }
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
        }
    }

    /** Moves the main looper's clock by ms and starts the screens opened meanwhile; other threads get that much real time. */
    private void pass(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        follow();
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private void follow()
    {
        // Robolectric hands the started intents back newest first: start them in the order they were started.
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
        {
            started.add(0, i);
        }
        for (Intent next : started)
        {
            Activity from = current();
            ShadowActivity.IntentForResult forResult = from == null ? null : shadowOf(from).peekNextStartedActivityForResult();
            boolean forAResult = forResult != null && forResult.intent.filterEquals(next) && forResult.requestCode >= 0;
            if (forResult != null && forResult.intent.filterEquals(next))
            {
                shadowOf(from).getNextStartedActivityForResult();
            }
            start(next, forAResult ? from : null);
        }
        for (int i = screens.size() - 1; i >= 0; i--)
        {
            if (screens.get(i).get().isFinishing())
            {
                boolean top = i == screens.size() - 1;
                Activity done = screens.remove(i).pause().stop().destroy().get();
                Activity starter = starters.remove(done);
                Intent request = requests.remove(done);
                if (top && !screens.isEmpty())
                {
                    // As the system does: the screen below restarts, gets the result, then resumes.
                    ActivityController<? extends Activity> below = screens.get(screens.size() - 1).restart();
                    if (starter == below.get())
                    {
                        shadowOf(starter).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                    }
                    below.resume();
                }
            }
        }
    }

    /** The view with this id name, in the top-most window that has it. */
    public View view(String idName)
    {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0)
        {
            id = app.getResources().getIdentifier(idName, "id", "android");
        }
        for (View root : roots())
        {
            View view = id != 0 ? root.findViewById(id) : null;
            if (view != null)
            {
                return view;
            }
        }
        return null;
    }

    /** The shown view whose text is this text, in the top-most window that has it. */
    public View viewWithText(String text)
    {
        for (View root : roots())
        {
            View found = find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** The first shown view, this one or one inside it, that matches. */
    private static View find(View view, Predicate<View> match)
    {
        if (!view.isShown())
        {
            return null;
        }
        if (match.test(view))
        {
            return view;
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                View found = find(group.getChildAt(i), match);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** The windows' root views, top-most first; the screens below the current one are hidden, as on a device. */
    public List<View> roots()
    {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        List<View> below = new ArrayList<>();
        for (int i = 0; i < screens.size() - 1; i++)
        {
            below.add(screens.get(i).get().getWindow().getDecorView());
        }
        List<View> roots = new ArrayList<>();
        for (String name : global.getViewRootNames())
        {
            View root = global.getRootView(name);
            if (root != null && root.isShown() && !below.contains(root))
            {
                roots.add(root);
            }
        }
        Collections.reverse(roots);
        return roots;
    }

    /** Types into the text field this id names, inside that view if it holds one; a dialog's field that has no id takes any name. */
    public void type(String idName, String text)
    {
        // As click: a field that is not there yet is waited for a while.
        if (field(idName) == null)
        {
            waitFor(() -> field(idName) != null, 1000);
        }
        EditText edit = (EditText) require(field(idName), idName);
        edit.requestFocus();
        edit.setText(text);
        idle(50);
    }

    private EditText field(String idName)
    {
        View view = view(idName);
        List<View> roots = roots();
        if (view == null && !roots.isEmpty() && current() != null && roots.get(0) != current().getWindow().getDecorView())
        {
            view = roots.get(0);
        }
        return view == null ? null : (EditText) find(view, v -> v instanceof EditText);
    }

    /** Clicks the view with this id name or, failing that, with this text; a list row by its item click. */
    public void click(String idNameOrText)
    {
        // A view that is not there yet (a popup still on its way) is waited for a while.
        BooleanSupplier there = () -> (view(idNameOrText) != null && view(idNameOrText).isShown()) || viewWithText(idNameOrText) != null;
        if (!there.getAsBoolean())
        {
            waitFor(there, 1000);
        }
        View target = view(idNameOrText);
        if (target == null || !target.isShown())
        {
            target = require(viewWithText(idNameOrText), idNameOrText);
        }
        View clickable = target;
        while (!clickable.hasOnClickListeners() && clickable.getParent() instanceof View
                && !(clickable.getParent() instanceof AdapterView))
        {
            clickable = (View) clickable.getParent();
        }
        if (clickable.getParent() instanceof AdapterView && !clickable.hasOnClickListeners())
        {
            AdapterView<?> list = (AdapterView<?>) clickable.getParent();
            int position = list.getPositionForView(clickable);
            list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
        }
        else
        {
            (clickable.hasOnClickListeners() ? clickable : target).performClick();
        }
        idle(100);
    }

    /** Answers the last outside intent to the screen that started it, as the device's app would. */
    public void answer(int resultCode, Intent data)
    {
        shadowOf(current()).receiveResult(outside.remove(outside.size() - 1), resultCode, data);
        idle(100);
    }

    /** The device's camera or album answers the app's last outside intent with this picture. */
    public void pick(File picture) throws IOException
    {
        Intent asked = outside.get(outside.size() - 1);
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction()))
        {
            Files.copy(picture.toPath(), new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            answer(Activity.RESULT_OK, null);
        }
        else
        {
            // The album answers with the picture's entry in the media store.
            Album.path = picture.getPath();
            Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);
            answer(Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        }
    }

    /** The device's media store: the picked picture's file path. */
    public static class Album extends ContentProvider
    {
        static String path;

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri)
        {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }

    /** A Getui pass-through message, as the SDK hands it to the app's receiver. */
    public void push(String payload)
    {
        app.sendBroadcast(new Intent(PushManager.ACTION).setPackage(app.getPackageName()).putExtra("action", 10001)
                .putExtra("payload", payload.getBytes(StandardCharsets.UTF_8)));
        idle(200);
    }

    /** Drags the view down by its own height, from its top, as a finger pulling to refresh. */
    public void pullDown(String idName)
    {
        View target = require(view(idName), idName);
        long t = android.os.SystemClock.uptimeMillis();
        float x = target.getWidth() / 2f, h = Math.max(target.getHeight(), 600);
        for (float[] step : new float[][] {{android.view.MotionEvent.ACTION_DOWN, 1}, {android.view.MotionEvent.ACTION_MOVE, h / 4},
                {android.view.MotionEvent.ACTION_MOVE, h / 2}, {android.view.MotionEvent.ACTION_MOVE, h}, {android.view.MotionEvent.ACTION_UP, h}})
        {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t += 50, (int) step[0], x, step[1], 0);
            target.dispatchTouchEvent(e);
            e.recycle();
        }
        idle(100);
    }

    public void back()
    {
        current().onBackPressed();
        idle(100);
    }

    private static View require(View view, String what)
    {
        if (view == null)
        {
            throw new AssertionError("no view " + what);
        }
        return view;
    }

    /** The texts the screen shows, in order. */
    public List<String> texts()
    {
        List<String> texts = new ArrayList<>();
        List<View> roots = roots();
        Collections.reverse(roots);
        for (View root : roots)
        {
            collect(root, texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts)
    {
        if (!view.isShown())
        {
            return;
        }
        // An empty field shows its hint.
        CharSequence text = null;
        if (view instanceof TextView)
        {
            TextView shown = (TextView) view;
            text = shown.getText().length() > 0 ? shown.getText() : shown.getHint();
        }
        if (text != null && text.length() > 0 && view.getGlobalVisibleRect(new android.graphics.Rect()))
        {
            texts.add(text.toString());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Saves a picture of the screen, its windows drawn one over the other, as a PNG. */
    public void picture(File file) throws Exception
    {
        View screen = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        List<View> roots = roots();
        Collections.reverse(roots);
        for (View root : roots)
        {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
