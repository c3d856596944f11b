package me.welretor.cloudconfig;

/**
 * Names of the settings in the event config the server sends.
 */
public enum CloudConfigSetting {
    BADGE_SCAN_PARSE_EXPRESSION,
    BADGE_SCAN_PARSE_GROUPS,
    ENABLE_SESSION_NOTES,
    DISABLE_STATUS_UPDATE,
    PRIMARY_COLOR
}
