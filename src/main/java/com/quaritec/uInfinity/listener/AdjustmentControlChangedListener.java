/*
 * Callback reporting a selected value for an identified adjustment control.
 */
package com.quaritec.uInfinity.listener;

public interface AdjustmentControlChangedListener
{
	public void onSelect(int control, int value);
}
