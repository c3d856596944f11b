package me.welretor.api.impl.base;

/**
 * Members-injection entry point listed in AppModule; requests themselves are built by ServerApi and
 * JsonServiceProvider.
 */
public class ApiRequest {
}
