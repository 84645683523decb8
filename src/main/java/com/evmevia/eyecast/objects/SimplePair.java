/*
 * Pairs a string key with either an int or a string value; the unused half keeps its default, null
 * for the string and -1 for the int.
 */
package com.evmevia.eyecast.objects;

public class SimplePair {

    String Key = null;
    String string_value = null;
    int int_value = -1;


    public SimplePair(String key,int value) {

        Key = key;
        int_value = value;

    }
    public SimplePair(String key,String value) {

        Key = key;
        string_value = value;
        int_value = -1;

    }

    public String getKEY(){
        return Key;
    }

    public String getStringValue(){
        return string_value;
    }

    public int getIntValue(){
        return int_value;
    }

}
