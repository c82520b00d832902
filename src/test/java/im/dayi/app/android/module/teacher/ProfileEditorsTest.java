/*
 * Exercises each editor reached from the profile screen: choice lists, place and school pickers,
 * free text, honour lists, the ID card with its photo, and the avatar. An edit starts by clicking
 * a row of UserInfoActivity and goes through the editor; pick() then waits for the profile screen
 * to come back. Each test then compares the row's shown value with the backend's live profile
 * JSON. answerDialog() fills the input dialog that some choices open, and pickPhoto() writes an
 * 800x600 JPEG, returns it as the camera or album result and confirms the crop. Photos is a
 * content provider whose rows carry only an _id.
 */
package im.dayi.app.android.module.teacher;

import static im.dayi.app.android.module.teacher.UserInfoTest.openFromMine;
import static im.dayi.app.android.module.teacher.UserInfoTest.text;
import static im.dayi.app.android.module.teacher.UserInfoTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONObject;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.module.question.answer.PicCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.imageio.ImageIO;

/** The profile's editors: each saves through change_normal_info and the profile then shows the new value. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditorsTest
{
    private static JSONObject profile(AppDriver driver)
    {
        return driver.backend.state().getJSONObject("teacher").getJSONObject("profile");
    }

    /** Types into the input dialog on top and confirms it. */
    private static void answerDialog(AppDriver driver, String text)
    {
        driver.type("-", text);
        // The confirm button is found by its label text.
        driver.click("确定");
    }

    /** Picks a row of the editor on top and waits for the profile to come back. */
    private static void pick(AppDriver driver, String row)
    {
        driver.click(row);
        // Leaves 5000 ms for the save to complete before the editor closes.
        assertTrue(driver.waitFor(() -> driver.current() instanceof UserInfoActivity, 5000));
    }

    @Test
    public void choiceListEditors()
    {
        AppDriver driver = new AppDriver();
        openFromMine(driver);
        driver.click("user_info_experience");
        assertEquals("选择家教经验", text(driver, "public_ab_general_title"));
        pick(driver, "1年");
        assertEquals("1年", value(driver, "user_info_experience"));
        assertEquals(1, profile(driver).getIntValue("experience_year"));

        // One year before the current year, but never below 2014: a clock at 2013 gives max(2015,
        // 2013) - 1 = 2014, and one at 2020 gives 2019.
        int year = Math.max(2015, Calendar.getInstance().get(Calendar.YEAR)) - 1;
        driver.click("user_info_in_school_year");
        pick(driver, year + "年");
        assertEquals(year + "年", value(driver, "user_info_in_school_year"));
        // The year is stored as a string, while experience_year is read as an int.
        assertEquals(String.valueOf(year), profile(driver).getString("in_school_year"));

        driver.click("user_info_degree");
        pick(driver, "博士");
        // Degree is stored as a numeric code; the test expects 3 for the row picked.
        assertEquals(3, profile(driver).getIntValue("degree"));

        driver.click("user_info_senior_major");
        pick(driver, "文科");
        // This row is read with text() and not value(), because it is a plain TextView.
        assertEquals("文科", text(driver, "user_info_senior_major"));
        assertEquals("文科", profile(driver).getString("senior_school_major"));

        // a gaokao type that asks for a score: the type chosen is the one saved and shown
        driver.click("user_info_gaokao_type");
        // This type opens the score dialog instead of closing the list; the save follows once the
        // dialog is confirmed.
        driver.click("自招");
        answerDialog(driver, "600");
        assertTrue(driver.waitFor(() -> driver.current() instanceof UserInfoActivity, 5000));
        // The row shows the type and the score together, as type(score).
        assertEquals("自招(600)", value(driver, "user_info_gaokao_type"));
        assertEquals(3, profile(driver).getIntValue("gaokao_type"));
        assertEquals(600, profile(driver).getIntValue("gaokao_score"));

        // reopened, the profile shows what the server now holds
        driver.back();
        driver.click("my_info_layout");
        // Waiting on the gaokao row covers the reload; the other rows are read only after it has
        // arrived.
        assertTrue(driver.waitFor(() -> "自招(600)".equals(value(driver, "user_info_gaokao_type")), 5000));
        assertEquals("博士", value(driver, "user_info_degree"));
        assertEquals("1年", value(driver, "user_info_experience"));
    }

    @Test
    public void gaokaoWithoutScoreAndTheSameChoiceAgain()
    {
        AppDriver driver = new AppDriver();
        openFromMine(driver);
        driver.click("user_info_gaokao_type");
        // A type without a score saves at once, and the stored score is 0.
        pick(driver, "保送");
        assertEquals("保送", value(driver, "user_info_gaokao_type"));
        assertEquals(2, profile(driver).getIntValue("gaokao_type"));
        assertEquals(0, profile(driver).getIntValue("gaokao_score"));

        // choosing the value already held closes the list without saving anything
        String degree = value(driver, "user_info_degree");
        driver.click("user_info_degree");
        // Toasts are reset so that the count of 0 below refers only to this pick.
        ShadowToast.reset();
        pick(driver, degree);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void placeAndSchoolEditors()
    {
        AppDriver driver = new AppDriver();
        openFromMine(driver);
        driver.click("user_info_from_province");
        assertEquals("选择省份", text(driver, "public_ab_general_title"));
        // Province, city and district are three lists in a row; picking the district saves.
        driver.click("江苏省");
        driver.click("南京市");
        pick(driver, "玄武区");
        assertEquals("江苏省", text(driver, "user_info_from_province"));
        assertEquals("玄武区", text(driver, "user_info_from_district"));
        // The backend keeps the city and district names, while the screen shows the province and
        // the district.
        assertEquals("南京市", profile(driver).getString("city"));
        assertEquals("玄武区", profile(driver).getString("district"));

        // another district, then a school of its list (get_senior_schools)
        driver.click("user_info_senior_district");
        // Picking a district loads its school list, so the school is clicked only after it
        // appears.
        driver.click("西湖区");
        assertTrue(driver.waitFor(() -> driver.viewWithText("学军中学") != null, 5000));
        pick(driver, "学军中学");
        assertEquals("学军中学", text(driver, "user_info_senior_school"));
        assertEquals("西湖区", text(driver, "user_info_senior_district"));
        assertEquals("学军中学", profile(driver).getString("senior_name"));

        // a school the list lacks, typed in
        driver.click("user_info_senior_school");
        assertTrue(driver.waitFor(() -> driver.viewWithText("其他中学") != null, 5000));
        // The other-school row opens an input dialog for a typed name; the district chosen earlier
        // is stored with it.
        driver.click("其他中学");
        answerDialog(driver, "西湖实验中学");
        assertTrue(driver.waitFor(() -> driver.current() instanceof UserInfoActivity, 5000));
        assertEquals("西湖实验中学", text(driver, "user_info_senior_school"));
        assertEquals("西湖实验中学", profile(driver).getString("senior_name"));
        assertEquals("西湖区", profile(driver).getString("senior_district"));
    }

    @Test
    public void descriptionAndHonours()
    {
        AppDriver driver = new AppDriver();
        openFromMine(driver);
        driver.click("user_info_description");
        // A two-character description is refused with the minimum-length toast, and the editor
        // stays open.
        driver.type("edit_text", "太短");
        driver.click("public_ab_general_menu");
        assertEquals("长度不能小于10", ShadowToast.getTextOfLatestToast());
        // This text is 19 characters long, so it passes the minimum of 10.
        String text = "十年高中数学教学经验，擅长函数与导数。";
        driver.type("edit_text", text);
        pick(driver, "public_ab_general_menu");
        assertEquals(text, value(driver, "user_info_description"));
        assertEquals(text, profile(driver).getString("description"));

        driver.click("user_info_person_honours");
        assertEquals("个人荣誉", text(driver, "public_ab_general_title"));
        driver.type("edit_text", "全校三好学生");
        // plus_btn adds the typed honour as an entry.
        driver.click("plus_btn");
        // text left in the box is saved as the last one
        driver.type("edit_text", "省级优秀学生");
        pick(driver, "public_ab_general_menu");
        // The row shows only the first honour, and the stored array keeps both in the order they
        // were entered.
        assertEquals("全校三好学生", value(driver, "user_info_person_honours"));
        assertEquals("[\"全校三好学生\",\"省级优秀学生\"]", profile(driver).getJSONArray("person_honours").toJSONString());
    }

    @Test
    public void honoursLeftWithChangesAskToSave()
    {
        AppDriver driver = new AppDriver();
        openFromMine(driver);
        // Counts the existing honours, so the new one is expected at index before, the end of the
        // array.
        int before = profile(driver).getJSONArray("organize_honours").size();
        driver.click("user_info_organize_honours");
        driver.type("edit_text", "精武社-十佳社团");
        // Going back with unsaved text asks whether to save; 不保存 discards the text, so the count
        // stays the same.
        driver.back();
        driver.click("不保存");
        assertTrue(driver.current() instanceof UserInfoActivity);
        assertEquals(before, profile(driver).getJSONArray("organize_honours").size());

        driver.click("user_info_organize_honours");
        driver.type("edit_text", "精武社-十佳社团");
        driver.back();
        // 保存 saves on the way out and appends the entry; the row still shows the array's first
        // entry.
        pick(driver, "保存");
        assertEquals("精武社-十佳社团", profile(driver).getJSONArray("organize_honours").getString(before));
        assertEquals(profile(driver).getJSONArray("organize_honours").getString(0), value(driver, "user_info_organize_honours"));
    }

    private static void writePhoto(File file) throws Exception
    {
        // An 800x600 source has a 4:3 shape, unlike the ID card aspect checked after upload, so
        // that check shows the crop set the shape.
        BufferedImage photo = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = photo.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 800, 600);
        g.dispose();
        ImageIO.write(photo, "jpg", file);
    }

    /** The device's camera or album answers with a photo; then the crop. */
    static void pickPhoto(AppDriver driver, String from, String action) throws Exception
    {
        driver.click(from);
        // driver.outside records the intents sent to other apps; the last one must carry the
        // camera or album action that was asked for.
        assertEquals(action, driver.outside.get(driver.outside.size() - 1).getAction());
        File photo = new File(driver.app.getExternalFilesDir(null), "photo.jpg");
        writePhoto(photo);
        // The file comes back as the other app's result, which opens the crop screen.
        driver.pick(photo);
        assertTrue(driver.current() instanceof PicCropActivity);
        driver.click("pic_crop_sure");
    }

    @Test
    public void idCardWithItsPhoto() throws Exception
    {
        AppDriver driver = new AppDriver();
        openFromMine(driver);
        driver.click("user_info_id_card");
        assertTrue(driver.current() instanceof IdCardEditActivity);
        // A 14-digit number is refused as an ID number; the 18-digit number typed next is
        // accepted.
        driver.type("value_view", "33010619900101");
        driver.click("public_ab_general_menu");
        assertEquals("身份证号不存在，请检查！", ShadowToast.getTextOfLatestToast());
        driver.type("value_view", "330106199001011234");
        driver.click("my_photo_layout");
        pickPhoto(driver, "pop_user_modify_avatar_from_album", Intent.ACTION_PICK);
        assertTrue(driver.waitFor(() -> driver.current() instanceof IdCardEditActivity, 5000));
        assertTrue(driver.view("id_card_photo").isShown());
        // A crop left unconfirmed and a camera left without a shot keep the photo shown.
        driver.click("my_photo_layout");
        driver.click("pop_user_modify_avatar_from_album");
        // Reuses the file written by pickPhoto, then backs out of the crop without confirming it.
        driver.pick(new File(driver.app.getExternalFilesDir(null), "photo.jpg"));
        driver.back();
        driver.click("my_photo_layout");
        driver.click("pop_user_modify_avatar_from_camera");
        // The camera returns a cancelled result with no data.
        driver.answer(Activity.RESULT_CANCELED, null);
        pick(driver, "public_ab_general_menu");
        assertEquals("330106199001011234", profile(driver).getString("idcard"));
        String url = profile(driver).getString("idcard_pic_url");
        // The uploaded image is fetched back from the URL the backend saved.
        assertTrue(url, url.startsWith("http://cdn.example/upload/"));
        try (java.io.InputStream in = new java.net.URL(url).openStream())
        {
            BufferedImage sent = ImageIO.read(in);
            // Width over height must be 214/135 ≈ 1.585 within 0.02, while the source was 800/600
            // ≈ 1.333, so the crop set the aspect.
            assertEquals(214.0 / 135, (double) sent.getWidth() / sent.getHeight(), 0.02);
        }
        assertEquals("认证中", value(driver, "user_info_id_card"));
        // Saving stores an ID card status of 2 on the backend, and the row shows 认证中.
        assertEquals(2, profile(driver).getIntValue("certify_idcard_status"));
    }

    /** A gallery app whose entries carry no file path. */
    public static class Photos extends AppDriver.Album
    {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // The cursor has only the _id column, whatever projection is asked for, so a lookup of
            // any other column finds nothing.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            cursor.addRow(new Object[] {7});
            return cursor;
        }
    }

    @Test
    public void albumEntryWithoutAPathIsDropped()
    {
        AppDriver driver = new AppDriver();
        openFromMine(driver);
        Robolectric.setupContentProvider(Photos.class, "photos");
        driver.click("user_info_avatar_layout");
        driver.click("pop_user_modify_avatar_from_album");
        driver.answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/7")));
        // The entry is dropped without opening the crop screen, both here and in the ID card
        // editor below.
        assertTrue(driver.current() instanceof UserInfoActivity);
        driver.click("user_info_id_card");
        driver.click("my_photo_layout");
        driver.click("pop_user_modify_avatar_from_album");
        driver.answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/7")));
        assertTrue(driver.current() instanceof IdCardEditActivity);
    }

    @Test
    public void avatarFromTheCamera() throws Exception
    {
        AppDriver driver = new AppDriver();
        openFromMine(driver);
        String before = profile(driver).getString("headimg_thumbnail_url");
        driver.click("user_info_avatar_layout");
        pickPhoto(driver, "pop_user_modify_avatar_from_camera", MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera path ends on an avatar preview, whose menu button confirms the upload.
        assertTrue(driver.waitFor(() -> driver.current() instanceof AvatarPreviewActivity, 5000));
        driver.click("public_ab_general_menu");
        assertTrue(driver.current() instanceof UserInfoActivity);
        // The upload finishes after the screen has returned, so the test waits for the stored
        // thumbnail URL to change.
        assertTrue(driver.waitFor(() -> !before.equals(profile(driver).getString("headimg_thumbnail_url")), 5000));
        assertTrue(profile(driver).getString("headimg_thumbnail_url").startsWith("http://cdn.example/avatar/"));
        // String.valueOf turns a missing toast into the text null, so having no toast at all also
        // passes.
        assertFalse(ShadowToast.getTextOfLatestToast(), String.valueOf(ShadowToast.getTextOfLatestToast()).contains("失败"));
    }
}
