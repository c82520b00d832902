/*
 * Drives the orders screen end to end under Robolectric: it logs in, seeds 21 done orders, opens
 * the screen from the mine tab, and then checks the status tabs, paging, the category menu in the
 * title and where a row leads. The helpers find a tab's fragment among the child fragments of the
 * screen's order fragment by its "status" argument and poll that fragment's list data. Every check
 * therefore waits for data loaded asynchronously instead of reading it once. The single test runs
 * as one sequence, and later steps depend on the tab and category left selected by earlier ones.
 */
package im.dayi.app.android.module.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.model.Shopping;
import im.dayi.app.android.module.course.CourseFixtures;
import im.dayi.app.android.module.course.detail.GreatCourseDetailActivity;
import im.dayi.app.android.module.orders.fragment.OrderStatusFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Orders (Mine): the category menu in the title, tabs by status, pages, rows opening the order or the one-yuan course. */
@RunWith(RobolectricTestRunner.class)
public class OrderHomeActivityTest
{
    private final AppDriver driver = new AppDriver();
    private OrderHomeActivity screen;

    /**
     * Returns the child fragment whose "status" argument matches, or null when that tab has not
     * been created yet. The test uses -1 for the all-orders tab, and the tab keyed 3 holds
     * statuses 1 to 3.
     */
    private OrderStatusFragment page(int status)
    {
        for (Fragment f : screen.mOrderHomeFragment.getChildFragmentManager().getFragments())
        {
            if (f instanceof OrderStatusFragment && f.getArguments().getInt("status") == status)
            {
                return (OrderStatusFragment) f;
            }
        }
        return null;
    }

    private List<Shopping> rows(int status)
    {
        OrderStatusFragment f = page(status);
        // A missing tab gives null, which loaded treats as not yet loaded.
        return f == null ? null : f.getListData();
    }

    private boolean loaded(int status, java.util.function.Predicate<List<Shopping>> test)
    {
        // Calls rows again on every poll, so a fragment created or refilled during the wait is
        // picked up. It gives up after 5000 ms, and the caller's assertTrue then fails.
        return driver.waitFor(() -> rows(status) != null && test.test(rows(status)), 5000);
    }

    @Test
    public void categoriesStatusTabsPagesAndRows()
    {
        CourseFixtures.login(driver);
        // The 21 added done orders are one more than the 20-row page checked below, so the done
        // tab has to load a second page.
        for (int i = 0; i < 21; i++)
        {
            CourseFixtures.addOrder(driver, 403, "status", 5, "label", "分页订单" + i);
        }
        driver.click("main_frame_tab_mine");
        driver.click("my_orders");
        // screen must be set here, before page or rows is called, since both read its order
        // fragment.
        screen = (OrderHomeActivity) driver.current();
        assertEquals("全部订单", ((TextView) driver.view("public_ab_general_title")).getText().toString());
        assertTrue(loaded(-1, l -> l.size() == 20));

        // Tabs by status: to pay (0) with its chat button, running (1-3), done (5) over two pages.
        assertTrue(loaded(0, l -> l.size() > 0 && l.stream().allMatch(s -> s.status == 0)));
        assertTrue(loaded(3, l -> l.size() > 0 && l.stream().allMatch(s -> s.status >= 1 && s.status <= 3)));
        driver.click("待支付");
        View toPay = page(0).getView();
        assertEquals(View.VISIBLE, toPay.findViewById(im.dayi.app.android.R.id.order_talk_now).getVisibility());
        driver.click("已完成");
        assertTrue(loaded(5, l -> l.size() == 20));
        ListView list = page(5).getListView().getRefreshableView();
        // Selecting the last row scrolls the list to its end, which loads the next page. At least
        // 22 rows means a second page was appended, and the distinct-id check below catches a page
        // added twice.
        list.setSelection(list.getCount() - 1);
        assertTrue(loaded(5, l -> l.size() >= 22));
        assertEquals(rows(5).size(), rows(5).stream().mapToInt(s -> s.shopping_id).distinct().count());
        assertTrue(rows(5).stream().allMatch(s -> s.status == 5));

        // The category menu: every tab keeps its status and shows only one-yuan courses.
        driver.click("全部");
        // Switching the category reloads the tabs. The done tab is checked again to show it keeps
        // status 5 under the new category.
        driver.click("public_ab_general_title");
        driver.click("一元精品课");
        assertEquals("一元精品课", ((TextView) driver.view("public_ab_general_title")).getText().toString());
        assertTrue(loaded(-1, l -> l.size() > 0 && l.stream().allMatch(s -> s.category == 1)));
        assertTrue(loaded(5, l -> l.stream().allMatch(s -> s.category == 1 && s.status == 5)));

        // A one-yuan row opens its course, another row its order.
        driver.click("一元精品课：理综解题方法");
        assertTrue(driver.current() instanceof GreatCourseDetailActivity);
        // A one-yuan row opens the course detail rather than the order detail, passing course_id
        // and course_type as extras.
        assertEquals(305, driver.current().getIntent().getIntExtra("course_id", 0));
        assertEquals(2, driver.current().getIntent().getIntExtra("course_type", 0));
        driver.back();
        driver.click("public_ab_general_title");
        driver.click("一对一辅导课程");
        assertTrue(loaded(-1, l -> l.size() > 0 && l.stream().allMatch(s -> s.category == 2)));
        // The order added last is expected as the first row of the all tab, and the shopping_id
        // check below relies on that.
        assertTrue(driver.waitFor(() -> driver.viewWithText("分页订单20") != null, 2000));
        driver.click("分页订单20");
        assertTrue(driver.current() instanceof OrderDetailActivity);
        assertEquals(rows(-1).get(0).shopping_id, driver.current().getIntent().getIntExtra("shopping_id", 0));
    }
}
