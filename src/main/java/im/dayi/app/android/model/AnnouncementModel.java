package im.dayi.app.android.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 首页公告。A fastjson bean inside HomeModel: {id, title, link}.
 */
public class AnnouncementModel implements Serializable {

    private int id;

    private String title;

    private String link;

    /**
     * True when there is no title to show.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(title);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
