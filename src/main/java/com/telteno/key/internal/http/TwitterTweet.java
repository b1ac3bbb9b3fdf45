package com.telteno.key.internal.http;

import com.google.gson.JsonObject;

/** One tweet of a user timeline; entities holds its hashtags. */
public class TwitterTweet {
    private JsonObject entities;

    public JsonObject getEntities() {
        return entities;
    }
}
