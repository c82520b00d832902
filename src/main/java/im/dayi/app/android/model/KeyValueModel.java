package im.dayi.app.android.model;

import java.io.Serializable;

/**
 * An id with a display name, selectable in lists. Serializable, since key point lists travel in
 * Bundles.
 */
public class KeyValueModel extends SelectableModel implements Serializable {

    protected int id;
    protected String name;

    public KeyValueModel() {
    }

    public KeyValueModel(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
