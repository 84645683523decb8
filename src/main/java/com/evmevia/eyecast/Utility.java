package com.evmevia.eyecast;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class Utility {

    private static final String TAG = "Utility";

    /**
     * Membership is by whole element, so "1" is not present when the second list holds only "12".
     * Returns null, not an empty string, when nothing remains.
     */
    public static String subtractArrays(ArrayList<String> firstArray, ArrayList<String> secondsArray) {

        ArrayList<String> list = new ArrayList<>();

        for (String cam_id : firstArray) {
            if (!secondsArray.contains(cam_id)) {
                list.add(cam_id);
            }
        }

        String result = null;
        if (list.size() > 0) {
            result = ServerUtil.getStringFromList(list);
        }
        return result;
    }

    /**
     * Drops the front and back signatures. Input shorter than both signatures together makes
     * copyOfRange throw.
     */
    public static byte[] filterMessage(byte[] bytes) {
        int start = AppConstants.MESSAGE_FRONT_SIGNATURE.length;
        int end = bytes.length - AppConstants.MESSAGE_BACK_SIGNATURE.length;
        return Arrays.copyOfRange(bytes, start, end);
    }

    public static void readStream(InputStream in) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                Log.e(TAG, line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static synchronized Bitmap getBitmapFromBytes(byte[] bytearray) {
        Bitmap bmp = BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
        return bmp;
    }

    /**
     * "My cam" becomes "tableMy__cam".
     */
    public static String getEncodedTableName(String tableName) {
        return ("table" + tableName).replace(" ", "__");
    }

    /**
     * Removes the leading "table" and turns every "__" into a space, so "table tennis" encodes to
     * "tabletable__tennis" and decodes back. A title that holds "__" itself comes back with a space.
     */
    public static String getDecodedTableName(String tableName) {
        return tableName.replaceFirst("^table", "").replace("__", " ");
    }

}
