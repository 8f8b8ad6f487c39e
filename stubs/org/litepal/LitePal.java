// Small working replacement of LitePal over android.database.sqlite: one database file
// ("litepal.db"), one table per model class (lower-case simple class name), one column per
// stored field (lower-case field name); "id" is the INTEGER PRIMARY KEY AUTOINCREMENT.
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LitePal {
    private static Context context;
    private static SQLiteDatabase database;
    private static final Set<Class<?>> tables = new HashSet<>();

    /**
     * Set-up with the app context; the database is opened when first needed.
     */
    public static void initialize(Context ctx) {
        if (database != null) database.close();
        database = null;
        tables.clear();
        context = ctx.getApplicationContext();
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery().where(conditions);
    }

    public static FluentQuery order(String column) {
        return new FluentQuery().order(column);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null, null, null, null);
    }

    /**
     * The row with this id, or null.
     */
    public static <T> T find(Class<T> modelClass, long id) {
        List<T> list = query(modelClass, "id=?", new String[]{String.valueOf(id)}, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public static int delete(Class<?> modelClass, long id) {
        return db(modelClass).delete(table(modelClass), "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes every row, or those matching conditions (clause first, then its ? arguments).
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        if (conditions.length == 0) return db(modelClass).delete(table(modelClass), null, null);
        return db(modelClass).delete(table(modelClass), conditions[0], args(conditions));
    }

    /**
     * Backs LitePalSupport.save(): inserts the model, or updates its row when its id is > 0; a
     * new row's id is written back into the model's id field.
     */
    public static boolean store(LitePalSupport model) {
        Class<?> c = model.getClass();
        ContentValues values = new ContentValues();
        Field idField = null;
        try {
            for (Field f : columns(c)) {
                if (f.getName().equals("id")) {
                    idField = f;
                    continue;
                }
                String col = column(f);
                Object v = f.get(model);
                if (v instanceof Date) v = ((Date) v).getTime();
                if (v instanceof Boolean) v = (Boolean) v ? 1 : 0;
                if (v == null) values.putNull(col);
                else if (v instanceof String) values.put(col, (String) v);
                else if (v instanceof byte[]) values.put(col, (byte[]) v);
                else values.put(col, ((Number) v).longValue());
            }
            long id = ((Number) idField.get(model)).longValue();
            if (id > 0) {
                return db(c).update(table(c), values, "id=?", new String[]{String.valueOf(id)}) > 0;
            }
            id = db(c).insert(table(c), null, values);
            idField.setLong(model, id);
            return id != -1;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static <T> List<T> query(Class<T> c, String where, String[] args, String order, String limit) {
        List<T> list = new ArrayList<>();
        Cursor cursor = db(c).query(table(c), null, where, args, null, null, order, limit);
        try {
            while (cursor.moveToNext()) {
                T model = c.getDeclaredConstructor().newInstance();
                for (Field f : columns(c)) {
                    int i = cursor.getColumnIndex(column(f));
                    if (cursor.isNull(i)) continue;
                    Class<?> t = f.getType();
                    if (t == String.class) f.set(model, cursor.getString(i));
                    else if (t == byte[].class) f.set(model, cursor.getBlob(i));
                    else if (t == Date.class) f.set(model, new Date(cursor.getLong(i)));
                    else if (t == boolean.class) f.setBoolean(model, cursor.getInt(i) != 0);
                    else if (t == int.class) f.setInt(model, cursor.getInt(i));
                    else f.setLong(model, cursor.getLong(i));
                }
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    static String[] args(String[] conditions) {
        return Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    private static String table(Class<?> c) {
        return c.getSimpleName().toLowerCase(Locale.US);
    }

    // Locale.US: under e.g. a Turkish locale "taskId" would not lower-case to "taskid".
    private static String column(Field f) {
        return f.getName().toLowerCase(Locale.US);
    }

    /**
     * The stored fields: declared, non-static, non-transient, of a stored type.
     */
    private static List<Field> columns(Class<?> c) {
        List<Field> list = new ArrayList<>();
        for (Field f : c.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || sqlType(f) == null) continue;
            f.setAccessible(true);
            list.add(f);
        }
        return list;
    }

    private static String sqlType(Field f) {
        Class<?> t = f.getType();
        // Only int, long, boolean, Date, String and byte[] fields are stored. Fields of other
        // types, such as double or float, which LitePal does map to columns, are dropped by
        // columns() here, so they are never saved and keep their default values after a query.
        if (t == int.class || t == long.class || t == boolean.class || t == Date.class) return "INTEGER";
        if (t == String.class) return "TEXT";
        if (t == byte[].class) return "BLOB";
        return null;
    }

    /**
     * The database, with the model's table created when first needed.
     */
    private static SQLiteDatabase db(Class<?> c) {
        if (database == null) {
            // Fixed file name and version 1 with empty onCreate and onUpgrade, where LitePal takes
            // these from litepal.xml and alters tables on a version change; here a table is only
            // created when it does not yet exist, and an existing table is never changed.
            database = new SQLiteOpenHelper(context, "litepal.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
        }
        if (tables.add(c)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(c)
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(c)) {
                if (!f.getName().equals("id")) sql.append(", ").append(column(f)).append(' ').append(sqlType(f));
            }
            database.execSQL(sql.append(')').toString());
        }
        return database;
    }
}
