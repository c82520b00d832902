// Stand-in for the ActiveAndroid ORM library: SELECT * FROM a model's table.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns each row into a new instance of the model class filled through loadFromCursor; unlike
 * ActiveAndroid's query builder, this stub offers no where, limit or join clauses.
 */
public final class Select
{
    private Class<? extends Model> mType;
    private String mOrderBy;

    public Select from(Class<? extends Model> type)
    {
        mType = type;
        return this;
    }

    public Select orderBy(String orderBy)
    {
        mOrderBy = orderBy;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute()
    {
        String table = ActiveAndroid.getTableName(mType);
        List<T> result = new ArrayList<T>();
        Cursor cursor = ActiveAndroid.getDatabase().query(table, null, null, null, null, null, mOrderBy);
        try
        {
            while (cursor.moveToNext())
            {
                T item = (T) mType.newInstance();
                item.loadFromCursor(cursor);
                result.add(item);
            }
        }
        catch (InstantiationException | IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            cursor.close();
        }
        return result;
    }
}
