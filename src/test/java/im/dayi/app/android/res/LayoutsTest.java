package im.dayi.app.android.res;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import im.dayi.app.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Every layout of src/main/res inflates with the app's theme, its custom views included. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest
{
    private static boolean isMerge(String file) throws Exception
    {
        String xml = new String(java.nio.file.Files.readAllBytes(new File("src/main/res/layout", file).toPath()), "UTF-8");
        return xml.replaceAll("(?s)<\\?xml.*?\\?>", "").replaceAll("(?s)<!--.*?-->", "").trim().startsWith("<merge");
    }

    @Test
    public void everyLayoutInflates() throws Exception
    {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        String[] files = new File("src/main/res/layout").list();
        assertTrue(files.length > 90);
        for (String file : files)
        {
            String name = file.replace(".xml", "");
            int id = R.layout.class.getField(name).getInt(null);
            try
            {
                FrameLayout parent = new FrameLayout(activity);
                // A <merge> layout goes into its parent.
                assertNotNull(inflater.inflate(id, parent, isMerge(file)));
            }
            catch (RuntimeException e)
            {
                throw new AssertionError("layout " + name, e);
            }
        }
    }
}
