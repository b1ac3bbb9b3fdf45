package com.telteno.key.internal.pojo;

import java.util.HashMap;

/**
 * The stored vault: salt, the encrypted Info record and each entry's ciphertext by id. Its JSON is
 * what the "records" pref and the server keep.
 */
public class Blob {
    private String v;
    private String createdDate;
    private String modifiedDate;
    private String salt;
    private String info;
    private HashMap<String, String> data = new HashMap<>();

    public String getV() { return v; }
    public void setV(String v) { this.v = v; }
    public void setCreatedDate(String createdDate) { this.createdDate = createdDate; }
    public void setModifiedDate(String modifiedDate) { this.modifiedDate = modifiedDate; }
    public String getSalt() { return salt; }
    public void setSalt(String salt) { this.salt = salt; }
    public String getInfo() { return info; }
    public void setInfo(String info) { this.info = info; }
    public HashMap<String, String> getData() {
        if (data == null) {
            data = new HashMap<>();
        }
        return data;
    }
    public void setData(HashMap<String, String> data) { this.data = data; }
}
