/*
 * Holds a command name and a map of named values, and converts it to and from JSON with Gson using
 * lower-case-with-underscores keys and no HTML escaping, so the fields appear as "cmd" and "data".
 */
package com.github.telrilix.rccarclient.model;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

public class RCCommand {
    public Map<String, Object> data;
    public String cmd;

    /**
     * A new Gson is built on each call. Gson reads JSON numbers held as Object as Double, so
     * {"cmd":"steer","data":{"v":3}} gives getData("v") == 3.0.
     */
    public static RCCommand newInstanceFromJson(String json){
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .disableHtmlEscaping()
                .create();
        return gson.fromJson(json, RCCommand.class);
    }

    public String getJson(){
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .disableHtmlEscaping()
                .create();
        return gson.toJson(this, RCCommand.class);
    }

    /**
     * The map starts empty so putData can be used straight after construction.
     */
    public RCCommand(String cmd){
        data = new HashMap<>();
        this.cmd = cmd;
    }

    public String getCommand(){
        return cmd;
    }

    public Object getData(String key){
        return data.get(key);
    }

    public void putData(String key, Object value){
        data.put(key, value);
    }

    public void setCommand(String command) {
        this.cmd = command;
    }
}
