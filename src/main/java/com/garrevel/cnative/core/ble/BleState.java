/*
 * Lists BLE connection phases; isReady matches only READY, and hasGattSession matches CONNECTING
 * through DISCONNECTING.
 */
package com.garrevel.cnative.core.ble;

public enum BleState { DISCONNECTED, SCANNING, CONNECTING, DISCOVERING, READY, DISCONNECTING, ERROR; public boolean isReady(){return this==READY;} public boolean hasGattSession(){return this==CONNECTING||this==DISCOVERING||this==READY||this==DISCONNECTING;} }
