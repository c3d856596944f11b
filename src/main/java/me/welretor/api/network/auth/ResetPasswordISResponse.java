package me.welretor.api.network.auth;

/**
 * The identity service's answer to a password reset request; the caller reads none of it.
 */
public class ResetPasswordISResponse {
}
