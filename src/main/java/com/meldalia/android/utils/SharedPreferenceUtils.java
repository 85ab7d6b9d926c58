package com.meldalia.android.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.Arrays;

/**
 * This class contains shared preference management utility methods
 */
public class SharedPreferenceUtils {
    
    /**
     * Appends one entry to the list for catalogFile and type. For "Preferiti" the entry is
     * "Pagina_" + page, it is added only when not already present, and the method returns false
     * for a duplicate. Any other type appends pageCaption unconditionally, duplicates included,
     * and returns true.
     */
    public boolean addFavoriteItem(Activity activity, String type, String page, String pageCaption, String catalogFile) {
        if (type.equals("Preferiti")) {    
            // A page of "-1" is stored as page 0, so "-1" and "0" count as the same favorite.
            if(page.equals("-1")) {
                page = "0";
            }
            String tempStringFavorites = getStringFromPreferences(activity, null, String.valueOf(catalogFile) + "_" + type);
            String[] favorites = convertStringToArray(tempStringFavorites);                     
            String pageNumber = "Pagina_" + page;
            boolean result = false;
                                               
            // The array is null when nothing is stored, in which case checkItem finds no
            // duplicate.
            if (!checkItem (favorites, pageNumber)) {
                
                // Appends to the raw stored string rather than to the sorted array, so storage
                // keeps insertion order and sorting happens only when the list is read back.
                if (tempStringFavorites != null) 
                    tempStringFavorites += "\ufffd" + pageNumber;
                else 
                    tempStringFavorites = pageNumber;
         
                result = putStringInPreferences(activity, tempStringFavorites, String.valueOf(catalogFile) + "_" + type);
            }
            
            return result;
        } else {
            String favorites = getStringFromPreferences(activity, null, String.valueOf(catalogFile) + "_" + type); 
    
            if (favorites != null)   
                favorites += "\ufffd" + pageCaption;
            else 
                favorites = pageCaption;
                
            return putStringInPreferences(activity, favorites, String.valueOf(catalogFile) + "_" + type);
        }
    }
    
    /**
     * Returns the entries sorted by their stored form, or null when nothing, or an empty string,
     * is stored.
     */
    public String[] getList(Activity activity, String catalogFile, String type) {
        if (type.equals("Preferiti")) {
            String tempString = getStringFromPreferences(activity, null, String.valueOf(catalogFile) + "_" + type);
            String[] list = convertStringToArray(tempString);
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    // Favorites are stored as "Pagina_<n>", so "Pagina_3" becomes "Pagina 3".
                    String[] subString = list[i].split("_");
                    list[i] = subString[0] + " " + subString[1];
                }
            }
            
