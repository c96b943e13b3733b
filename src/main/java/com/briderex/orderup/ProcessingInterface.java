/*
 * Declares a single no-argument method, process(), for implementers to supply.
 */
package com.briderex.orderup;

public interface ProcessingInterface {
	void process();	
}
