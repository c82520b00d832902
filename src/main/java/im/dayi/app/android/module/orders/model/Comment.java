/*
 * Serializable holder for a comment's id, type, level, times and content, plus reply fields that
 * default to 0 and null.
 */
package im.dayi.app.android.module.orders.model;

import java.io.Serializable;

public class Comment implements Serializable {

    public int comment_type;

    public int shopping_comment_id;

    public int level;

    public String create_time;

    public String content;

    public int can_response = 0;

    public String response_content = null;

    public String response_time;
}
