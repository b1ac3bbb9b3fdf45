package com.telteno.key.internal.pojo;

/** What a voucher id says: its prefix, the partner logo drawable and the partner colour ("" none). */
public class VoucherDescriptor {
    private String prefix = "";
    private int logo;
    private String color = "";

    public VoucherDescriptor() {
    }

    public VoucherDescriptor(String prefix, int logo, String color) {
        this.prefix = prefix;
        this.logo = logo;
        this.color = color;
    }

    public String getPrefix() { return prefix; }
    public int getLogo() { return logo; }
    public String getColor() { return color; }
}
