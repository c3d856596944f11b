package me.welretor.job.channels;

/**
 * Named only in ApiModule's injects; no screen creates a room yet, so it has no members.
 */
public class RoomCreationJob {
}
