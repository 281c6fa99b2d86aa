// Stand-in for ksoap2's envelope: holds the request going out and the result coming back.
// Only SOAP 1.1 is written, whatever the version given.
package org.ksoap2.serialization;

public class SoapSerializationEnvelope {

	/** When true, the properties are written in the request's namespace, as .NET services expect. */
	public boolean dotNet;
	public Object bodyOut, bodyIn;

	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(Object request) {
		bodyOut = request;
	}

	public Object getResponse() {
		return bodyIn;
	}
}
