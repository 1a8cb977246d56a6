/*
 * Holds a reply: the name of the request it answers, under the key "request", plus a map of
 * values. It uses the same Gson setup as RCCommand, with lower-case-with-underscores keys and no
 * HTML escaping.
 */
package com.github.telrilix.rccarclient.model;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

public class RCResponse {
    public Map<String, Object> data;
    public String request;

    /**
     * Parsed numbers in data come back as Double, so a value written as 2 reads back as 2.0.
     */
    public static RCResponse newInstanceFromJson(String json){
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .disableHtmlEscaping()
                .create();
        return gson.fromJson(json, RCResponse.class);
    }

    public String getJson(){
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .disableHtmlEscaping()
                .create();
        return gson.toJson(this, RCResponse.class);
    }

    /**
     * The argument is stored as request, and getCommand and setResponse read and write that same
     * field.
     */
    public RCResponse(String cmd){
        data = new HashMap<>();
        this.request = cmd;
    }

    public String getCommand(){
        return request;
    }

    public Object getData(String key){
        return data.get(key);
    }

    public void putData(String key, Object value){
        data.put(key, value);
    }

    public void setResponse(String command) {
        this.request = command;
    }
}
