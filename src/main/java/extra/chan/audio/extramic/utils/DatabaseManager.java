/*
 * Stores app settings as name/value text rows in one SQLite table and exposes typed getters and
 * setters over them. Private helpers build SQL statements by string concatenation and run them on
 * the shared writable connection. Query results are rebuilt as JSON text and parsed into org.json
 * objects. Getters read a setting by name; when its row is absent, they insert a default row and
 * return that default, so later setters find a row to update.
 */
package extra.chan.audio.extramic.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseManager extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "sql1.db";
    private static final int DATABASE_VERSION = 1;
    private SQLiteDatabase database;
    public DatabaseManager(Context context){
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
        // On first install this call runs onCreate before returning, while the field is still
        // unset.
        database = getWritableDatabase();
    }
    public void onCreate(SQLiteDatabase db) {
        // Needed because the constructor has not stored the connection yet, and the insert below
        // uses this field.
        database = db;
        Log.e("Database","oncreate");
        try {
            db.execSQL("create table Setting (name VARCHAR(100), value VARCHAR(100));");

            // Seeds the first-start flag as 1; isFirstStart reads it and setFirstStarted turns it
            // to 0.
            insert("Setting","name,value","is_first_start','1");
        }catch(Exception ee){
            ee.printStackTrace();
        }
    }
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    /**
     * The values string gets only one outer pair of quotes, so callers separate values with ',' as
     * in is_first_start','1, which produces ('is_first_start','1').
     */
    private void insert(String table,String columnName,String values){
        String sql = "insert into "+ table +" ("+columnName+") values ('"+values+"')";
        database.execSQL(sql);
    }
    private void update(String table,String value,String where){
        String additionalCondition = "";
        // An empty where string leaves the statement without a condition, so it touches every row
        // of the table.
        if (!where.contentEquals("")){
            additionalCondition = "where " + where;
        }
        String sql = "update " + table + " set " + value +" "+additionalCondition;

        database.execSQL(sql);
    }
    private void delete(String table,String where){
        String additionalCondition = "";
        if (!where.contentEquals("")){
            additionalCondition = "where " + where;
        }
        String sql = "delete from "+table+" " + additionalCondition;

        database.execSQL(sql);
    }
    private JSONArray select(String table,String columnName,String where){
        String additionalCondition = "";
        if (!where.contentEquals("")){
            additionalCondition = "where " + where;
        }

        // Each row becomes a JSON object keyed by column name, with every value written as a
        // quoted string; a column that fails to read adds an empty key and value instead.
        Cursor cursor = database.rawQuery("select "+columnName+" from " + table+ " " + additionalCondition, null );
        cursor.moveToFirst();
        String json = "[";
        while(!cursor.isAfterLast()){
            String additional = "{";
            for (int x = 0; x < cursor.getColumnCount(); x++){
                if(!additional.contentEquals("{")){
                    additional += ",";
                }
                try{
                    additional+= "\""+cursor.getColumnName(x)+  "\":\"" + cursor.getString(x) + "\"";
                }catch(Exception ee){
                    additional+= "\"\":\"\"";
                }
            }
            additional+= "}";

            if(!json.contentEquals("[")){
                json += ",";
            }
            json += additional;
            cursor.moveToNext();
        }
        json += "]";
        cursor.close();
        // If the built text fails to parse, an empty array is returned instead of an exception.
        try{
            return new JSONArray(json);
        }catch(Exception ee){
            ee.printStackTrace();
        }
        return new JSONArray();
    }
    private boolean has(String table, String where){
        String additionalCondition = "";
        if (!where.contentEquals("")){
            additionalCondition = "where " + where;
        }

        Cursor cursor = database.rawQuery("select * from " + table + " " + additionalCondition, null );
        cursor.moveToFirst();
        // Returns true as soon as a first row exists; the cursor is closed on both paths.
        while(!cursor.isAfterLast()){
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    private JSONObject selectSetting(String[] names){
        String additionalCondition = "";
        // Names are joined with or: {a,b} gives where name='a' or name='b'. An empty array leaves
        // no filter and reads every setting.
        for (int x = 0; x < names.length;x ++){
            if(!additionalCondition.contentEquals("")){
                additionalCondition += " or ";
            }
            additionalCondition += "name='"+names[x]+"'";
        }
        if (!additionalCondition.contentEquals("")){
            additionalCondition = "where " + additionalCondition;
        }
        Cursor cursor = database.rawQuery("select name,value from Setting " + additionalCondition, null );
        cursor.moveToFirst();
        String json ="{";
        while(!cursor.isAfterLast()){
            if(!json.contentEquals("{")){
                json += ",";
            }

            try{
                // Column 0 is the name and column 1 the value, so the result maps each found name
                // to its stored text.
                json+= "\""+cursor.getString(0)+  "\":\"" + cursor.getString(1) + "\"";
            }catch(Exception ee){
                json+= "\"\":\"\"";
            }
            cursor.moveToNext();
        }
        json+= "}";
        cursor.close();
        try{
            return new JSONObject(json);
        }catch(Exception ee){
            ee.printStackTrace();
        }
        return new JSONObject();
    }


    public void ck(String table){
        // Dumps every row of the given table to the error log as a JSON array.
        JSONArray hasil = select(table,"*","");
        Log.e("ck",hasil.toString());
    }
    public boolean isFirstStart() throws Exception{
        JSONObject ret = selectSetting(new String[]{"is_first_start"});
        // getString throws JSONException when the row is missing, and the throws clause passes it
        // on.
        return ret.getString("is_first_start").contentEquals("1");
    }
    public void setFirstStarted(){
        update("Setting","value='0'","name='is_first_start'");
    }



    public boolean isRunInBackground() throws Exception{
        JSONObject ret = selectSetting(
                new String[]{"run_bg"}
        );
        if(ret.has("run_bg")){
            return ret.getString("run_bg").contentEquals("1");
        }else{
            // Creates the missing row with default 1, and the method then returns the matching
            // default true.
            insert("Setting","name,value","run_bg','1");
        }
        return true;

    }
    public void setIsRunInBackground(boolean isRunInBackground) throws Exception{
        // Changes nothing while the run_bg row does not exist; isRunInBackground creates it.
        update("Setting","value='"+(isRunInBackground?"1":"0")+"'","name='run_bg'");
    }



    public boolean isSaveFile() throws Exception{
        JSONObject ret = selectSetting(
                new String[]{"save_file"}
        );
        if(ret.has("save_file")){
            return ret.getString("save_file").contentEquals("1");
        }else{
            insert("Setting","name,value","save_file','0");
        }
        return false;

    }
    public void setIsSaveFile(boolean isSaveFile) throws Exception{
        update("Setting","value='"+(isSaveFile?"1":"0")+"'","name='save_file'");
    }



    public float getFxVolume() throws Exception{
        JSONObject ret = selectSetting(
                new String[]{"fx_vol"}
        );
        if(ret.has("fx_vol")){
            // The value is stored in Float's string form, so 0.5f is saved as 0.5 and parsed back
            // here; a non-numeric value makes parseFloat throw.
            return Float.parseFloat(ret.getString("fx_vol"));
        }else{
            insert("Setting","name,value","fx_vol','1");
        }
        return 1f;

    }
    public void setFxVolume(float vol) throws Exception{
        update("Setting","value='"+(vol)+"'","name='fx_vol'");
    }


    public float getVolume() throws Exception{
        JSONObject ret = selectSetting(
                new String[]{"vol"}
        );
        if(ret.has("vol")){
            return Float.parseFloat(ret.getString("vol"));
        }else{
            insert("Setting","name,value","vol','1");
        }
        return 1f;

    }
    public void setVolume(float vol) throws Exception{
        update("Setting","value='"+(vol)+"'","name='vol'");
    }
}
