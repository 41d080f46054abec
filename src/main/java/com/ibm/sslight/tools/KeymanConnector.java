/*
 * Opens one SSL connection to host and port with itself as the context, records the negotiated
 * cipher suite, compression method and peer certificate chain, then closes the socket.
 * handleCertificateChain also stores any chain it is given.
 */
package com.ibm.sslight.tools;

import com.ibm.sslight.SSLCert;
import com.ibm.sslight.SSLContext;
import com.ibm.sslight.SSLSocket;

class KeymanConnector extends SSLContext {

    String host;
    int port;
    SSLCert[] chain;
    String cs;
    String cm;

    protected boolean handleCertificateChain(SSLCert[] chain) {
        this.chain = chain;
	return true;
    }

    KeymanConnector(String host, int port) throws Exception {
	this.host = host;
	this.port = port;
	SSLSocket socket = new SSLSocket(host, port, this, false);
	cs = socket.getCipherSuite();
	cm = socket.getCompressionMethod();  
	chain = socket.getPeerCertificateChain();
	socket.close();
    }

}
