// Stand-in for the Facebook SDK's game request content.
package com.facebook.share.model;

import java.util.List;

/**
 * Holds only the title, message, recipients and data; the SDK's content also has fields this stub
 * lacks, such as action type and object id.
 */
public final class GameRequestContent {
    private final String title;
    private final String message;
    private final List<String> recipients;
    private final String data;

    private GameRequestContent(Builder builder) {
        title = builder.title;
        message = builder.message;
        recipients = builder.recipients;
        data = builder.data;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public String getData() {
        return data;
    }

    public static class Builder {
        private String title;
        private String message;
        private List<String> recipients;
        private String data;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
