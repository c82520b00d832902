package im.dayi.app.android.module.course;

import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.module.main.MainFrameActivity;

import java.time.LocalDate;

/**
 * Login through the app's own screens, and courses or orders of a test's own put into the backend
 * stand-in's state (new ids), so that tests changing them don't touch the seeded ones.
 */
public final class CourseFixtures
{
    private CourseFixtures()
    {
    }

    public static void login(AppDriver driver)
    {
        // A new process: no IM connection left over from an earlier test in this JVM.
        DayiWorkshopApplication.isIMOnline = false;
        driver.launch();
        assertTrue(driver.waitFor(() -> driver.view("login_account") != null, 5000));
        driver.type("login_account", "13800000001");
        driver.type("login_pw", "dayi2016");
        driver.type("login_verifycode", driver.backend.state().getString("auth_code"));
        driver.click("login_btn_login");
        assertTrue(driver.waitFor(() -> driver.current() instanceof MainFrameActivity, 5000));
        driver.waitFor(() -> DayiWorkshopApplication.isIMOnline, 3000);
    }

    /** A copy of the seeded course with this id, with a new id, the date days from today and the given fields. */
    public static JSONObject addCourse(AppDriver driver, int like, int days, Object... fields)
    {
        JSONObject c = new JSONObject(copy(driver, "courses", "id", like));
        c.remove("comments");
        c.put("id", nextId(driver, "courses", "id"));
        c.put("date", LocalDate.now().plusDays(days).toString());
        put(c, fields);
        synchronized (driver.backend)
        {
            driver.backend.state().getJSONArray("courses").add(c);
        }
        return c;
    }

    /** A copy of the seeded order with this id, with a new id and the given fields. */
    public static JSONObject addOrder(AppDriver driver, int like, Object... fields)
    {
        JSONObject o = new JSONObject(copy(driver, "orders", "shopping_id", like));
        o.remove("comment");
        o.put("shopping_id", nextId(driver, "orders", "shopping_id"));
        put(o, fields);
        synchronized (driver.backend)
        {
            driver.backend.state().getJSONArray("orders").add(o);
        }
        return o;
    }

    /** The lessons of an order in the stand-in's state, by lesson number. */
    public static java.util.List<JSONObject> lessonsOf(AppDriver driver, int shoppingId)
    {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (Object o : driver.backend.state().getJSONArray("courses"))
        {
            if (((JSONObject) o).getIntValue("shopping_id") == shoppingId)
            {
                out.add((JSONObject) o);
            }
        }
        out.sort((a, b) -> a.getIntValue("lesson_num") - b.getIntValue("lesson_num"));
        return out;
    }

    private static JSONObject copy(AppDriver driver, String list, String key, int id)
    {
        for (Object o : driver.backend.state().getJSONArray(list))
        {
            if (((JSONObject) o).getIntValue(key) == id)
            {
                return (JSONObject) ((JSONObject) o).clone();
            }
        }
        throw new AssertionError("no " + list + " " + id);
    }

    private static int nextId(AppDriver driver, String list, String key)
    {
        return driver.backend.state().getJSONArray(list).stream()
                .mapToInt(o -> ((JSONObject) o).getIntValue(key)).max().orElse(0) + 1;
    }

    private static void put(JSONObject o, Object... fields)
    {
        for (int i = 0; i < fields.length; i += 2)
        {
            o.put((String) fields[i], fields[i + 1]);
        }
    }
}
