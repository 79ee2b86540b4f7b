package com.wellaren.data;

/**
 * A module of the app data: a web page ("Web", with its web content) or a forum ("Forum", with
 * its server's URL).
 */
public final class Module {

    public final long id;
    public final String type;
    public final String title;
    public final Web web;
    public String url;
    private final String guid;

    public Module(long id, String guid, String type, String title, Web web, String url) {
        this.id = id;
        this.guid = guid;
        this.type = type;
        this.title = title;
        this.web = web;
        this.url = url;
    }

    public String getGuid() {
        return guid;
    }
}