            return list;
        } else {
            String tempString = getStringFromPreferences(activity, null, String.valueOf(catalogFile) + "_" + type);
            String[] list = convertStringToArray(tempString);
            if (list != null) {
                for (int i = 0; i < list.length; i++){
                    String[] subString = list[i].split("_");

                    // A bookmark with two parts becomes "a b". With three or more parts it becomes
                    // "a b, c" using only the third part, so "x_y_z" gives "x y, z".
                    if (subString.length == 2){
                        list[i] = subString[0] + " " + subString[1];
                    }
                    else {
                        list[i] = subString[0] + " " + subString[1] + ", "+ subString[2];
                    }                                
                }
            }
            
            return list;
        }
    }
    
    /**
     * Writes synchronously with commit and returns true whatever commit reports.
     */
    private boolean putStringInPreferences (Activity activity, String value, String prefKey) {
        SharedPreferences lastCatalog = activity.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor=lastCatalog.edit();
     
        editor.putString(prefKey, value);
        editor.commit();
     
        return true;
    }

    /**
     * Here prefKey is the catalog file name, and the type suffix is added by getList and on
     * write-back. Returns the remaining entries in display form joined by the delimiter, or null
     * when none remain or nothing was stored.
     */
    public String removeStringInPreferences (Activity activity, String value, String prefKey, String type) {
        String[] list = getList(activity, prefKey, type);
        String tempString = null;
        if (list != null) {
            if(type.equals("Preferiti")) {
                // Turns the display form "Pagina 3" back into the stored "Pagina_3".
                value = value.replace(" ", "_");
            } else {
                // Reverses the bookmark display form: "x y, z w" splits into x, "y,", z and w and
                // is rebuilt as "x_y_z w", with the words after the second rejoined by spaces.
                String[] tempBookmarks = value.split(" ");
                tempBookmarks[1] = tempBookmarks[1].replace(",", "");
                value = tempBookmarks[0] + "_"+ tempBookmarks[1] + "_";
                for(int i = 2; i < tempBookmarks.length; i++) {
                    if (i == tempBookmarks.length-1) {
                        value += tempBookmarks[i];
                    } else {
                        value += tempBookmarks[i] + " ";
                    }
                }
            }
            tempString = deleteElement(list, value, type);
            if (type.equals("Preferiti")) {
                // The stored string is rewritten even when nothing matched; in that case the
                // entries end up saved in sorted order.
                putStringInPreferences(activity, tempString, prefKey + "_Preferiti");
            } else {
                putStringInPreferences(activity, tempString, prefKey + "_Bookmark");
            }
            
            if (tempString != null && !tempString.equals("")) {
                if (type.equals("Preferiti")) {
                    tempString = tempString.replaceAll("_", " ");
                } else {
                    // Rebuilds the display form of each remaining bookmark, so "x_y_z w" gives "x
                    // y, z w", and rejoins them with the delimiter.
                    String[] tempString2 = tempString.split("\ufffd");
                    tempString = "";
                    for (int i = 0; i < tempString2.length; i++) {
                        String[] substring = tempString2[i].split("_");
                        tempString2[i] = substring[0] + " " + substring[1] + ", ";
                        for (int j = 2; j < substring.length; j++) {
                            if (j == substring.length-1) {
                                tempString2[i] += substring[j];
                            } else {
                                tempString2[i] += substring[j] + " ";
                            }
                        }
                        if (i == tempString2.length -1) {
                            tempString += tempString2[i];
                        } else {
                            tempString += tempString2[i] + "\ufffd";
                        }
                    }
                }
            } else {
                tempString = null;
            }
        }
        
        return tempString;
    }
    
    /**
     * getPreferences reads the calling activity's own preferences file, so an instance of another
     * activity sees a separate set of lists.
     */
    private String getStringFromPreferences (Activity activity, String defValue, String prefKey){
        SharedPreferences pages = activity.getPreferences(Activity.MODE_PRIVATE);
        String tempStr = pages.getString(prefKey, defValue);
     
        return tempStr;
    }
    
    private String[] convertStringToArray (String notConverted){
        String[] converted;
        
        //if the string contains something, then split the string containing the entries separated by the delimiter into a sorted array of strings
        if (notConverted != null && !notConverted.equals("")){
            // Sorting is lexicographic, so "Pagina_10" sorts before "Pagina_2".
            converted = notConverted.split("\ufffd");
            Arrays.sort(converted);
        }else {
            converted = null;
        }
     
        return converted;
    }
     
    /**
     * Compares exactly against the stored form and returns false when entries is null.
     */
    private boolean checkItem (String[] entries, String element){
        boolean result = false;
        if (entries != null){ // if there are entries
            for (int i = 0; i < entries.length; i++){ // we verify all the entries
                if (entries[i].equals(element)){ // if the parameter is already contained we exit the cycle 
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Converts each display-form entry in place back to stored form, using the same conversion
     * removeStringInPreferences applies to the element. It then drops every match and joins the
     * rest with the delimiter. key selects the conversion, and the result is null when no entries
     * remain.
     */
    private String deleteElement (String[] entries, String element, String key) {
        int i;
        if(entries != null) {
            for(i = 0; i < entries.length; i++) {
                if(key.equals("Preferiti")){
                    String[] substring = entries[i].split(" ");
                    entries[i] = substring[0] + "_" + substring[1]; 
                } else {
                    String[] tempBookmarks = entries[i].split(" ");
                    tempBookmarks[1] = tempBookmarks[1].replace(",", "");
                    entries[i] = tempBookmarks[0] + "_"+ tempBookmarks[1] + "_";
                    for(int j = 2; j < tempBookmarks.length; j++) {
                        if (j == tempBookmarks.length-1){
                            entries[i] += tempBookmarks[j];
                        }else{
                            entries[i] += tempBookmarks[j] + " ";
                        }
                    }
                }
            }
        }
              
        // remove every entry matching the element
        int j;
        // Every equal entry is cleared, so duplicated bookmarks are all removed together.
        for (j = 0; j < entries.length; j++) {
            if (entries[j].equals(element)){
                entries[j] = null;
            }
        }
     
        // count only records whether the first surviving entry has been written, so the result
        // never starts with a delimiter.
        int count = 0;
        String subsequence = null;
        for (j = 0; j < entries.length; j++) {
            if (entries[j] != null){
                if (count == 0){
                    subsequence = entries[j];
                } else {
                    subsequence += "\ufffd" + entries[j];
                }
                count++;
            }
        }
     
        return subsequence;
    }
}
