/*
 * Implements PollService but adds no members or behaviour.
 */
package me.welretor.api.model.v2.services.impl;

import me.welretor.api.model.v2.services.PollService;

public class PollServiceImpl implements PollService {
}
