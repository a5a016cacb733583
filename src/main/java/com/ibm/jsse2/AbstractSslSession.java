package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

abstract class AbstractSslSession implements CipherSuiteConstants {

	SSLContextImpl sslContext;
	
	ProtocolVersion protocolVersion;
	
	ConnectionParams params;

	final boolean isClient;
	
	Connection connection;
	
	CipherState cipherState;
			
    ConnectionContext inputBuffer;
	
	HandshakeOutputBuffer outputBuffer;
	
	int handshakeState;

	int pendingType = -1;

	Random clientRandom, serverRandom;

	HandshakeHash handshakeHash;
	
	boolean delegateTasks;
	
	LinkedHashMap pendingTasks = new LinkedHashMap();	
		
	private MessageDigest md5Digest, sha1Digest;
	
	CipherSuiteList filter;
	
	CipherSuite cipherSuite;
	
	CipherSuite.KeyExchange suiteType;
	
	boolean resumingSession;
	
	boolean ready;
	
	boolean incomplete;
	
	private byte[] clientWriteKey, serverWriteKey, clientIv, serverIv,
		clientMacSecret, serverMacSecret;					
	
    static final Debug debug = Debug.getInstance(decodeString(""));
    
	/** Which renegotiations are allowed: one of the RENEGOTIATION_ values. */
	static int renegotiationMode;
	
	static {
	    String[] s = (String[]) AccessController.doPrivileged(new PrivilegedAction() {
	        public Object run()
	        {
	            String s[] = new String[3];
	            s[0] = System.getProperty(decodeString(""), decodeString(""));
	            s[1] = System.getProperty(decodeString(""), decodeString(""));
	            s[2] = System.getProperty(decodeString(""), decodeString(""));
	            return s;
	        }

	        private static String decodeString(String str) {
	            char[] decodedChars = str.toCharArray();
	            char[] key = { 'c', '|', 'x', '3', '\\' };
	            int numChars = decodedChars.length;
	            int keyLength = key.length;
	            for (int counter = 0; counter < numChars; counter++) {
	                int keyChar = key[counter % keyLength];
	                decodedChars[counter] ^= keyChar;
	            }
	            return new String(decodedChars);
	        }
	    }
	    );
	    if(s[0].equalsIgnoreCase(decodeString("")))
	    {
	        renegotiationMode = AbstractSslSession.RENEGOTIATION_UNSAFE_ALLOWED;
	        if(debug != null && Debug.isOn(decodeString("")))
	            System.out.println(decodeString(""));
	    } else
	    if(s[0].equalsIgnoreCase(decodeString("")))
	    {
	        renegotiationMode = AbstractSslSession.RENEGOTIATION_UNSAFE_RESUME;
	        if(debug != null && Debug.isOn(decodeString("")))
	            System.out.println(decodeString(""));
	    } else
	    if(s[0].equalsIgnoreCase(decodeString("")))
	    {
	        renegotiationMode = AbstractSslSession.RENEGOTIATION_SECURE_ONLY;
	        if(debug != null && Debug.isOn(decodeString("")))
	            System.out.println(decodeString(""));
	    } else
	    if(s[0].equalsIgnoreCase(decodeString("")))
	    {
	        renegotiationMode = AbstractSslSession.RENEGOTIATION_DISABLED;
	        if(debug != null && Debug.isOn(decodeString("")))
	            System.out.println(decodeString(""));
	    } else
	    {
	        renegotiationMode = AbstractSslSession.RENEGOTIATION_SECURE_ONLY;
	        if(debug != null && Debug.isOn(decodeString("")))
	            System.out.println((new StringBuffer()).append(decodeString("")).append(s[0]).toString());
	    }
	    if(s[1].equalsIgnoreCase(decodeString("")))
	    {
	        legacyHelloMode = AbstractSslSession.LEGACY_HELLO_ACCEPTED;
	        if(debug != null && Debug.isOn(decodeString("")))
	            System.out.println(decodeString(""));
	    } else
	    if(s[1].equalsIgnoreCase(decodeString("")))
	    {
	        legacyHelloMode = AbstractSslSession.LEGACY_SERVER_REFUSED;
	        if(debug != null && Debug.isOn(decodeString("")))
	            System.out.println(decodeString(""));
	    } else
	    if(s[1].equalsIgnoreCase(decodeString("")))
	    {
	        legacyHelloMode = AbstractSslSession.LEGACY_CLIENT_REFUSED;
	        if(debug != null && Debug.isOn(decodeString("")))
	            System.out.println(decodeString(""));
	    } else
	    if(s[1].equalsIgnoreCase(decodeString("")))
	    {
	        legacyHelloMode = AbstractSslSession.LEGACY_HELLO_REFUSED;
	        if(debug != null && Debug.isOn(decodeString("")))
	            System.out.println(decodeString(""));
	    } else
	    {
	        legacyHelloMode = AbstractSslSession.LEGACY_HELLO_ACCEPTED;
	        if(debug != null && Debug.isOn(decodeString("")))
	            System.out.println((new StringBuffer()).append(decodeString("")).append(s[1]).toString());
	    }
	    if(s[2].equalsIgnoreCase(decodeString("")))
	    {
	        clientIdentityCheck = true;
	        if(debug != null && Debug.isOn(decodeString("")))
	            System.out.println(decodeString(""));
	    } else
	    {
	        clientIdentityCheck = false;
	        if(debug != null && Debug.isOn(decodeString("")))
	            System.out.println(decodeString(""));
	    }
	}

