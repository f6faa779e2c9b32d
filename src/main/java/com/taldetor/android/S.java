/*
 * Holds static fields typed as the nested resource classes (ids, strings, layouts, attributes,
 * arrays, drawables) of another package's R class.
 */
package com.taldetor.android;

public class S {
    public static com.bramerel.loveframes.R.id id;
    public static com.bramerel.loveframes.R.string string;
    public static com.bramerel.loveframes.R.layout layout;
    public static com.bramerel.loveframes.R.attr attr;    
    public static com.bramerel.loveframes.R.array array;   
    public static com.bramerel.loveframes.R.drawable drawable;  
}
