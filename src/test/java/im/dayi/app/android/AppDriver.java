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
    private final Map<Activity, Activity> starters = new HashMap<>();
    /** Intents the app started that no activity of the app serves (camera, album): the device's part. */
    public final List<Intent> outside = new ArrayList<>();

    /** Starts the launcher's activity and follows what it opens. */
    public Activity launch()
    {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Logs in from the launcher as the stand-in's teacher (13800000001) and returns the screen login opens. */
    public Activity login()
    {
        launch();
        waitFor(() -> current() != null && current().getClass().getSimpleName().equals("LoginActivity")
                && backend.state().containsKey("auth_code"), 5000);
        type("login_account", "13800000001");
        type("login_pw", "dayi2016");
        type("login_verifycode", backend.state().getString("auth_code"));
        click("login_btn_login");
        waitFor(() -> !current().getClass().getSimpleName().equals("LoginActivity"), 5000);
        return current();
    }

    public Activity start(Intent intent)
    {
        ComponentName component = intent.getComponent();
        if (component == null)
        {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent.setComponent(component);
        }
        try
        {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            Activity starter = current();
            if (!screens.isEmpty())
            {
                screens.get(screens.size() - 1).pause().stop();
            }
            screens.add(Robolectric.buildActivity(type, intent).setup());
            starters.put(current(), starter);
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
        waitFor(() -> false, ms);
    }

    /** Runs the main looper until the condition holds or ms have passed; says whether it held. */
    public boolean waitFor(BooleanSupplier condition, long ms)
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
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null)
        {
            if (next.getComponent() == null && app.getPackageManager().resolveActivity(next, 0) == null)
            {
                outside.add(next);
                continue;
            }
            start(next);
        }
        for (int i = screens.size() - 1; i >= 0; i--)
        {
            if (screens.get(i).get().isFinishing())
            {
                boolean top = i == screens.size() - 1;
                Activity done = screens.remove(i).pause().stop().destroy().get();
                Activity starter = starters.remove(done);
                ShadowActivity result = shadowOf(done);
                if (starter != null && !starter.isFinishing()
                        && (result.getResultCode() != Activity.RESULT_CANCELED || result.getResultIntent() != null))
                {
                    shadowOf(starter).receiveResult(done.getIntent(), result.getResultCode(), result.getResultIntent());
                }
                if (top && !screens.isEmpty())
                {
                    screens.get(screens.size() - 1).restart().resume();
                }
            }
        }
    }

    /** The view with this id name, in the top-most window that has it. */
    public View view(String idName)
    {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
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