    /** Only secure renegotiation. */
    static final int RENEGOTIATION_SECURE_ONLY = 0;
	
	/** Renegotiation without renegotiation_info too. */
	static final int RENEGOTIATION_UNSAFE_ALLOWED = 1;

	/** Renegotiation without renegotiation_info only to resume the session. */
	static final int RENEGOTIATION_UNSAFE_RESUME = 2;

	/** The server refuses every renegotiation. */
	static final int RENEGOTIATION_DISABLED = 3;
	
	/** Which side refuses a peer whose hello has no renegotiation_info: one of the LEGACY_ values. */
	static int legacyHelloMode;
	
	static final int LEGACY_HELLO_ACCEPTED = 0;

	static final int LEGACY_SERVER_REFUSED = 1;
	
	static final int LEGACY_CLIENT_REFUSED = 2;
	
	static final int LEGACY_HELLO_REFUSED = 3;
	
	/** Whether a renegotiation must bring the same peer certificate as the handshake before. */
	static boolean clientIdentityCheck;
	
	AbstractSslSession(Connection conn, SSLContextImpl sslContext,
			ConnectionParams params, boolean certVerify, boolean client) {	
	    this.sslContext = sslContext;
		this.connection = conn;
		this.isClient = client;
		this.ready = true;
		
		setCipherSuite(CipherSuite.NULL_WITH_NULL_NULL);
	    md5Digest = DigestFactory.getMD5();
        sha1Digest = DigestFactory.getSHA();
        cipherState = new CipherState(certVerify);
		initParams(params);
		conn.getInputReader().inputRecord.setCipherState(cipherState);
		handshakeState = -1;		
	}
    
   void setVersion(ProtocolVersion version) {
		protocolVersion = version;
		connection.setProtocolVersion(version);
		outputBuffer.outputRecord.setVersion(version);
	}
    
   void initParams(ConnectionParams params) {
        this.params = params;
        this.protocolVersion = params.maxProtocolVersion;
        ProtocolVersion outVersion = params.outVersion;
        
        outputBuffer = new HandshakeOutputBuffer(protocolVersion, outVersion, cipherState, connection);
        inputBuffer = new ConnectionContext(cipherState);
        connection.getInputReader().inputRecord.setVersion(outVersion);
    }
    
    void setCipherSuite(CipherSuite suite) {
        this.cipherSuite = suite;
        this.suiteType = cipherSuite.keyExchange;
    }
    
   boolean isSuiteEnabled(CipherSuite suite) {
       return filter.contains(suite) && suite.isUsable();
   }
    
    boolean isSuiteUsable(CipherSuite suite, ProtocolVersion version) {
        return isSuiteEnabled(suite) && suite.isSupportedBy(version);
    }
    
    void setReady(boolean b) {
        this.ready = b;
    }
            
