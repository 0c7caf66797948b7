/*
 * Only code in this package can create one, through the byte constructor.
 */
package com.ixvoro.arro04;

public final class AccessToken {


	private AccessToken() {
	}


	AccessToken(byte unused) {
		this();
	}
}
