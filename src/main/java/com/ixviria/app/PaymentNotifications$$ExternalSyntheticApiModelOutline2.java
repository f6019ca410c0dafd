/*
 * Declares an abstract class with no members, so it adds no state or behaviour.
 */
package com.ixviria.app;

public abstract class PaymentNotifications$$ExternalSyntheticApiModelOutline2 {}
