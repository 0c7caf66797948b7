/*
 * A false answer leaves recording the choice to the caller.
 */
package com.ixvoro.arro04;

/** Asked before a chosen activity is recorded; true means the choice was handled elsewhere. */
interface ChooseListener {

    boolean onChooseActivity();
}
