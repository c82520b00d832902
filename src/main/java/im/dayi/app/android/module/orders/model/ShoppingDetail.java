/*
 * Serializable holder for one order's details as plain public fields: its student, creation time,
 * category, status, price, count and fee, message, total and remaining time, a flag for adding
 * courses, its lessons and a single Comment.
 */
package im.dayi.app.android.module.orders.model;

import java.io.Serializable;
import java.util.List;

public class ShoppingDetail implements Serializable {

    public int shopping_id;

    public int student_id;

    public String student_headimg;

    public String student_name;

    public String create_time;

    public int category;

    public String label;

    public int status;

    public String price;

    public int buy_count;

    public float fee;

    public String message;

    public int total_time_length;

    public int left_time_length;

    public int can_add_course;

    /**
     * Lesson is Serializable, so the list serializes along with this object as long as the list
     * implementation does too.
     */
    public List<Lesson> lessons;

    public Comment comment;

    /**
     * Lists every field and quotes the string ones. Lessons and comment print through their own
     * toString, and because Lesson and Comment define none, each shows as its class name and hash.
     */
    @Override
    public String toString() {
        return "ShoppingDetail{" +
                "shopping_id=" + shopping_id +
                ", student_id=" + student_id +
                ", student_headimg='" + student_headimg + '\'' +
                ", student_name='" + student_name + '\'' +
                ", create_time='" + create_time + '\'' +
                ", category=" + category +
                ", label='" + label + '\'' +
                ", status=" + status +
                ", price='" + price + '\'' +
                ", buy_count=" + buy_count +
                ", fee=" + fee +
                ", message='" + message + '\'' +
                ", total_time_length=" + total_time_length +
                ", left_time_length=" + left_time_length +
                ", can_add_course=" + can_add_course +
                ", lessons=" + lessons +
                ", comment=" + comment +
                '}';
    }
}