     KeyCipher createReadCipher() throws NoSuchAlgorithmException {
        CipherSuite.BulkCipher bulk = cipherSuite.bulkCipher;
        KeyCipher inCipher;
        
        if (isClient) {
            inCipher = bulk.newCipher(protocolVersion, serverWriteKey, serverIv, false);
            serverWriteKey = null;
            serverIv = null;
        } else {
            inCipher =  bulk.newCipher(protocolVersion, clientWriteKey, clientIv, false);
            clientWriteKey = null;
            clientIv = null;
        }
        return inCipher;
    }

    KeyCipher createWriteCipher() throws NoSuchAlgorithmException {
        CipherSuite.BulkCipher bulk = cipherSuite.bulkCipher;
        KeyCipher outcipher;

        if (isClient) {
            outcipher = bulk.newCipher(protocolVersion, clientWriteKey, clientIv,
                    true);
            clientWriteKey = null;
            clientIv = null;
        } else {
            outcipher = bulk.newCipher(protocolVersion, serverWriteKey, serverIv,
                    true);
            serverWriteKey = null;
            serverIv = null;
        }

        return outcipher;
    }
 
    KeyPairHolder createReadMac() throws NoSuchAlgorithmException {
        KeyPairHolder keyPairHolder;

        CipherSuite.MacAlgorithm mac = cipherSuite.macAlgorithm;

        if (isClient) {
            keyPairHolder = mac.newMac(protocolVersion, serverMacSecret);
            serverMacSecret = null;
        } else {
            keyPairHolder = mac.newMac(protocolVersion, clientMacSecret);
            clientMacSecret = null;
        }
        return keyPairHolder;
    }
    
    KeyPairHolder createWriteMac() throws NoSuchAlgorithmException {
       KeyPairHolder keyPairHolder;

       CipherSuite.MacAlgorithm mac = cipherSuite.macAlgorithm;

       if (isClient) {
           keyPairHolder = mac.newMac(protocolVersion, clientMacSecret);
           clientMacSecret = null;
       } else {
           keyPairHolder = mac.newMac(protocolVersion, serverMacSecret);
           serverMacSecret = null;
       }

       return keyPairHolder;
    }
 
   boolean isHandshakeDone() {
	   if (!delegateTasks) {
		   return handshakeState == HandshakeMessage.TYPE_FINISHED; 
		   }  else {
			   return handshakeState == HandshakeMessage.TYPE_FINISHED
				&& pendingType == HandshakeMessage.TYPE_FINISHED;			   
		   }
	}
   
   HandshakeHash getHandshakeHash() {
       return handshakeHash;
   }

  void readRecords(InputRecord inputRecord) throws IOException {
		incomplete = false;
		inputBuffer.append(inputRecord);

		readLoop: while (inputBuffer.available() > 0) {
			if (inputBuffer.available() < 4) {
				// header split across records: wait for the rest
				incomplete = true;
				break readLoop;
			}
			// mark so the buffer can be rewound if the message is incomplete
			inputBuffer.mark(4 /* fixed message prefix length */);
			byte messageType = (byte) inputBuffer.readUint8();
			int messageLength = inputBuffer.readUint24();

			if (inputBuffer.available() >= messageLength) {
				// full message available

				if (messageType == HandshakeMessage.TYPE_HELLO_REQUEST) {

					inputBuffer.reset();
					processMessage(messageType, messageLength);
					inputBuffer.skip(4 + messageLength);
				} else {
					inputBuffer.mark(messageLength);
					processMessage(messageType, messageLength);
					inputBuffer.commitMessage();
				}

			} else {
			    // incomplete message: rewind and wait for more data
				inputBuffer.reset();
				incomplete = true;
				break readLoop;
			}
		}
	}
  
  boolean isFinished() {
	  return  (handshakeState >= 0);
  }
  
  void startHandshake() throws IOException {
      
      if (handshakeState >= 0) {
          return;
      }
	    
	    HandshakeMessage msg = createHelloMessage();
	    
	    if (debug != null && Debug.isOn(decodeString(""))) {
	        msg.print(System.out);
	    }
	    
	    msg.writeTo(outputBuffer);
	    outputBuffer.flush();
  
  
	    handshakeState = msg.getType();

  }
  
