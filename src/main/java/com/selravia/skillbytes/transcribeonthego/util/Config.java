/*
 * Holds app-wide constants: an encryption key string, the server base URL with edit and checkout
 * page URLs built on it, and the preferences file name.
 */
package com.selravia.skillbytes.transcribeonthego.util;

public class Config {

    public static final String KEY = "YOUR_ENCRYPTION_KEY";
    public static final String BASE_URL = "https://app.vendor.example/";
    public static final String PAGE_URL = BASE_URL + "edit_document?id=";
    public static final String SHARED_PREF = "PaperFreeContracts";
    public static final String BUY_PAGE_URL = BASE_URL + "buy_transcription_checkout_mobile?id=";

}
