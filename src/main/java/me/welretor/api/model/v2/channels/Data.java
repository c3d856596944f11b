/*
 * Serializable wrapper around a chat message body; toString shows the body in single quotes, or
 * the word null when it is unset.
 */
package me.welretor.api.model.v2.channels;

import java.io.Serializable;

/**
 * The content of a chat message.
 */
public class Data implements Serializable {
    private static final long serialVersionUID = 1L;

    private String body;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "Data{body='" + body + "'}";
    }
}
