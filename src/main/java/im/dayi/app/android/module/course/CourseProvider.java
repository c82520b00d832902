/*
 * Picks one of six tip background drawables at random for course items.
 */
package im.dayi.app.android.module.course;

import im.dayi.app.android.R;

import java.util.Random;

public class CourseProvider {

    /**
     * @return 随机生成的课程背景资源id
     */
    public static int generateRandomCourseTipBgRes(){
        // Creates a new Random on each call. nextInt(6) yields 0 to 5, so the % upbound leaves the
        // value unchanged and each colour has a one-in-six chance, with 5 falling to the default
        // yellow branch.
        Random random = new Random();
        int randomRes = 0;
        final int upbound = 6;
        switch (random.nextInt(upbound) % upbound){
            case 0:
                randomRes = R.drawable.course_tip_blue;
                break;
            case 1:
                randomRes = R.drawable.course_tip_green;
                break;
            case 2:
                randomRes = R.drawable.course_tip_orange;
                break;
            case 3:
                randomRes = R.drawable.course_tip_pink;
                break;
            case 4:
                randomRes = R.drawable.course_tip_wine;
                break;
            default:
                randomRes = R.drawable.course_tip_yellow;
                break;
        }
        return randomRes;
    }
}
