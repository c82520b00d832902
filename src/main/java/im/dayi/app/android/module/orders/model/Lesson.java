/*
 * Serializable field holder for one lesson's id, date and time strings, length, status, label,
 * remaining minutes and number, with no behaviour of its own.
 */
package im.dayi.app.android.module.orders.model;

import java.io.Serializable;

public class Lesson implements Serializable {

    public int lesson_id;

    public String date;

    public String time;

    public int time_length;

    public int can_finish;

    public int status;

    public String label;

    public int left_exact_minutes;

    public String start_time_str;

    public int lesson_num;
}
