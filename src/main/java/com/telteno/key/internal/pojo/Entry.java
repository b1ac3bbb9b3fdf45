/*
 * A data bean for one vault entry, where only the identity methods and the revision accessors
 * carry logic. equals and hashCode both rest on id alone, so two entries whose other fields differ
 * fall into the same set or map slot when their ids match ignoring case, and changing id after an
 * entry is put into a hashed collection loses it there. The revision is held as text; setRevision
 * and getRevision convert it, while setRev keeps whatever string it is given.
 */
package com.telteno.key.internal.pojo;

import java.util.ArrayList;

/**
 * One vault entry (a credential, cardType 1, or a credit card, cardType 2), stored as JSON.
 * Equal entries have the same id, ignoring case. encrypted caches the entry's ciphertext and is
 * not serialised.
 */
public class Entry {
    private String id;
    private String rev;
    /**
     * Starts at 1, the credential type, until a type is set.
     */
    private int cardType = 1;
    private String service;
    private String username;
    private String password;
    /**
     * There is no setter: callers change this list in place through getPasswordList.
     */
    private ArrayList<String> passwordList = new ArrayList<>();
    private String url;
    private String notes;
    private String style;
    private String color;
    private String creditNumber;
    private String creditExpiry;
    private String creditCvv;
    /**
     * Zero means not a favourite; the card screen tests expect any non-zero value once an entry is
     * marked.
     */
    private long favorite;
    private boolean deleted;
    private boolean shared;
    /** Password expiry in Unix seconds; 0 never expires. */
    private long expires;
    /**
     * Being transient, it is left out of Java serialisation and of Gson output, so an entry read
     * back from JSON has it null until it is set again.
     */
    private transient String encrypted;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    /** The revision as a number; a missing or malformed one counts as 0. */
    public int getRevision() {
        try {
            // For example, "12" gives 12, while "x" or a value past the int range such as
            // "99999999999" throws inside parseInt and falls to 0.
            return rev == null ? 0 : Integer.parseInt(rev);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    /**
     * Stores the decimal text, so getRevision then returns the same number.
     */
    public void setRevision(int revision) { this.rev = String.valueOf(revision); }
    /**
     * Takes the text unchecked; getRevision turns a non-number into 0.
     */
    public void setRev(String rev) { this.rev = rev; }
    public int getCardType() { return cardType; }
    public void setCardType(int cardType) { this.cardType = cardType; }
    public String getService() { return service; }
    public void setService(String service) { this.service = service; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    /**
     * The live list, not a copy: changes made through it change the entry.
     */
    public ArrayList<String> getPasswordList() { return passwordList; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public String getStyle() { return style; }
    public void setStyle(String style) { this.style = style; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public String getCreditNumber() { return creditNumber; }
    public void setCreditNumber(String creditNumber) { this.creditNumber = creditNumber; }
    public String getCreditExpiry() { return creditExpiry; }
    public void setCreditExpiry(String creditExpiry) { this.creditExpiry = creditExpiry; }
    public String getCreditCvv() { return creditCvv; }
    public void setCreditCvv(String creditCvv) { this.creditCvv = creditCvv; }
    public long getFavorite() { return favorite; }
    public void setFavorite(long favorite) { this.favorite = favorite; }
    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
    public boolean isShared() { return shared; }
    public long getExpires() { return expires; }
    public void setExpires(long expires) { this.expires = expires; }
    public String getEncrypted() { return encrypted; }
    public void setEncrypted(String encrypted) { this.encrypted = encrypted; }

    /** Both entries are deleted: their content no longer matters. */
    public boolean deletionStatusEquals(Entry other) {
        // Two live entries give false even when they are otherwise identical. When this entry is
        // not deleted, other is never read, so null passes; when it is, a null other throws
        // NullPointerException.
        return deleted && other.deleted;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) is false.
        if (!(o instanceof Entry)) {
            return false;
        }
        String otherId = ((Entry) o).id;
        // Two null ids count as equal; "ABC" equals "abc".
        return id == null ? otherId == null : id.equalsIgnoreCase(otherId);
    }

    @Override
    public int hashCode() {
        // Lowercasing makes "ABC" and "abc" hash alike, as equals needs.
        return id == null ? 0 : id.toLowerCase().hashCode();
    }
}
