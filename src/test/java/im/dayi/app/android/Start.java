package im.dayi.app.android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * The start (./start [steps]): the backend stand-in, then the app from its launcher in Robolectric.
 * Each screen's activity name and texts are printed and its picture saved under target/screens/.
 * A toast shown since the last screen is printed with it.
 * Steps, one a line: type ID TEXT | click ID-OR-TEXT | back | wait MS | pick FILE | push PAYLOAD-JSON;
 * {captcha} in a text is the code of the stand-in's last login captcha, {code} its last SMS code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    private int shown;
    private int toasts;
    private Activity last;

    @Test
    public void start() throws Exception
    {
        String stepsFile = System.getProperty("start.steps", "");
        List<String> steps = stepsFile.isEmpty() ? Collections.<String>emptyList()
                : Files.readAllLines(new File(stepsFile).toPath(), StandardCharsets.UTF_8);
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.idle(3000);
        show(driver);
        for (String step : steps)
        {
            String[] words = step.trim().split("\\s+", 3);
            if (words[0].isEmpty() || words[0].startsWith("#"))
            {
                continue;
            }
            System.out.println("> " + step.trim());
            switch (words[0])
            {
                case "type":
                    String text = words.length > 2 ? words[2] : "";
                    text = text.contains("{captcha}") ? text.replace("{captcha}", driver.backend.state().getString("auth_code")) : text;
                    driver.type(words[1], text.contains("{code}") ? text.replace("{code}", driver.backend.state().getJSONObject("verify").getString("code")) : text);
                    break;
                case "pick":
                    driver.pick(new File(words[1]));
                    break;
                case "push":
                    driver.push(step.trim().substring("push".length()).trim());
                    break;
                case "click":
                    driver.click(step.trim().substring("click".length()).trim());
                    break;
                case "back":
                    driver.back();
                    break;
                case "wait":
                    driver.idle(Long.parseLong(words[1]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + step);
            }
            driver.idle(1000);
            show(driver);
        }
    }

    private void show(AppDriver driver) throws Exception
    {
        Activity screen = driver.current();
        if (screen == null)
        {
            System.out.println("== the app has closed");
            return;
        }
        shown++;
        File picture = new File("target/screens/" + shown + "-" + screen.getClass().getSimpleName() + ".png");
        driver.picture(picture);
        System.out.println("== " + screen.getClass().getName() + (screen == last ? " (same screen)" : "") + "  [" + picture + "]");
        System.out.println("   " + String.join(" | ", driver.texts()));
        if (ShadowToast.shownToastCount() > toasts)
        {
            toasts = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        last = screen;
    }
}
