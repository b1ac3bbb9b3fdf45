package com.telteno.key.internal.pojo;

import java.util.ArrayList;

/** The vault's own record (encrypted inside the Blob): its tickets and when a recovery code was made. */
public class Info {
    private String v;
    private String recoveryCreated;
    private ArrayList<Ticket> tickets = new ArrayList<>();

    public String getV() { return v; }
    public void setV(String v) { this.v = v; }
    public String getRecoveryCreated() { return recoveryCreated; }
    public void setRecoveryCreated(String recoveryCreated) { this.recoveryCreated = recoveryCreated; }
    public ArrayList<Ticket> getTickets() { return tickets; }
    public void setTickets(ArrayList<Ticket> tickets) { this.tickets = tickets; }
}
