package com.brirenex.commons.datarator.queryxml;

/**
 * The query of a datarator query or join: its name (the prefix of its fields in the report
 * dataset), its text and the language the text is written in. In XML the name and language are
 * attributes and the text is the element's content.
 */
public class QueryString {

    private String name;
    private String text;
    private String language;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
