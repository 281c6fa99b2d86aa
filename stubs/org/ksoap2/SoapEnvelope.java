// Stand-in for ksoap2's envelope base: only the version constant that the app names.
package org.ksoap2;

public class SoapEnvelope {

	/** SOAP 1.1 */
	public static final int VER11 = 110;
}
