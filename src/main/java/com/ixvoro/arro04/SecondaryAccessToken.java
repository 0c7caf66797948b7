/*
 * Only code in this package can create one, through the byte constructor.
 */
package com.ixvoro.arro04;

public final class SecondaryAccessToken {


	private SecondaryAccessToken() {
	}


	SecondaryAccessToken(byte unused) {
		this();
	}
}
