package com.melrerel.internal.push.buttons;

import java.io.Serializable;

/**
 * Gson model of a background action of a push button.
 */
public class BgAction implements Serializable {
}
