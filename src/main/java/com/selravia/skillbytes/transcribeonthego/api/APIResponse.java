/*
 * Carries the fields of a server reply. Each getter returns its field unchanged, which is null
 * when the reply lacked that key. Every scalar is kept as text, even counts and flags, so callers
 * compare strings such as "true" rather than booleans or numbers. Each screen reads only the
 * fields its request fills: login reads the profile strings, list screens read the doc lists, and
 * the fill form reads the var lists.
 */
package com.selravia.skillbytes.transcribeonthego.api;

import java.util.List;

/**
 * The one answer object of every request, as Gson reads it. Lists are parallel: entry i of each
 * list belongs to row i. Status is the string "true" on success.
 */
public class APIResponse {
    /**
     * Every caller shown checks this against "true" before reading any other field; a null or any
     * other text counts as failure.
     */
    private String status;
    private String email;
    private String addedBy;
    /**
     * Kept as text and written straight into shared preferences after login and after each save.
     */
    private String medTransRemSeconds;
    private String favTempIds;
    private String docData;
    private String filledDocID;
    private String isMedical;
    /**
     * The doc lists describe rows of a document or template list; the list adapters receive them
     * side by side.
     */
    private List<String> docIDList;
    private List<String> docNameList;
    private List<String> docDescList;
    private List<String> docDateTimeList;
    /**
     * For filled documents, holds the template each row was filled from, at the same index as its
     * docIDList entry.
     */
    private List<String> tempIDList;
    /**
     * The var lists describe one template variable per index. FillContractFragment treats
     * varTypeList entry "voice" as a recorded variable and any other value as a text field.
     */
    private List<String> varIDList;
    private List<String> varNameList;
    private List<String> varTypeList;
    private List<String> varValueList;

    public String getStatus() {
        return status;
    }

    public String getEmail() {
        return email;
    }

    public String getAddedBy() {
        return addedBy;
    }

    public String getMedTransRemSeconds() {
        return medTransRemSeconds;
    }

    public String getFavTempIds() {
        return favTempIds;
    }

    public String getDocData() {
        return docData;
    }

    public String getFilledDocID() {
        return filledDocID;
    }

    public String getIsMedical() {
        return isMedical;
    }

    public List<String> getDocIDList() {
        return docIDList;
    }

    public List<String> getDocNameList() {
        return docNameList;
    }

    public List<String> getDocDescList() {
        return docDescList;
    }

    public List<String> getDocDateTimeList() {
        return docDateTimeList;
    }

    public List<String> getTempIDList() {
        return tempIDList;
    }

    public List<String> getVarIDList() {
        return varIDList;
    }

    public List<String> getVarNameList() {
        return varNameList;
    }

    public List<String> getVarTypeList() {
        return varTypeList;
    }

    public List<String> getVarValueList() {
        return varValueList;
    }

    /**
     * Leaves out docData, docDescList, docDateTimeList, tempIDList, varNameList and varValueList,
     * so these never show in the debug logs that print a reply.
     */
    @Override
    public String toString() {
        return "APIResponse{status=" + status + ", email=" + email + ", addedBy=" + addedBy
                + ", medTransRemSeconds=" + medTransRemSeconds + ", favTempIds=" + favTempIds
                + ", filledDocID=" + filledDocID + ", isMedical=" + isMedical
                + ", docIDList=" + docIDList + ", docNameList=" + docNameList
                + ", varIDList=" + varIDList + ", varTypeList=" + varTypeList + "}";
    }
}
