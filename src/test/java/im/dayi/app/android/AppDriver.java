package im.dayi.app.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import backend.StubBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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

    /** Lets time pass on the main looper for ms, starting the screens opened meanwhile. */
    public void idle(long ms)
    {
        run(() -> false, ms);
    }

    /**
     * Runs the main looper until the condition holds or ms have passed (three times that, so that a
     * slower machine passes too: the condition ends the wait as soon as it holds); says whether it held.
     */
    public boolean waitFor(BooleanSupplier condition, long ms)
    {
        return run(condition, 3 * ms);
    }

    private boolean run(BooleanSupplier condition, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            follow();
            if (condition.getAsBoolean())
            {
                return true;
            }
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return false;
            }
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
            View found = find(root, text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String text)
    {
        if (!view.isShown())
        {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
        {
            return view;
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                View found = find(group.getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** The windows' root views, top-most first. */
    public List<View> roots()
    {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        List<View> roots = new ArrayList<>();
        for (String name : global.getViewRootNames())
        {
            View root = global.getRootView(name);
            if (root != null && root.isShown())
            {
                roots.add(root);
            }
        }
        Collections.reverse(roots);
        return roots;
    }

    public void type(String idName, String text)
    {
        EditText edit = (EditText) require(view(idName), idName);
        edit.requestFocus();
        edit.setText(text);
        idle(50);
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
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new android.graphics.Rect()))
        {
            texts.add(((TextView) view).getText().toString());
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
