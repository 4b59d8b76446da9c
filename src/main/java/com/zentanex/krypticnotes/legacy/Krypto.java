package com.zentanex.krypticnotes.legacy;

/*
this class is used to decode notes stored in the legacy encoding
 */

public class Krypto {

    public static String encode(String stuff) {
        String krypted = "";

        if (stuff != null) {

            for (int i = 0; i < stuff.length(); i++) {
                // The character code and 13 times the length stand side by side, as decode reads them.
                krypted += ((int) stuff.charAt(i)) + "" + (13 * stuff.length()) + "l";
            }

        }
        return krypted;
    }

    public static String decode(String krypted_stuff) {
        String dekrypted = "";

        if (krypted_stuff != null && !krypted_stuff.equals("")) {


            String[] data = krypted_stuff.split(krypted_stuff.split("l").length * 13 + "l");

            for (int i = 0; i < data.length; i++) {
                dekrypted += ((char) Integer.parseInt((data[i])));
            }
            return dekrypted;
        } else {
            return dekrypted;
        }
    }

    /*
    returns true if the string consists of digits, 'l' and '#' only
    this is just for our encoded stuff
     */
    public static boolean isKrypted(String string) {

        long time = System.currentTimeMillis();

        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);

            if (c == 'l' || c == '#' || (c <= '9' && c >= '0')) {

            } else {
                return false;
            }

        }

        System.out.println("Check took: " + (System.currentTimeMillis() - time));
        return true;
    }
}
