/*
 * Stores user profile and option values as single keys in one private SharedPreferences file,
 * which every accessor opens afresh, so a value written through one instance is read back by any
 * other instance in the same app. Each setter writes one key and commits at once. Each getter
 * returns a fixed default while its key has never been written. Age is the one value kept as text
 * and turned into a number on read.
 */
package quarero.redo.ble8.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingUtil {
    /**
     * Used only to open the preferences file, and held for the life of this object.
     */
    private Context context;

    public SettingUtil(Context context) {
        this.context = context;
    }

    /**
     * commit writes to storage on the calling thread before returning; its success flag is not
     * checked here.
     */
    public void setNumber(int value){
        SharedPreferences sp = context.getSharedPreferences("lefu", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("number", value);
        editor.commit();
    }

    public int getNumber(){
        SharedPreferences sp = context.getSharedPreferences("lefu", Context.MODE_PRIVATE);
        // Returns 1 until setNumber has stored a value.
        return sp.getInt("number",  1);
    }

    public void setSex(int value){
        SharedPreferences sp = context.getSharedPreferences("lefu", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("sex", value);
        editor.commit();
    }

    public int getSex(){
        SharedPreferences sp = context.getSharedPreferences("lefu", Context.MODE_PRIVATE);
        return sp.getInt("sex",  0);
    }

    public void setUnit(int value){
        SharedPreferences sp = context.getSharedPreferences("lefu", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("unit", value);
        editor.commit();
    }

    public int getUnit(){
        SharedPreferences sp = context.getSharedPreferences("lefu", Context.MODE_PRIVATE);
        return sp.getInt("unit", 1);
    }

    /**
     * getAge parses this text as yyyy-MM-dd; any other text is still stored as given.
     */
    public void setAge(String value){
        SharedPreferences sp = context.getSharedPreferences("lefu", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("age", value);
        editor.commit();
    }

    /**
     * Gives whole years as a difference of calendar years only, ignoring month and day, so a date
     * late in one year and today early in the next give 1. Returns 0 when the stored text does not
     * parse.
     */
    public int getAge(){
        String ageString = getAgeString();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        int age = 0;
        try {
            Date date = simpleDateFormat.parse(ageString);
            Date dateNow = new Date();
            // getYear on both dates counts from 1900, and that offset cancels out in the
            // subtraction.
            age = dateNow.getYear() - date.getYear();

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return age;
    }

    public String getAgeString() {
        SharedPreferences sp = context.getSharedPreferences("lefu", Context.MODE_PRIVATE);
        // The default date applies only when setAge was never called.
        return sp.getString("age", "1990-01-01");
    }

    public void setHeight(int value){
        SharedPreferences sp = context.getSharedPreferences("lefu", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("height", value);
        editor.commit();
    }

    public int getHeight(){
        SharedPreferences sp = context.getSharedPreferences("lefu", Context.MODE_PRIVATE);
        // Returns 175 until setHeight has stored a value.
        return sp.getInt("height", 175);
    }

    public void setLevel(int value){
        SharedPreferences sp = context.getSharedPreferences("lefu", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("level", value);
        editor.commit();
    }

    public int getLevel(){
        SharedPreferences sp = context.getSharedPreferences("lefu", Context.MODE_PRIVATE);
        return sp.getInt("level", 0);
    }

    public void setType(int value){
        SharedPreferences sp = context.getSharedPreferences("lefu", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("type", value);
        editor.commit();
    }

    public int getType(){
        SharedPreferences sp = context.getSharedPreferences("lefu", Context.MODE_PRIVATE);
        return sp.getInt("type", 1);
    }

    public void setAuto(boolean value){
        SharedPreferences sp = context.getSharedPreferences("lefu", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("auto", value);
        editor.commit();
    }

    public boolean getAuto(){
        SharedPreferences sp = context.getSharedPreferences("lefu", Context.MODE_PRIVATE);
        // Returns false until setAuto has stored a value.
        return sp.getBoolean("auto", false);
    }
}
