/*
 * Appends and checks a Code 39 modulus-43 check character: each character's position in the
 * 43-character table is summed, and the total mod 43 picks the check character.
 */
package com.calrino.easyinventory;

public class Modulus43Utils {

    private final static String CONVERT_TABLE = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";

    static public String addCheckDigit(String nonCheckDigitBarcode) {

        int total = 0;

        for(int i = 0; i < nonCheckDigitBarcode.length(); i++
                ) {
            char ch = nonCheckDigitBarcode.charAt(i);
            int num = CONVERT_TABLE.indexOf(ch);
            if (0 <= num) {
                total += num;
            } else {
                throw new IllegalArgumentException("Code-39で使えない文字(" + ch + ")が含まれています");
            }
        }
        // For "ABC" the values are 10+11+12=33, and 33 % 43 = 33 picks 'X', giving "ABCX".
        int checkDigitIndex = total % CONVERT_TABLE.length();
        char checkDigit = CONVERT_TABLE.charAt(checkDigitIndex);

        String barcode = nonCheckDigitBarcode + checkDigit;

        return barcode;
    }

    static public boolean validBarcode(String barcode) {
        // An empty barcode throws StringIndexOutOfBoundsException here, and a character outside
        // the table throws IllegalArgumentException from addCheckDigit.
        String nonCheckDigitBarcode = barcode.substring(0, barcode.length() -1);
        String recalcBarcode = addCheckDigit(nonCheckDigitBarcode);
        return barcode.equals(recalcBarcode);
    }



}
