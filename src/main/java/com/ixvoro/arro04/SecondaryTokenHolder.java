/*
 * Holds a SecondaryAccessToken created when this class initializes.
 */
package com.ixvoro.arro04;

final class SecondaryTokenHolder {

    public static final SecondaryAccessToken token = new SecondaryAccessToken((byte) 0);
}