 abstract HandshakeMessage createHelloMessage() throws SSLException;
	  
    abstract void processMessage(byte messageType, int len) throws IOException;
    
   abstract void receivedAlert(byte messageType) throws SSLProtocolException, IOException;
    

    void sendFinishedMessage(HandshakeMessage.Finished finished) throws IOException {

        outputBuffer.flush();

        synchronized (connection.getLock()) {
            OutputRecord record = new OutputRecord((byte) 20);
            record.setVersion(protocolVersion);
            record.write(1);
            connection.writeRecord(record);
            connection.updateOutputKeys();

            if (debug != null && Debug.isOn(decodeString(""))) {
                finished.print(System.out);
            }
            
            finished.writeTo(outputBuffer);
            outputBuffer.flush();
        }
    }
    
   void deriveMasterSecret(byte[] preMaster) {
		byte[] masterSecret = computeMasterSecret(preMaster);
		handshakeHash.setMasterSecret(masterSecret);
		deriveKeyBlock(masterSecret);
	}

	private byte[] computeMasterSecret(byte[] preMasterSecret) {
		byte[] masterSecret = new byte[48];
		if (debug != null && Debug.isOn(decodeString(""))) {
			try {
				HexDumpEncoder hexEncoder = new HexDumpEncoder();
				System.out.println(decodeString(""));
				System.out.println(decodeString(""));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				hexEncoder.encodeBuffer(preMasterSecret, out);
				System.out.println(out.toString(decodeString("")));
			} catch (IOException e) {
			}
		}
		if ((protocolVersion.value < ProtocolVersion.TLS10.value) && 
				(!(cipherSuite.toString().equals(decodeString("")) ||
				cipherSuite.toString().equals(decodeString(""))))
				) {
			for (int i = 0; i < 3; i++) {
				byte tmp = (byte) (65 + i); // tmp is 'A', 'BB', 'CCC'
				for (int j = 0; j <= i; j++) {
					sha1Digest.update(tmp);
				}
				sha1Digest.update(preMasterSecret);
				sha1Digest.update(clientRandom.randomBytes);
				sha1Digest.update(serverRandom.randomBytes);
				md5Digest.update(preMasterSecret);
				md5Digest.update(sha1Digest.digest());
				System.arraycopy(md5Digest.digest(), 0, masterSecret, 16 * i,
						16);
			}
		} else {
			derivePrf(preMasterSecret, PRF.MASTER_SECRET_LABEL, masterSecret);
		}
		return masterSecret;
	}

	private void derivePrf(byte[] premaster, byte[] label, byte out[]) {
		PRF.compute(md5Digest, sha1Digest, premaster, label, clientRandom
				.randomBytes, serverRandom.randomBytes, out);
	}

	private void derivePrfReversed(byte[] premaster, byte[] label, byte out[]) {
		PRF.compute(md5Digest, sha1Digest, premaster, label, serverRandom
				.randomBytes, clientRandom.randomBytes, out);
	}

