// Stand-in for the ActiveAndroid ORM library: a row of a model's table, saved with its fields as
// SQL parameters.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;

/**
 * Reads and writes the fields marked as Column by reflection, one column per field; unlike
 * ActiveAndroid, which names each column after the annotation's name, this stub uses the Java
 * field name and handles only String, int, long and boolean fields.
 */
public abstract class Model
{
    private Long mId;

    public final Long getId()
    {
        return mId;
    }

    /**
     * Inserts the row on the first call, later calls update it. Returns the row id.
     */
    public final Long save()
    {
        String table = ActiveAndroid.getTableName(getClass());
        ContentValues values = new ContentValues();
        try
        {
            for (Field field : ActiveAndroid.getColumns(getClass()))
            {
                Object value = field.get(this);
                if (value == null)
                {
                    values.putNull(field.getName());
                }
                else if (value instanceof Boolean)
                {
                    values.put(field.getName(), (Boolean) value ? 1 : 0);
                }
                else if (value instanceof Number)
                {
                    values.put(field.getName(), ((Number) value).longValue());
                }
                else
                {
                    values.put(field.getName(), (String) value);
                }
            }
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        if (mId == null)
        {
            mId = ActiveAndroid.getDatabase().insert(table, null, values);
        }
        else
        {
            ActiveAndroid.getDatabase().update(table, values, "id=?", new String[] {String.valueOf(mId)});
        }
        return mId;
    }

    public final void loadFromCursor(Cursor cursor)
    {
        mId = cursor.getLong(cursor.getColumnIndex("id"));
        try
        {
            for (Field field : ActiveAndroid.getColumns(getClass()))
            {
                int index = cursor.getColumnIndex(field.getName());
                Class<?> type = field.getType();
                if (type == String.class)
                {
                    field.set(this, cursor.getString(index));
                }
                else if (type == int.class)
                {
                    field.setInt(this, cursor.getInt(index));
                }
                else if (type == long.class)
                {
                    field.setLong(this, cursor.getLong(index));
                }
                else
                {
                    field.setBoolean(this, cursor.getInt(index) != 0);
                }
            }
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }
}
