// Stand-in for the ActiveAndroid ORM library: DELETE FROM a model's table.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

public final class Delete
{
    private Class<? extends Model> mType;

    public Delete from(Class<? extends Model> type)
    {
        mType = type;
        return this;
    }

    public void execute()
    {
        ActiveAndroid.getDatabase().delete(ActiveAndroid.getTableName(mType), null, null);
    }
}
