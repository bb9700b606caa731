/*
 * Computes a file's MD5 as a 32-character lowercase hex string and compares it with an expected
 * value. checkMD5 validates its inputs, calls calculateMD5 and compares ignoring case. Both
 * methods append a message to the static errorMsg on each failure instead of throwing, and
 * getError returns that text. Because errorMsg is static and no method here clears it, messages
 * from all instances and earlier calls accumulate.
 */
package com.brinotra.forshared.utils;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5File {

    private static String errorMsg = "";

    /**
     * Checks the MD5 of an on-disk file
     *
     * @param md5           the expected MD5 value as a string
     * @param updateFile    the File to test
     * @return              true if the MD5 is verified, false if it does not match, or if the
     *                      provided File or MD5 string are invalid
     */

    public static boolean checkMD5(String md5, File updateFile) {

        boolean isIdentical = false;

        if (!TextUtils.isEmpty(md5) && updateFile != null) {

            String calculatedDigest = calculateMD5(updateFile);
            // A null digest means calculateMD5 has already appended its own message, so both
            // messages end up in errorMsg.
            if (calculatedDigest == null) errorMsg = errorMsg + "calculatedDigest null";
            else isIdentical = calculatedDigest.equalsIgnoreCase(md5);

        } else errorMsg = errorMsg + "MD5 string empty or updateFile null";

        return isIdentical;

    }

    @Nullable
    public static String calculateMD5(File updateFile) {

        MessageDigest digest;
        try {

            digest = MessageDigest.getInstance("MD5");

        } catch (NoSuchAlgorithmException e) {

            errorMsg = errorMsg + "Exception while getting digest";
            return null;

        }

        InputStream is;
        try {

            is = new FileInputStream(updateFile);

        } catch (FileNotFoundException e) {

            errorMsg = errorMsg + "Exception while getting FileInputStream";
            return null;

        }

        byte[] buffer = new byte[8192];
        int read;

        try {

            // Reads 8 KB chunks until read returns -1 at end of file; an empty file yields the
            // digest of no bytes.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }

            byte[] md5sum = digest.digest();
            // Signum 1 makes the digest read as a positive number; toString(16) drops leading
            // zeros, so a digest whose first byte is 0x0f gives 31 characters, and the padding
            // restores 32.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // Fill to 32 chars
            output = String.format("%32s", output).replace(' ', '0');
            return output;

        } catch (IOException e) {

            errorMsg = errorMsg + "Unable to process file for MD5";
            return null;

        } finally {

            // A close failure is only recorded, so a digest already computed is still returned.
            try {
                is.close();
            } catch (IOException e) {
                errorMsg = errorMsg + "Exception on closing MD5 input stream";
            }

        }

    }

    /**
     * An instance method reading static state, so it reports errors from every caller, not just
     * this instance.
     */
    public String getError() {
        return errorMsg;
    }

}