	void deriveKeyBlock(byte[] masterSecret) {
		int macLen = cipherSuite.macAlgorithm.hashSize;
		boolean exportable = cipherSuite.exportable;
		CipherSuite.BulkCipher cipher = cipherSuite.bulkCipher;

		int keySize = cipher.keySize;
		int ivSize = cipher.ivLength;

		int keyBlockSize = 2 * (macLen + keySize
				+ (exportable ? 0 : ivSize));

		byte[] keyBlock = new byte[keyBlockSize];

		boolean ssl3KeyDerivation = (protocolVersion.value < ProtocolVersion.TLS10.value) 
				&& (
				!(cipherSuite.toString().equals(decodeString(""))
				||cipherSuite.toString().equals(decodeString("")))
				); 
				
			
		if (!ssl3KeyDerivation) {
			derivePrfReversed(masterSecret, PRF.KEY_EXPANSION_LABEL, keyBlock);	
		}else {		
			int i = 0;
			for (int remaining = keyBlockSize; remaining > 0; remaining -= 16) {
				byte tmp = (byte) (65 +i); // tmp is 'A', 'BB', 'CCC'
				for (int j = 0; j <= i; j++) {
					sha1Digest.update(tmp);
				}
				sha1Digest.update(masterSecret);
				sha1Digest.update(serverRandom.randomBytes);
				sha1Digest.update(clientRandom.randomBytes);
				md5Digest.update(masterSecret);
				md5Digest.update(sha1Digest.digest());
				System.arraycopy(md5Digest.digest(), 0, keyBlock, 16 * i,
						Math.min(remaining, 16));
				i++;
			}
		}

		// assign the keys from the key block
		clientMacSecret = new byte[macLen];
		serverMacSecret = new byte[macLen];
		System.arraycopy(keyBlock, 0, clientMacSecret, 0, macLen);
		System.arraycopy(keyBlock, macLen, serverMacSecret, 0, macLen);

		clientWriteKey = new byte[keySize];
		serverWriteKey = new byte[keySize];
		System.arraycopy(keyBlock, 2 * macLen, clientWriteKey, 0,
				keySize);
		System.arraycopy(keyBlock, 2 * macLen + keySize, serverWriteKey,
				0, keySize);

		if (ivSize != 0) {
			clientIv = new byte[ivSize];
			serverIv = new byte[ivSize];

			if (!exportable) {
				System.arraycopy(keyBlock, 2 * (macLen + keySize),
						clientIv, 0, ivSize);
				System.arraycopy(keyBlock, 2 * (macLen + keySize)
						+ ivSize, serverIv, 0, ivSize);
			}
		} else {
			clientIv = null;
			serverIv = null;
		}

		if (exportable) {
			int expandedKeySize = cipher.expandedKeySize;

			if (!ssl3KeyDerivation) {
				byte[] tmp1 = new byte[expandedKeySize];
				derivePrf(clientWriteKey, PRF.CLIENT_WRITE_KEY_LABEL, tmp1);
				clientWriteKey = tmp1;

				byte[] tmp2 = new byte[expandedKeySize];
				derivePrf(serverWriteKey, PRF.SERVER_WRITE_KEY_LABEL, tmp2);
				serverWriteKey = tmp2;
				
				if (ivSize != 0) {
					byte[] tmp3 = new byte[2 * ivSize];
					derivePrf(null, PRF.IV_BLOCK_LABEL, tmp3);
					System.arraycopy(tmp3, 0, clientIv, 0, ivSize);
					System.arraycopy(tmp3, ivSize, serverIv, 0, ivSize);
				}
				
			}else {			
				md5Digest.update(clientWriteKey);
				md5Digest.update(clientRandom.randomBytes);
				md5Digest.update(serverRandom.randomBytes);
				clientWriteKey = new byte[expandedKeySize];
				System.arraycopy(md5Digest.digest(), 0, clientWriteKey, 0,
						expandedKeySize);

				md5Digest.update(serverWriteKey);
				md5Digest.update(serverRandom.randomBytes);
				md5Digest.update(clientRandom.randomBytes);
				serverWriteKey = new byte[expandedKeySize];
				System.arraycopy(md5Digest.digest(), 0, serverWriteKey, 0,
						expandedKeySize);

				if (ivSize != 0) {
					// this is "MD5(client_random, server_random)"
					md5Digest.update(clientRandom.randomBytes);
					md5Digest.update(serverRandom.randomBytes);
					System.arraycopy(md5Digest.digest(), 0, clientIv, 0,
							ivSize);

					// this is "MD5(server_random, client_random)"
					md5Digest.update(serverRandom.randomBytes);
					md5Digest.update(clientRandom.randomBytes);
					System.arraycopy(md5Digest.digest(), 0, serverIv, 0,
							ivSize);
				}
			}			
		}
		if (debug != null && Debug.isOn(decodeString(""))) {
			synchronized (System.out) {
				try {
					HexDumpEncoder hexEncoder = new HexDumpEncoder();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					System.out.println(decodeString(""));
					System.out.println(decodeString(""));
					hexEncoder.encodeBuffer(clientRandom.randomBytes, out);
					System.out.println(out.toString(decodeString("")));
					out.reset();
					System.out.println(decodeString(""));
					hexEncoder.encodeBuffer(serverRandom.randomBytes, out);
					System.out.println(out.toString(decodeString("")));
					out.reset();
					System.out.println(decodeString(""));
					hexEncoder.encodeBuffer(masterSecret, out);
					System.out.println(out.toString(decodeString("")));
					out.reset();
					System.out.println(decodeString(""));
					hexEncoder.encodeBuffer(clientMacSecret, out);
					System.out.println(out.toString(decodeString("")));
					out.reset();
					System.out.println(decodeString(""));
					hexEncoder.encodeBuffer(serverMacSecret, out);
					System.out.println(out.toString(decodeString("")));
					out.reset();
					System.out.println(decodeString(""));
					hexEncoder.encodeBuffer(clientWriteKey, out);
					System.out.println(out.toString(decodeString("")));
					out.reset();
					System.out.println(decodeString(""));
					hexEncoder.encodeBuffer(serverWriteKey, out);
					System.out.println(out.toString(decodeString("")));
					out.reset();
					if (clientIv != null) {
						System.out.println(decodeString(""));
						hexEncoder.encodeBuffer(clientIv, out);
						System.out.println(out.toString(decodeString("")));
						out.reset();
						System.out.println(decodeString(""));
						hexEncoder.encodeBuffer(serverIv, out);
						System.out.println(out.toString(decodeString("")));
						out.reset();
					} else {
						System.out.println(decodeString(""));
					}
				} catch (IOException e) {
				}
			}

		}
	}
    
