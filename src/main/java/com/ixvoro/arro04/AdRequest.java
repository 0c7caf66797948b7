package com.ixvoro.arro04;

/** What a network is asked to load; the app's networks load nothing, so it carries nothing. */
public final class AdRequest {
}
