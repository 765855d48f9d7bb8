/*
 * Static helpers that turn JSON text into maps and Gson models, read cached lookup lists, check
 * the stored user session, encode images and format relative times, plus a tab pager adapter. The
 * lookup path runs from StringToHelperList or GetListData into the Get*List readers, which read a
 * file through Utility.readFile. For Language and Gender, a missing file falls back to
 * GetlocalData, which reads a bundled asset and saves it under the same name, so later reads find
 * the file. Session checks read values stored through Utility.getConstant, and most JSON
 * converters return an empty object or list instead of throwing when the input is null or cannot
 * be parsed.
 */
package com.calritix.share_buddy.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.helper.Log;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.models.mBook;
import com.calritix.share_buddy.models.mHelper;
import com.calritix.share_buddy.models.mUser;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Only static members and a nested adapter; nothing here keeps per-instance state.
 */
public class Data{

    /**
     * Tag passed with warnings logged when parsing or image encoding fails.
     */
    static String TAG = "Data Manager";


    /**
     * Trims before both checks, so " NULL " and "   " both count as empty, while "nul" does not.
     */
    public static boolean isEmptyString(String str){
        return ((str == null) || (str.trim().isEmpty()) || (str.trim().toLowerCase().equals("null")));
    }

    /**
     * A top-level object maps each key to its value's text, so nested objects come back as JSON
     * strings. A top-level array merges every element's keys into one map, and a later element
     * overwrites an earlier one's duplicate key. Any other top-level value gives an empty map. On
     * an exception the warning is logged and whatever was collected so far is returned, for
     * example the keys of the first two elements when the third is not an object.
     */
    public static HashMap<String, String> StringtoHashmap(String JsonString) {

        HashMap<String, String> DataMap = new HashMap<>();

        try {

            // The tokener only peeks at the kind of the first value; the full string is parsed
            // again below by the matching constructor.
            Object json = new JSONTokener(JsonString).nextValue();
            if (json instanceof JSONObject) {

                JSONObject jsonOBJ = new JSONObject(JsonString);

                Iterator<?> keys = jsonOBJ.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // A JSON null becomes the text "null" here, which isEmptyString then treats as
                    // empty.
                    String value = jsonOBJ.get(key).toString();
                    DataMap.put(key, value);
                }

            } else if (json instanceof JSONArray) {

                JSONArray jsonArray = new JSONArray(JsonString);
                for (int p = 0; p < jsonArray.length(); p++) {

                    JSONObject jsonOBJ = jsonArray.getJSONObject(p);
                    Iterator<?> keys = jsonOBJ.keys();

                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String value = jsonOBJ.getString(key);
                        DataMap.put(key, value);
                    }
                }
            }
        } catch (Exception ex) {
            Log.Companion.w(TAG, ex.getMessage());
        }

        return DataMap;
    }


    /**
     * Callers always get a string: "" when no "Timestamp" constant is stored.
     */
    public static String GetTimeStamp(Context c){

        String TimeStamp = Utility.Companion.getConstant(c, "Timestamp");

        if(TimeStamp==null){
            TimeStamp ="";
        }

        return TimeStamp;
    }

    /**
     * Returns "" when the path is reported missing or when compression or encoding throws. The
     * image is compressed at quality 50 by Compressor and then encoded again as JPEG at quality
     * 50. Base64.DEFAULT wraps its output with line breaks, so the text is not a single line.
     */
    public static String to_base64(Context c, String path){

        if(!Utility.Companion.isExist(path)){
            return "";
        }

        try {
            Bitmap  resizedBitmap = new Compressor(c).setQuality(50).compressToBitmap(new File(path));
            ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
            return Base64.encodeToString(byteArrayOutputStream.toByteArray(),Base64.DEFAULT);
        }catch (Exception ex) {
            Log.Companion.w(TAG, ex.getMessage());
        }

        return "";

    }

    /**
     * Pattern.matcher rejects null, so the argument must be non-null; the same applies to
     * isValidMobile.
     */
    public static boolean isValidMail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidMobile(String phone) {
        return Patterns.PHONE.matcher(phone).matches();
    }



    /**
     * Lookup order is the saved "Language" file, then the bundled asset, which also saves the file
     * for next time, and otherwise an empty list.
     */
    public static ArrayList<mHelper.language> GetLanguageList(Context c){

        String LanguageListStr = Utility.Companion.readFile(c, "Language");

        // fall back to the bundled asset
        if(LanguageListStr==null){
            LanguageListStr = GetlocalData(c, "Language");
        }

        if(LanguageListStr==null){
            return  new ArrayList<>();
        }

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<mHelper.language>>() {}.getType();
        return gson.fromJson(LanguageListStr, type);
    }


    public static ArrayList<mHelper.gender> GetGenderList(Context c){

        String GenderListStr = Utility.Companion.readFile(c, "Gender");

        // fall back to the bundled asset
        if(GenderListStr==null){
            GenderListStr = GetlocalData(c, "Gender");
        }

        if(GenderListStr==null){
            return  new ArrayList<>();
        }

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<mHelper.gender>>() {}.getType();
        return gson.fromJson(GenderListStr, type);
    }


    /**
     * No asset fallback here: a missing "LendingType" file simply yields an empty list, as do the
     * Subject and Question readers below.
     */
    public static ArrayList<mHelper.cost> GetCostList(Context c){

        String GetCostStr = Utility.Companion.readFile(c, "LendingType");

        if(GetCostStr==null){
            return new ArrayList<>();
        }

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<mHelper.cost>>() {}.getType();
        return gson.fromJson(GetCostStr, type);
    }


    public static ArrayList<mHelper.subject> GetSubjectList(Context c){

        String GetSubjectListStr = Utility.Companion.readFile(c, "Subject");

        if(GetSubjectListStr==null){
            return new ArrayList<>();
        }

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<mHelper.subject>>() {}.getType();
        return gson.fromJson(GetSubjectListStr, type);
    }

    public static ArrayList<mHelper.Question> GetQuestion(Context c){

        String QuestionListStr = Utility.Companion.readFile(c, "Question");

        if(QuestionListStr==null){
            return new ArrayList<>();
        }

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<mHelper.Question>>() {}.getType();
        return gson.fromJson(QuestionListStr, type);
    }


    // Reads the bundled asset and caches it under fileName
    public static String GetlocalData(Context c, String fileName){

        // Any name other than "Gender" reads language.txt, so this only serves the Language and
        // Gender lists.
        String assetName = "language.txt";

        if("Gender".equals(fileName))
            assetName = "gender.txt";


        String Data = null;
        try {
            InputStream is = c.getAssets().open(assetName);
            // available() is used as the whole asset length, and readFully then fills exactly that
            // many bytes.
            int size = is.available();
            byte[] buffer = new byte[size];
            new DataInputStream(is).readFully(buffer);
            is.close();
            // Bytes are decoded with the platform default charset before being saved under
            // fileName.
            Data = new String(buffer);
            Utility.Companion.saveFile(c, Data, fileName);
        } catch (IOException e) {
            // An unreadable asset throws an unchecked exception out through the list reader,
            // rather than returning null.
            throw new RuntimeException(e);
        }

        return Data;

    }


    /**
     * Every source row is mapped to a generic mHelper holding an id and a name, and only Language
     * also copies a code. "issuer" keeps questions whose QUESTION_TYPE is 1 and "reader" keeps
     * type 2. An unrecognised type returns an empty list.
     */
    public static ArrayList<mHelper> StringToHelperList(Context c, String Type){

        ArrayList<mHelper> list = new ArrayList<>();

        if("Language".equals(Type)){
            ArrayList<mHelper.language> datalist = GetLanguageList(c);

            for (mHelper.language x: datalist) {
                mHelper mDATA = new mHelper();
                mDATA.setDATA_ID(x.getLANGUAGE_ID());
                mDATA.setNAME(x.getLANGUAGE_NAME());
                mDATA.setCODE(x.getLANGUAGE_CODE());
                list.add(mDATA);
            }
        }
        else if("Subject".equals(Type)){
            ArrayList<mHelper.subject> datalist = GetSubjectList(c);

            for (mHelper.subject x: datalist) {
                mHelper mDATA = new mHelper();
                mDATA.setDATA_ID(x.getSUBJECT_ID());
                mDATA.setNAME(x.getSUBJECT_TITLE());
                list.add(mDATA);
            }
        }
        else if("Gender".equals(Type)){
            ArrayList<mHelper.gender> datalist = GetGenderList(c);

            for (mHelper.gender x: datalist) {
                mHelper mDATA = new mHelper();
                mDATA.setDATA_ID(x.getGENDER_ID());
                mDATA.setNAME(x.getGENDER_NAME());
                list.add(mDATA);
            }

        }
        else if("LendingType".equals(Type)){
            ArrayList<mHelper.cost> datalist = GetCostList(c);

            for (mHelper.cost x: datalist) {
                mHelper mDATA = new mHelper();
                mDATA.setDATA_ID(x.getCOST_ID());
                mDATA.setNAME(x.getCOST_NAME());
                list.add(mDATA);
            }
        }
        else if("issuer".equals(Type)){
            ArrayList<mHelper.Question> datalist = GetQuestion(c);

            for (mHelper.Question x: datalist) {
                if(x.getQUESTION_TYPE()==1){
                    mHelper mDATA = new mHelper();
                    mDATA.setDATA_ID(x.getQUESTION_ID());
                    mDATA.setNAME(x.getQUESTION());
                    list.add(mDATA);
                }
            }
        }
        else if("reader".equals(Type)){
            ArrayList<mHelper.Question> datalist = GetQuestion(c);

            for (mHelper.Question x: datalist) {
                if(x.getQUESTION_TYPE()==2){
                    mHelper mDATA = new mHelper();
                    mDATA.setDATA_ID(x.getQUESTION_ID());
                    mDATA.setNAME(x.getQUESTION());
                    list.add(mDATA);
                }
            }
        }else if ("GPS_RADIUS".equals(Type)) {

            // Yields 50, 150, … 950, which is ten entries; the next step, 1050, exceeds 1000 and
            // ends the loop.
            for (int idx = 50; idx <= 1000; idx += 100) {
                mHelper mDATA = new mHelper();
                mDATA.setDATA_ID(idx);
                mDATA.setNAME(String.valueOf(idx));
                list.add(mDATA);
            }

            // An eleventh entry with id 0 and a name built from the "above" string plus "1000" is
            // always added last.
            mHelper mDATA = new mHelper();
            mDATA.setDATA_ID(0);
            mDATA.setNAME(c.getString(R.string.above) + "1000");
            list.add(mDATA);
        }

        return list;
    }


    /**
     * Scans the whole list without breaking, so for duplicate ids the last match wins. Returns
     * null when nothing matches or when the type is not one of the four handled, for example
     * "issuer" or "GPS_RADIUS".
     */
    public static String GetListData(Context c, String Type, int val){

        String Name = null;

        if("Language".equals(Type)){
            ArrayList<mHelper.language> datalist = GetLanguageList(c);

            for (mHelper.language x: datalist) {

                if(val==x.getLANGUAGE_ID()){
                    Name = x.getLANGUAGE_NAME();
                }
            }
        }
        else if("Subject".equals(Type)){
            ArrayList<mHelper.subject> datalist = GetSubjectList(c);

            for (mHelper.subject x: datalist) {
                if(val==x.getSUBJECT_ID()){
                    Name = x.getSUBJECT_TITLE();
                }
            }
        }
        else if("Gender".equals(Type)){
            ArrayList<mHelper.gender> datalist = GetGenderList(c);

            for (mHelper.gender x: datalist) {
                if(val==x.getGENDER_ID()){
                    Name = x.getGENDER_NAME();
                }
            }
        }
        else if("LendingType".equals(Type)){
            ArrayList<mHelper.cost> datalist = GetCostList(c);

            for (mHelper.cost x: datalist) {
                if(val==x.getCOST_ID()){
                    Name = x.getCOST_NAME();
                }
            }
        }

        return Name;
    }


    /**
     * With no "USER" constant stored, a fresh mUser with default values is returned; Gson parse
     * errors are not caught here.
     */
    public static mUser GetUserData(Context c){
        mUser user = new mUser();
        String jsonUSER = Utility.Companion.getConstant(c, "USER");
        if(jsonUSER!=null){
            Gson gson = new Gson();
            Type type = new TypeToken<mUser>() {}.getType();
            user = gson.fromJson(jsonUSER, type);
        }

        return user;
    }

    /**
     * Signed in only when the stored value equals "Success" exactly, case included; a missing
     * value gives false.
     */
    public static boolean isSigned(Context c){
        String Status = Utility.Companion.getConstant(c, "SIGN");
        return "Success".equals(Status);
    }

    /**
     * Reads and parses the stored user again on every call.
     */
    public static boolean isHaveName(Context c){
        return !isEmptyString(GetUserData(c).getUSER_NICKNAME());
    }


    /**
     * Null or malformed JSON yields an empty mBook instead of an exception.
     */
    public static mBook to_mBook(String val){
        if(val==null){
            return new mBook();
        }
        mBook result = new mBook();

        try{
            Gson gson = new Gson();
            Type type = new TypeToken<mBook>() {}.getType();
            result = gson.fromJson(val, type);
        }catch (Exception ex){
            return new mBook();
        }

        return result;
    }


    /**
     * Parse failures print the stack trace and return a new empty list.
     */
    public static ArrayList<mBook> to_mBook_list(String val){

        if(val==null){
            return new ArrayList<>();
        }

        ArrayList<mBook> result = new ArrayList<>();

        try {

            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<mBook>>() {}.getType();
            result = gson.fromJson(val, type);

        } catch (Exception ex) {
            ex.printStackTrace();
            return new ArrayList<>();
        }

        return result;
    }



    /**
     * Unlike its neighbours, there is no null check first; a parse failure is logged as a warning
     * and a new fetch object is returned.
     */
    public static mHelper.fetch to_mHelper_fetch(String val){

        mHelper.fetch result = new mHelper.fetch();

        try{
            Gson gson = new Gson();
            Type type = new TypeToken<mHelper.fetch>() {}.getType();
            result = gson.fromJson(val, type);
        }catch (Exception ex){
            Log.Companion.w(TAG, ex.getMessage());
            return new mHelper.fetch();
        }

        return result;
    }



    /**
     * Same pattern as to_mBook: null or unparsable input gives a new empty Fetch.
     */
    public static com.calritix.share_buddy.models.dcRequest.Fetch toRequestFetch(String val){

        if(val==null){
            return new com.calritix.share_buddy.models.dcRequest.Fetch();
        }

        com.calritix.share_buddy.models.dcRequest.Fetch result;

        try{
            Gson gson = new Gson();
            Type type = new TypeToken<com.calritix.share_buddy.models.dcRequest.Fetch>() {}.getType();
            result = gson.fromJson(val, type);
        }catch (Exception ex){
            return new com.calritix.share_buddy.models.dcRequest.Fetch();
        }

        return result;
    }


    public static com.calritix.share_buddy.models.dcBook jsonToBook(String val){

        if(val==null){
            return new com.calritix.share_buddy.models.dcBook();
        }

        com.calritix.share_buddy.models.dcBook result;

        try{
            Gson gson = new Gson();
            Type type = new TypeToken<com.calritix.share_buddy.models.dcBook>() {}.getType();
            result = gson.fromJson(val, type);
        }catch (Exception ex){
            return new com.calritix.share_buddy.models.dcBook();
        }

        return result;
    }



    /**
     * Null or unparsable input returns an empty list, and the failure is printed rather than
     * thrown.
     */
    public static ArrayList<com.calritix.share_buddy.models.dcBook> jsonToBookList(String val){

        if(val==null){
            return new ArrayList<>();
        }

        ArrayList<com.calritix.share_buddy.models.dcBook> result = new ArrayList<>();

        try {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<com.calritix.share_buddy.models.dcBook>>() {}.getType();
            result = gson.fromJson(val, type);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new ArrayList<>();
        }

        return result;
    }


    /**
     * Same guard pattern as jsonToBookList, applied to notification lists.
     */
    public static ArrayList<com.calritix.share_buddy.models.dcNotify> json2NotifyList(String val) {

        if (val == null) {
            return new ArrayList<>();
        }

        ArrayList<com.calritix.share_buddy.models.dcNotify> notify = new ArrayList<>();

        try {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<com.calritix.share_buddy.models.dcNotify>>() {
            }.getType();
            notify = gson.fromJson(val, type);

        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }

        return notify;
    }

    private static Date currentDate() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime();
    }


    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    /**
     * 86,400,000 ms, which still fits in an int.
     */
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;


    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone. If parsing fails, the error is logged
     * and the current time is used, so the result is "moments ago".
     */
    public static String getTimeAgo(String dateStr){
        Date date = currentDate();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeAgo = "";
        try {
            date = simpleDateFormat.parse(dateStr);
        } catch (ParseException ex) {
            Log.Companion.print(ex);
        }
        long time_ = date.getTime();
        // Values below 10^12 are taken as seconds and scaled to milliseconds.
        if (time_ < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time_ *= 1000;
        }

        long now = currentDate().getTime();
        // A future time or one at or before zero is reported as "moments ago" rather than as a
        // negative age.
        if (time_ > now || time_ <= 0)
            return "moments ago";

        // Example: a diff of 150,000 ms is at least 120,000 but below 3,600,000, so 150000/60000 =
        // 2 gives "2 minutes ago". Integer division also turns 3.9 days into "3 days ago".
        final long diff = now - time_;
        if (diff < MINUTE_MILLIS)
            timeAgo = "moments ago";
        else if (diff < 2 * MINUTE_MILLIS)
            timeAgo = "a minute ago";
        else if (diff < HOUR_MILLIS)
            timeAgo = diff / MINUTE_MILLIS + " minutes ago";
        else if (diff < 2 * HOUR_MILLIS)
            timeAgo = "an hour ago";
        else if (diff < DAY_MILLIS)
            timeAgo = diff / HOUR_MILLIS + " hours ago";
        else if (diff < 2 * DAY_MILLIS)
            timeAgo = "yesterday";
        else
            timeAgo = diff / DAY_MILLIS + " days ago";

        return timeAgo;
    }


    /**
     * Pages are whatever was added through addFragment, in insertion order, and each position's
     * fragment, title and badge count come from the same Pager entry.
     */
    public static class PagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<mHelper.Pager> PagerSet = new ArrayList<>();
        private Context mContext;


        public PagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored fragment instance itself instead of creating a new one.
            return PagerSet.get(position).getFragment();
        }

        /**
         * Builds a new tab view from the entry's current title and count each time it is called,
         * and hides the count unless it is above zero. Inflating with a null parent means the
         * layout's root params are not applied.
         */
        public View SetTabCount(int position){

            View tabView = LayoutInflater.from(mContext).inflate(R.layout.tab_item, null);
            TextView tabTitle = tabView.findViewById(R.id.TabTitle);
            TextView tabCount = tabView.findViewById(R.id.TabCount);

            String Title = PagerSet.get(position).getTitle();
            tabTitle.setText(Title);


            int iCount = PagerSet.get(position).getCount();
            tabCount.setText(String.valueOf(iCount));
            if(iCount>0){
                tabCount.setVisibility(View.VISIBLE);
            }else{
                tabCount.setVisibility(View.GONE);
            }

             return tabView;

        }

        /**
         * Hands back the adapter's own list, so changes to it change the pages.
         */
        public ArrayList<mHelper.Pager> GetPagerSet(){
            return PagerSet;
        }

        /**
         * Only updates the stored number; the tab shows it after SetTabCount builds a fresh view.
         */
        public void UpdateCount(int position, int count){
            PagerSet.get(position).setCount(count);
        }




        /**
         * Number of pages, not any tab's badge count.
         */
        @Override
        public int getCount() {
            return PagerSet.size();
        }

        /**
         * Appends at the end, so the call order sets each page's position.
         */
        public void addFragment(Fragment fragment,  String title, int count) {
            mHelper.Pager pager = new mHelper.Pager();

            pager.setFragment(fragment);
            pager.setTitle(title);
            pager.setCount(count);

            PagerSet.add(pager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return PagerSet.get(position).getTitle();
        }
    }
}