    static void throwSSLException(String message, Throwable exception)
    throws SSLException {
        SSLException e = new SSLException(message);
        e.initCause(exception);
        throw e;
    }
        
    Runnable getPendingTask() {
        Runnable task = null;
    	if (pendingTasks.isEmpty() == false) {
    		Collection tasks = pendingTasks.values();
    		for (Iterator iterator = tasks.iterator(); iterator.hasNext();){
    			DeferredStep deferred = (DeferredStep)iterator.next();
    			if (deferred.getState() == 0) {
    				task = (Runnable) deferred;
    				break;
    			}
    			
    		}
    	}
		return task;    		    
    }
    
   abstract ProtoSSLEngineResult.Status  unwrapRecord() throws IOException;
   abstract ProtoSSLEngineResult.Status wrapRecord() throws IOException;
    
   boolean isIncomplete() {
       return incomplete;
   }
    
   boolean checkPendingTask(String taskName) throws IOException {
	   
		DeferredStep deferred = (DeferredStep) this.pendingTasks.get(taskName);
		if (deferred != null) {
			switch (deferred.getState()) {
				case 0:
					return false;
				case 1:
					return true;
				case 2:
					IOException e = deferred.getException();
					if (e == null) {
						e = new IOException(taskName + decodeString(""));
					}
					throw e;
			}
		}
		return true;
    }
    
    String describePendingType(int messageType) {
       String s = "";
       switch(messageType) {
           case -1:
               s = decodeString("");
               break;
               
           case 2:
               s = decodeString("");
               break;
               
           case 3:
               s = decodeString("");
               break;
               
           case 11:
               s = decodeString("");
               break;
               
           case 12:
               s = decodeString("");
               break;
               
           case 14:
               s = decodeString("");
               break;
               
           case 15:
               s = decodeString("");
               break;
               
           case 16:
               s = decodeString("");
               break;
               
           case 18:
               s = decodeString("");
               break;
               
           case 19:
               s = decodeString("");
               break;
               
           case 20:
               s = decodeString("");
               break;
       }
       
       return s;
    }
    
