package me.welretor.api.model.v2.services;

/**
 * Poll service bound by ApiModule; no poll call is made yet.
 */
public interface PollService {
}
