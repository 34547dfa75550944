/*
 * Stand-in for the phone maker's device API class, which no registry serves. MinerCanvas only
 * looks the class up by name to see that it runs on such a phone; nothing calls any member, so
 * this stand-in has none.
 */
package com.siemens.mp.game;

public class Vibrator {
}
