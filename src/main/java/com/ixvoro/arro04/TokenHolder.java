/*
 * Holds an AccessToken created when this class initializes.
 */
package com.ixvoro.arro04;

final class TokenHolder {

    public static final AccessToken token = new AccessToken((byte) 0);
}
