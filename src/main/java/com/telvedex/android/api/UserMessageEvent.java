package com.telvedex.android.api;

/**
 * Event passed to UserMessageListeners when the service has a message for the user.
 */
public class UserMessageEvent {
}
