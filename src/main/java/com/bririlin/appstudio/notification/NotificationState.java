/*
 * Two-valued on/off state reported for push notifications.
 */
package com.bririlin.appstudio.notification;

public enum NotificationState {ON, OFF}
