/*
 * Edits the payout and contact accounts from the profile screen and checks both the shown row and
 * the profile the backend stores. Each test builds its own AppDriver and opens the profile through
 * UserInfoTest.openFromMine; text() reads labels and value() reads TeacherInfoShowView rows. The
 * phone test reads the verification code the backend issued, enters a different code first to get
 * the error toast, and puts the old number back in finally.
 */
package im.dayi.app.android.module.teacher;

import static im.dayi.app.android.module.teacher.UserInfoTest.openFromMine;
import static im.dayi.app.android.module.teacher.UserInfoTest.text;
import static im.dayi.app.android.module.teacher.UserInfoTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import im.dayi.app.android.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The payout and contact accounts: phone number, bank card, Alipay. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
    private static JSONObject profile(AppDriver driver)
    {
        // Returns the live profile object, so reads after a save see what the backend now stores,
        // and put() changes it for later tests.
        return driver.backend.state().getJSONObject("teacher").getJSONObject("profile");
    }

    @Test
    public void phoneNumberChange()
    {
        AppDriver driver = new AppDriver();
        openFromMine(driver);
        String old = profile(driver).getString("phone");
        try
        {
            driver.click("user_info_phone");
            assertEquals("修改手机号", text(driver, "public_ab_general_title"));
            // Entering the current number is refused by a toast that is checked at once, without
            // waiting.
            driver.type("m_phone_number", old);
            driver.click("send_verify_code");
            assertEquals("与原手机号相同！", ShadowToast.getTextOfLatestToast());

            driver.type("m_phone_number", "13900000002");
            driver.click("send_verify_code");
            assertTrue(driver.waitFor(() -> "获取验证码成功！".equals(ShadowToast.getTextOfLatestToast()), 5000));
            // The backend keeps the code it issued under verify.code; the test reads it to enter a
            // wrong code first and then the right one.
            String code = driver.backend.state().getJSONObject("verify").getString("code");
            // Picks a code that is sure to differ from the issued one: 111111 if the issued code
            // is 000000, otherwise 000000 (an issued 482913 gives 000000).
            driver.type("verify_code", code.equals("000000") ? "111111" : "000000");
            driver.click("verify_sure");
            assertTrue(driver.waitFor(() -> "修改失败：验证码错误".equals(ShadowToast.getTextOfLatestToast()), 5000));
            // A rejected code leaves the stored phone unchanged.
            assertEquals(old, profile(driver).getString("phone"));

            driver.type("verify_code", code);
            driver.click("verify_sure");
            assertTrue(driver.waitFor(() -> driver.current() instanceof UserInfoActivity, 5000));
            assertEquals("13900000002", value(driver, "user_info_phone"));
            assertEquals("13900000002", profile(driver).getString("phone"));
            // The editor opened again starts from the new number.
            driver.click("user_info_phone");
            driver.type("m_phone_number", "13900000002");
            driver.click("send_verify_code");
            assertEquals("与原手机号相同！", ShadowToast.getTextOfLatestToast());
        }
        finally
        {
            // The new number would otherwise stay in the backend state that other tests read, so
            // the old one is put back even after a failed assert.
            profile(driver).put("phone", old);
        }
    }

    @Test
    public void bankCard()
    {
        AppDriver driver = new AppDriver();
        openFromMine(driver);
        driver.click("user_info_credit_card");
        assertTrue(driver.current() instanceof BankCardActivity);
        driver.click("bank_card_type");
        assertEquals("选择银行", text(driver, "public_ab_general_title"));
        driver.click("中国银行");
        assertTrue(driver.current() instanceof BankCardActivity);
        assertEquals("中国银行", value(driver, "bank_card_type"));
        driver.click("province");
        driver.click("浙江省");
        driver.click("杭州市");
        assertTrue(driver.current() instanceof BankCardActivity);
        assertEquals("杭州市", text(driver, "city"));
        // A 14-digit number fails the card-number check, and its toast is checked at once.
        driver.type("bank_card_number", "62170012345678");
        driver.type("bank_card_name", "王明");
        driver.type("bank_card_host_message", "中国银行杭州西湖支行");
        driver.click("public_ab_general_menu");
        assertEquals("请填写正确的银行卡号！", ShadowToast.getTextOfLatestToast());

        // A 19-digit number passes; the row then masks it as the first four digits, three starred
        // groups and the last three: 6217 **** **** **** 123.
        driver.type("bank_card_number", "6217001234567890123");
        driver.click("public_ab_general_menu");
        assertTrue(driver.waitFor(() -> driver.current() instanceof UserInfoActivity, 5000));
        assertEquals("6217 **** **** **** 123", value(driver, "user_info_credit_card"));
        JSONObject p = profile(driver);
        assertEquals("6217001234567890123", p.getString("bank_card_number"));
        assertEquals("中国银行", p.getString("bank_name"));
        assertEquals("杭州市", p.getString("bank_card_city"));
        // The city is saved both by name and by the numeric id the picker carries with it.
        assertEquals(330100, p.getIntValue("bank_card_city_id"));
        assertEquals("中国银行杭州西湖支行", p.getString("bank_card_branch"));
    }

    @Test
    public void alipayAccount()
    {
        AppDriver driver = new AppDriver();
        openFromMine(driver);
        driver.click("user_info_alipay_number");
        assertEquals("支付宝", text(driver, "public_ab_general_title"));
        // An account that is neither a phone number nor an email is refused with a toast.
        driver.type("alipay_number", "not-an-account");
        driver.click("public_ab_general_menu");
        assertEquals("支付宝账号请填写正确的手机号或者邮箱！", ShadowToast.getTextOfLatestToast());

        driver.type("alipay_number", "13700000003");
        driver.type("alipay_user", "王明");
        driver.click("public_ab_general_menu");
        assertTrue(driver.waitFor(() -> driver.current() instanceof UserInfoActivity, 5000));
        // The row masks a phone account as the first three and the last four digits, so
        // 13700000003 shows as 137****0003.
        assertEquals("137****0003", value(driver, "user_info_alipay_number"));
        assertEquals("13700000003", profile(driver).getString("alipay"));
        assertEquals("王明", profile(driver).getString("alipay_name"));
    }
}
