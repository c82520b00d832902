package im.dayi.app.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * A keyword of the student search history, stored through ActiveAndroid.
 */
public class SearchItem extends Model {

    @Column(name = "keyword")
    private String keyword;

    public SearchItem() {
        super();
    }

    public SearchItem(String keyword) {
        super();
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
