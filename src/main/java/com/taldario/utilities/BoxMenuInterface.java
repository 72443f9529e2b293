/*
 * Receives a tapped menu card's list index and its rif.
 */
package com.taldario.utilities;

public interface BoxMenuInterface {

	void onClick(int index, String rif);
	
}
