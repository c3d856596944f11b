/*
 * Immutable holder of four base URLs, for the API, identity, chat and chat WebSocket services;
 * each value is stored as given, null included, and only read back.
 */
package me.welretor.api.impl.base;

/**
 * Base URLs of the backend services, read from the properties asset by ServiceFactory.
 */
public class ServiceInfo {
    private final String apiBaseUrl;
    private final String identityBaseUrl;
    private final String chatBaseUrl;
    /**
     * The WebSocket URL, which ServiceFactory reads from the chat.wss.url key.
     */
    private final String apiChatWSSUrl;

    public ServiceInfo(String apiBaseUrl, String identityBaseUrl, String chatBaseUrl, String apiChatWSSUrl) {
        this.apiBaseUrl = apiBaseUrl;
        this.identityBaseUrl = identityBaseUrl;
        this.chatBaseUrl = chatBaseUrl;
        this.apiChatWSSUrl = apiChatWSSUrl;
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public String getIdentityBaseUrl() {
        return identityBaseUrl;
    }

    public String getChatBaseUrl() {
        return chatBaseUrl;
    }

    public String getApiChatWSSUrl() {
        return apiChatWSSUrl;
    }
}
