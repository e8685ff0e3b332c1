/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, producing and reading
 * Base64 text. Both methods build the same 16-byte key from the key string's UTF-8 bytes and reuse
 * those bytes as the IV. Decrypt therefore reverses Encrypt only when it gets the same key string.
 * encryptList applies Encrypt to each item of a list.
 */
package com.selravia.skillbytes.transcribeonthego.util;

import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {
    public static String Encrypt(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // The key is the first 16 UTF-8 bytes of the string, zero-padded when shorter: a 5-byte
        // string fills indexes 0-4 and leaves 11 zeros, while a 20-byte string is cut to 16.
        byte[] keyBytes = new byte[16];
        byte[] b = key.getBytes("UTF-8");
        int len = b.length;
        if (len > keyBytes.length) len = keyBytes.length;
        System.arraycopy(b, 0, keyBytes, 0, len);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(keyBytes);

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        byte[] results = cipher.doFinal(text.getBytes("UTF-8"));
        // DEFAULT wraps the Base64 output into lines, and the DEFAULT decode in Decrypt reads it
        // back.
        return Base64.encodeToString(results, android.util.Base64.DEFAULT);
    }

    public static String Decrypt(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] keyBytes = new byte[16];
        byte[] b = key.getBytes("UTF-8");
        int len = b.length;
        if (len > keyBytes.length) len = keyBytes.length;
        System.arraycopy(b, 0, keyBytes, 0, len);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(keyBytes);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        byte[] results = new byte[text.length()];
        try {
            results = cipher.doFinal(Base64.decode(text, Base64.DEFAULT));
        } catch (Exception e) {
            // Logs and rethrows, so a wrong key or bad padding still reaches the caller as an
            // exception.
            Log.i("Erron in Decryption", e.toString());
            throw e;
        }
        return new String(results, "UTF-8");
    }

    /**
     * Encrypts each string in order; when one fails, its stack trace is printed and it is skipped,
     * so the result can be shorter than the input and its indexes may not line up with it.
     */
    public static List<String> encryptList(List<String> listToEncrypt, String KEY) {
        List<String> list = new ArrayList<>(listToEncrypt.size());
        for (String f :
                listToEncrypt) {
            try {
                list.add(EncryptionUtils.Encrypt(f, KEY));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
