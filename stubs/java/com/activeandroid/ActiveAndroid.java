// Stand-in for the ActiveAndroid ORM library: keeps the one SQLite database of the app and creates a
// model's table on first use.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ActiveAndroid
{
    private static SQLiteDatabase sDatabase;
    private static final Set<String> sTables = new HashSet<String>();

    private ActiveAndroid()
    {
    }

    public static synchronized void initialize(Context context)
    {
        sDatabase = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        sTables.clear();
    }

    public static SQLiteDatabase getDatabase()
    {
        return sDatabase;
    }

    /**
     * The table of a model is named after its class; it holds the "id" key and one column per field
     * the model class declares.
     */
    public static synchronized String getTableName(Class<? extends Model> type)
    {
        String table = type.getSimpleName();
        if (sTables.add(table))
        {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                    .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : getColumns(type))
            {
                sql.append(", ").append(field.getName())
                        .append(field.getType() == String.class ? " TEXT" : " INTEGER");
            }
            sDatabase.execSQL(sql.append(")").toString());
        }
        return table;
    }

    /**
     * Fields of type String, int, long or boolean declared below Model and marked as a Column.
     */
    static List<Field> getColumns(Class<?> type)
    {
        List<Field> columns = new ArrayList<Field>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass())
        {
            for (Field field : c.getDeclaredFields())
            {
                Class<?> t = field.getType();
                boolean supported = t == String.class || t == int.class || t == long.class || t == boolean.class;
                if (supported && field.isAnnotationPresent(Column.class))
                {
                    field.setAccessible(true);
                    columns.add(field);
                }
            }
        }
        return columns;
    }
}