    void verifyRenegotiationInfo(HandshakeMessage hello) throws IOException {
        HelloExtension ext = null;
        
        if (hello instanceof HandshakeMessage.ClientHello) {
            ext = ((HandshakeMessage.ClientHello)hello).extensions.get(ExtensionType.RENEGOTIATION_INFO);
        }
        else {
            ext = ((HandshakeMessage.ServerHello)hello).extensions.get(ExtensionType.RENEGOTIATION_INFO);
        }

        if (ext == null) {
            if (debug != null && Debug.isOn(decodeString(""))) {
                System.out.println(decodeString(""));
            }
            
            connection.fatal((byte) 40, decodeString(""));
        }

        int verifyDataLength = ext.length;
        boolean bad = false;
        if (hello instanceof HandshakeMessage.ClientHello) {
            if(protocolVersion.value  == ProtocolVersion.SSL30.value) {
                if (verifyDataLength != 12 * 3) {
                    bad = true;
                }
            }else {
                if (verifyDataLength != 12) {
                    bad = true;
                }
            }
        } else {
            if(protocolVersion.value  == ProtocolVersion.SSL30.value) {
                if (verifyDataLength != 12 * 6) {
                    bad = true;
                }
            }else {       
                if (verifyDataLength != 12 * 2) {
                    bad = true;
                }
            }
        }
        
        if (bad) {
            if (debug != null && Debug.isOn(decodeString(""))) {
                System.out.println(decodeString("") + verifyDataLength +
                               decodeString("") +
                               protocolVersion.name);
            }
            
            connection.fatal((byte) 40,
                    decodeString("") + verifyDataLength +
                    decodeString("") + protocolVersion.name);
        }
                
        if (hello instanceof HandshakeMessage.ClientHello) {
            byte [] verifyData = new byte[verifyDataLength];
            System.arraycopy(ext.data, 0, verifyData, 0, verifyDataLength);

                
            if (!Arrays.equals(connection.getClientVerifyData(), verifyData)) {
                    if (debug != null && Debug.isOn(decodeString(""))) {
                        System.out.println(decodeString(""));
                    }
                
                    connection.fatal((byte) 40, decodeString(""));
            }

        }  else  {
            byte [] receivedClientVerifyData = new byte[verifyDataLength/2];
            byte [] receivedServerVerifyData = new byte[verifyDataLength/2];
            System.arraycopy(ext.data, 0, receivedClientVerifyData, 0, verifyDataLength/2);
            System.arraycopy(ext.data, verifyDataLength/2, receivedServerVerifyData, 0, verifyDataLength/2);
            byte [] expectedClientVerifyData = connection.getClientVerifyData();
            byte [] expectedServerVerifyData = connection.getServerVerifyData();
            

            if (!Arrays.equals(expectedClientVerifyData, receivedClientVerifyData)) {
                if (debug != null && Debug.isOn(decodeString(""))) {
                    System.out.println(decodeString(""));
                }
                
                connection.fatal((byte) 40, decodeString(""));
            }
            
            if (!Arrays.equals(expectedServerVerifyData, receivedServerVerifyData)) {
                if (debug != null && Debug.isOn(decodeString(""))) {
                    System.out.println(decodeString(""));
                }
                
                connection.fatal((byte) 40, decodeString(""));
            }
        }

        if (debug != null && Debug.isOn(decodeString(""))) {
            System.out.println(decodeString(""));
        }

       return;
    }

	private static String decodeString(String str) {
  		char[] decodedChars = str.toCharArray();
  		char[] key = { ';', '\t', '\u0014', 'N', '!' };
  		int numChars = decodedChars.length;
  		int keyLength = key.length;
  		for (int counter = 0; counter < numChars; counter++) {
  			int keyChar = key[counter%keyLength];
  			decodedChars[counter] ^= keyChar;
  		}
  		return new String(decodedChars);
  	}
	
	class KeyDerivationTask extends DeferredStep implements Runnable {
		private byte[] secret;
		final static String emptyLabel = "";

		KeyDerivationTask(byte[] master) {
			this.secret = master;
		}

		public void run() {
			if (state == 0) {
				deriveKeyBlock(secret);
				state = 1;
				if (Debug.isOn(decodeString(""))) {
					Debug.log(Debug.channel, decodeString(""));
				}
			}
		}
		private static String decodeString(String str) {
			char[] decodedChars = str.toCharArray();
			char[] key = { 'S', '\u0013', 'U', '\u000F', '\u001B' };
			int numChars = decodedChars.length;
			int keyLength = key.length;
			for (int counter = 0; counter < numChars; counter++) {
				int keyChar = key[counter % keyLength];
				decodedChars[counter] ^= keyChar;
			}
			return new String(decodedChars);
		}

	}

}
