package com.telteno.key.autofill.service.model;

/** The answer of a Digital Asset Links check: whether the domain is linked to the app. */
public class DalCheck {

    public final boolean linked;

    public DalCheck(boolean linked) {
        this.linked = linked;
    }
}
