/*
 * Runs the server side of an SSL/TLS handshake. processMessage checks the order of each client
 * message and dispatches it by type. handleClientHello settles the version, the renegotiation
 * rules and either session resumption or a new cipher suite, then writes the server's first
 * flight. handleFinished ends the exchange and caches a new session. tryCipherSuite sets the key
 * fields (certificate chain, private key, ephemeral RSA or DH keys) while a suite is being chosen,
 * and they are read later when the key exchange messages are built or parsed. With delegateTasks
 * set, slow steps become DeferredStep runnables in pendingTasks, checks that need the master
 * secret wait in pendingDeferred, and pendingType records where the flight stopped so unwrapRecord
 * and wrapRecord can resume it.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.HandshakeMessage.CertificateMessage;
import com.ibm.jsse2.HandshakeMessage.CertificateRequest;
import com.ibm.jsse2.HandshakeMessage.CertificateVerify;
import com.ibm.jsse2.HandshakeMessage.ClientHello;
import com.ibm.jsse2.HandshakeMessage.Finished;
import com.ibm.jsse2.HandshakeMessage.HelloRequest;
import com.ibm.jsse2.HandshakeMessage.ServerDHKeyExchange;
import com.ibm.jsse2.HandshakeMessage.ServerHello;
import com.ibm.jsse2.HandshakeMessage.ServerHelloDone;
import com.ibm.jsse2.HandshakeMessage.ServerKeyExchange;
import com.ibm.jsse2.HandshakeMessage.ServerRSAKeyExchange;

/*
 * Handshaker for the server role of an SSL/TLS protocol conversation.
 */

@SuppressWarnings("rawtypes")
final class ServerHandshaker extends AbstractSslSession
{
	/**
	 * Chain picked by loadServerKeyAndChain for the chosen suite. It is null for anonymous DH
	 * suites, and each path that writes a Certificate message throws if it is null when needed or
	 * set when it should not be.
	 */
	private X509Certificate[] serverCertChain;

	/*
	 * true if the handshake uses an ephemeral RSA key pair
	 */
	private boolean exportKeyUsed = false;

	/* Client authentication mode: 0 = none, 1 = requested, 2 = required */
	private byte clientAuthMode;
	/**
	 * Set once a non-empty client Certificate has been processed and cleared by
	 * handleCertificateVerify. handleFinished treats a set flag as a Certificate that was never
	 * followed by CertificateVerify.
	 */
	private boolean clientCertReceived = false;

	/**
	 * Starts as the key manager's key for the chosen certificate. Once a ServerRSAKeyExchange has
	 * been built, it is replaced by ephemeralPrivateKey, so the later RsaClientKeyExchange
	 * decrypts with the ephemeral key.
	 */
	private PrivateKey serverPrivateKey;
	/**
	 * Ephemeral RSA pair from generateKeyPair. tryCipherSuite clears both fields before each suite
	 * attempt.
	 */
	private PrivateKey ephemeralPrivateKey;
	private PublicKey ephemeralPublicKey;

	/* Ephemeral DH key exchange support */
	private DhKeyAgreement ephemeralKeyExchange;

	/**
	 * Version the client offered, kept apart from the negotiated protocolVersion because both are
	 * passed to RsaClientKeyExchange.
	 */
	private ProtocolVersion clientHelloVersion;

	/**
	 * Holds CertVerifyCheck and FinishedCheck objects that were created before the master secret
	 * existed. unwrapRecord and wrapRecord run them, remove them and raise an alert on failure.
	 */
	private HashMap pendingDeferred = new HashMap();

	final boolean supportsDeferred = true;
	final boolean legacyMode = false;

	/**
	 * Fixed at construction. It selects between the initial-handshake and the renegotiation
	 * branches of handleClientHello.
	 */
	private boolean isRenegotiation;

	/**
	 * A non-zero clientAuth both sets the mode and passes true to the superclass flag.
	 */
	ServerHandshaker(Connection socket,
			SSLContextImpl context, ConnectionParams sslParams,
			byte clientAuth, boolean isRenegotiation) {
		super(socket, context, sslParams, clientAuth != 0, false);
		this.clientAuthMode = clientAuth;
		this.isRenegotiation = isRenegotiation;
	}

	/**
	 * Only messages handled after this call see the new mode, since every check reads
	 * clientAuthMode when it runs.
	 */
	void setClientAuthMode(byte mode) {
		clientAuthMode = mode;
	}

	/**
	 * Returns false when the ephemeral key manager supplies no pair, which makes tryCipherSuite
	 * reject the suite. The export flag is handed on to choose the kind of key.
	 */
	private boolean generateKeyPair(boolean export) {

		KeyPair kp = sslContext.getEphemeralKeyManager().getRSAKeyPair(export, sslContext.getSecureRandom());
		if (kp == null) {
			return false;
		} else {
			ephemeralPublicKey = (RSAPublicKey) kp.getPublic();
			ephemeralPrivateKey = kp.getPrivate();
			return true;
		}
	}

	/**
	 * Replaces any earlier DH agreement object. The key size depends only on export, so an
	 * exportable suite gets 512 bits and every other suite gets 2048.
	 */
	private void createEphemeralKey(boolean export) {

		boolean isStrong = !export;
		ephemeralKeyExchange = new DhKeyAgreement(isStrong);
		// export suites use a 512 bit key, all others a 2048 bit key
		ephemeralKeyExchange.generateKeyPair(sslContext.getSecureRandom(), (isStrong) ? 2048
				: 512);
	}

	/*
	 * Process incoming handshake messages.
	 */
	void processMessage(byte messageType, int messageLength)
			throws IOException {

		// Rejects a message whose type number is lower than the last one accepted. There are two
		// exceptions: after ClientKeyExchange nothing is rejected here, and CertificateVerify is
		// always let through. For example, a ClientHello (1) arriving after Certificate (11) fails
		// here.
		if (handshakeState > messageType && handshakeState != HandshakeMessage.TYPE_CLIENT_KEY_EXCHANGE
				&& messageType != HandshakeMessage.TYPE_CERTIFICATE_VERIFY) {
			throw new SSLProtocolException(
					xorDecode("")
							+ handshakeState + xorDecode("") + messageType);
		}

		switch (messageType) {
		case HandshakeMessage.TYPE_CLIENT_HELLO:
			// The parse starts at a marked point. The stream is then reset and skipped by the
			// declared length, so the next read begins just after this message however many bytes
			// the ClientHello parser consumed.
			inputBuffer.mark(messageLength);
			final ClientHello message = new ClientHello(
					inputBuffer, messageLength);
			inputBuffer.reset();
			inputBuffer.skip(messageLength);
			handleClientHello(message);
			break;
		case HandshakeMessage.TYPE_CERTIFICATE:
			// A client Certificate is an unexpected message when no client authentication was
			// asked for, so alert 10 is raised before the message is parsed.
			if (clientAuthMode == SSLEngineImpl.CLIENT_AUTH_NONE) {
				connection.fatal((byte) 10, xorDecode(""));
			}
			handleCertificateMessage(new CertificateMessage(
					inputBuffer));
			break;
		case HandshakeMessage.TYPE_CLIENT_KEY_EXCHANGE: {
			byte[] preMasterSecret;
			// Only the two RSA key exchange types decrypt an encrypted pre-master secret. Every
			// other suite, DHE or anonymous DH, reaches the agreement branch.
			if ((suiteType == CipherSuiteConstants.K_RSA)
					|| (suiteType == CipherSuiteConstants.K_RSA_EXPORT)) {
				final RsaClientKeyExchange rsaKeyExchange = new RsaClientKeyExchange(protocolVersion,
						clientHelloVersion, sslContext.getSecureRandom(),
						inputBuffer, messageLength, serverPrivateKey);
				preMasterSecret = decryptPreMasterSecret(rsaKeyExchange);
			} else {
				final DhClientKeyExchange dhKeyExchange = new DhClientKeyExchange(inputBuffer);
				preMasterSecret = agreePreMasterSecret(dhKeyExchange);
			}
			// In delegated mode the pre-master secret is handed to a task that derives the master
			// secret and zeroes it later. The break skips the inline derivation and the zeroing
			// below.
			if (delegateTasks) {
				// queue the master secret computation as a delegated task
				final DeferredClientKeyExchange clientKeyExchange = new DeferredClientKeyExchange(
						preMasterSecret);
				pendingTasks.put(xorDecode(""),
						clientKeyExchange);
				if (Debug.isOn(xorDecode(""))) {
					Debug.println(Debug.out, xorDecode(""));
				}
				break;
			}
			deriveMasterSecret(preMasterSecret);
			// Wipes the pre-master secret once the master secret has been derived from it, so it
			// does not stay in memory.
			Arrays.fill(preMasterSecret, (byte) 0);
			break;
		}
		case HandshakeMessage.TYPE_CERTIFICATE_VERIFY:
			handleCertificateVerify(new CertificateVerify(
					inputBuffer));
			break;
		case HandshakeMessage.TYPE_FINISHED:
			handleFinished(new Finished(protocolVersion,
					inputBuffer));
			break;
		default:
			throw new SSLProtocolException(
					xorDecode("")
							+ messageType);
		}

		// handshakeState only moves up, and never for CertificateVerify, so the order check above
		// compares against the highest message type seen so far.
		if ((handshakeState < messageType) &&
				(messageType != HandshakeMessage.TYPE_CERTIFICATE_VERIFY)) {
			handshakeState = messageType;
		}

	}

	/*
	 * ClientHello presents the server with a bunch of options, to
	 * which the server replies with a ServerHello listing the ones
	 * which this session will use.
	 */

	private void handleClientHello(ClientHello clientHello)
			throws IOException {

		if (debug != null && Debug.isOn(xorDecode(""))) {
			clientHello.print(System.out);
		}

		// Commits the bytes read so far before any reply is built.
		inputBuffer.commitMessage();

		final ServerHello serverHello = new ServerHello();

		// Use the highest version supported by both the server and
		// the client.
		clientHelloVersion = clientHello.protocolVersion;
		// Versions below MINIMUM are refused. Versions above MAXIMUM are lowered to MAXIMUM.
		// Anything in between is accepted unchanged, so a client offering a version newer than
		// MAXIMUM is answered with MAXIMUM.
		if (clientHelloVersion.value < ProtocolVersion.MINIMUM.value) {
			throw new SSLHandshakeException(
					xorDecode("")
							+ clientHelloVersion
							+ xorDecode(""));
		}
		final ProtocolVersion selectedVersion = clientHelloVersion.value <= ProtocolVersion.MAXIMUM.value ? clientHelloVersion
				: ProtocolVersion.MAXIMUM;
		setVersion(selectedVersion);
		serverHello.protocolVersion = protocolVersion;

		clientRandom = clientHello.random;
		// Fresh server random from the context's SecureRandom. Both randoms feed the signed key
		// exchange messages below.
		serverRandom = new Random(sslContext.getSecureRandom());
		serverHello.random = serverRandom;

		boolean secureRenegotiation;

		// First handshake on the connection. Support for secure renegotiation is detected from the
		// client's hello and recorded on the connection; when it is present, an empty extension is
		// echoed back. Without it, legacyHelloMode decides whether the handshake goes on or ends
		// with alert 40.
		if (!isRenegotiation) {
			secureRenegotiation = checkSecureRenegotiation(clientHello);
			connection.setSecureRenegotiation(secureRenegotiation);
			if (secureRenegotiation) {
				serverHello.extensions
						.add(ExtensionBlock.EMPTY);
			} else {
				if ((legacyHelloMode == LEGACY_HELLO_ACCEPTED)
						|| (legacyHelloMode == LEGACY_SERVER_REFUSED)) {
					if (debug != null &&
							Debug.isOn(xorDecode(""))) {
						System.out.println(xorDecode(""));
					}
				} else {
					if (debug != null &&
							Debug.isOn(xorDecode(""))) {
						System.out.println(xorDecode(""));
					}
					this.connection.fatal((byte) 40,
							xorDecode(""));
				}
			}
		} else {
			// With renegotiation disabled, every renegotiating hello ends in alert 40. At versions
			// of MAXIMUM or higher, warning 100 (no_renegotiation) is sent first.
			if (renegotiationMode == RENEGOTIATION_DISABLED) {
				if (this.protocolVersion.value >=
						ProtocolVersion.MAXIMUM.value) {
					connection.warning((byte) 100);
					connection.fatal((byte) 40,
							xorDecode(""));
				} else {
					connection.fatal((byte) 40,
							xorDecode(""));
				}
			}
			// The earlier handshake was secure. The signalling suite must not appear again, and
			// verifyRenegotiationInfo checks the client's extension. The reply carries both saved
			// verify data values.
			secureRenegotiation = connection.isSecureRenegotiation();
			if (secureRenegotiation) {
				if (clientHello.cipherSuites
						.contains(CipherSuite.EMPTY_RENEGO_SCSV)) {
					if (debug != null &&
							Debug.isOn(xorDecode(""))) {
						System.out.println(xorDecode(""));
					}
					connection.fatal((byte) 40,
							xorDecode(""));
				}
				verifyRenegotiationInfo(clientHello);
				final ExtensionBlock ext = new ExtensionBlock(
						connection.getClientVerifyData(), connection.getServerVerifyData());
				serverHello.extensions.add(ext);
			} else {
				// The earlier handshake was insecure. Outside secure-only mode, a client that now
				// sends the signalling suite or the extension is refused. In secure-only mode, any
				// insecure renegotiation is refused.
				if (renegotiationMode != RENEGOTIATION_SECURE_ONLY) {
					if (clientHello.cipherSuites
							.contains(CipherSuite.EMPTY_RENEGO_SCSV) ||
							clientHello.extensions
									.get(ExtensionType.RENEGOTIATION_INFO) != null) {
						connection.fatal((byte) 40,
								xorDecode(""));
					}
					if (debug != null &&
							Debug.isOn(xorDecode(""))) {
						System.out.println(xorDecode(""));
					}
				} else {
					if (debug != null &&
							Debug.isOn(xorDecode(""))) {
						System.out.println(xorDecode(""));
					}
					if (this.protocolVersion.value >=
							ProtocolVersion.MAXIMUM.value) {
						connection.warning((byte) 100);
						connection.fatal((byte) 40,
								xorDecode(""));
					} else {
						connection.fatal((byte) 40,
								xorDecode(""));
					}
				}
			}
		}

		// Cleared so that a null value below means no cached session was adopted and a full
		// handshake is needed.
		handshakeHash = null;
		SessionId sessionId = clientHello.sessionId;
		// An empty session id means the client is not trying to resume, so only the
		// insecure-renegotiation policy applies.
		if (sessionId.getLength() != 0) {
			final SessionCache cache = (SessionCache) sslContext.engineGetServerSessionContext();
			HandshakeHash cachedSession = cache.get(sessionId.getBytes());
			if (cachedSession == null) {
				resumingSession = false;
				if (isRenegotiation && !secureRenegotiation) {
					if (debug != null &&
							Debug.isOn(xorDecode(""))) {
						System.out.println(xorDecode(""));
					}
					checkInsecureRenegotiation();
				}
			}
			// During an insecure renegotiation, a session id other than the current connection's
			// one is never resumed, and the renegotiation policy is checked.
			if (!sessionId.equals(connection.getSessionId()) && isRenegotiation && !secureRenegotiation) {
				cachedSession = null;
				resumingSession = false;
				if (debug != null &&
						Debug.isOn(xorDecode(""))) {
					System.out.println(xorDecode(""));
				}
				checkInsecureRenegotiation();
			}
			// Resumption needs every test to pass: the session is rejoinable, it used the same
			// protocol version, it holds peer certificates when client authentication is on, and
			// its suite is enabled and offered by the client. Any failure leaves resumingSession
			// false.
			if (cachedSession != null) {
				if (cachedSession.isRejoinable()) {
					resumingSession = true;
				} else {
					resumingSession = false;
				}
				// the cached session must use the current protocol version
				if (resumingSession) {
					if (cachedSession.getProtocolVersion() != protocolVersion) {
						if (isRenegotiation && !secureRenegotiation
								&& debug != null
								&& Debug.isOn(xorDecode(""))) {
							System.out.println(xorDecode(""));
						}
						resumingSession = false;
					}
				}
				// with client authentication the cached session needs
				// the peer's certificates
				if (resumingSession
						&& clientAuthMode != SSLEngineImpl.CLIENT_AUTH_NONE) {
					try {
						// This call is used only for its exception. A session with no peer
						// certificates throws SSLPeerUnverifiedException, which turns off
						// resumption.
						cachedSession.getPeerCertificates();
					} catch (final SSLPeerUnverifiedException unverifiedException) {
						if (isRenegotiation && !secureRenegotiation
								&& debug != null
								&& Debug.isOn(xorDecode(""))) {
							System.out.println(xorDecode(""));
						}
						resumingSession = false;
					}
				}
				if (resumingSession) {
					final CipherSuite suite = cachedSession.getSuite();
					if (isSuiteEnabled(suite)
							&& clientHello.cipherSuites.contains(suite)) {
						if (isRenegotiation && !secureRenegotiation) {
							if (debug != null
									&& Debug.isOn(xorDecode(""))) {
								System.out.println(xorDecode(""));
							}
							checkInsecureResumption();
						}
						setCipherSuite(suite);
					} else {
						if (isRenegotiation && !secureRenegotiation
								&& debug != null
								&& Debug.isOn(xorDecode(""))) {
							System.out.println(xorDecode(""));
						}
						resumingSession = false;
					}
				}
				// The cached session becomes the session for this handshake, which skips suite
				// selection below.
				if (resumingSession) {
					handshakeHash = cachedSession;
					if (debug != null
							&& (Debug.isOn(xorDecode("")) || Debug
									.isOn(xorDecode("")))) {
						System.out.println(xorDecode("")
								+ handshakeHash);
					}
				} else {
					if (isRenegotiation && (!secureRenegotiation)) {
						if (debug != null && Debug.isOn(xorDecode(""))) {
							System.out.println(xorDecode(""));
						}
						checkInsecureRenegotiation();
					}
				}
			}
		} else {
			if (isRenegotiation && (!secureRenegotiation)) {
				if (debug != null && Debug.isOn(xorDecode(""))) {
					System.out.println(xorDecode(""));
				}
				checkInsecureRenegotiation();
			}
		}

		// Full handshake. In delegated mode, suite selection and session creation move into a
		// DeferredClientHello. The method then returns with pendingType 2 and without writing
		// ServerHello; unwrapRecord finishes the flight.
		if (handshakeHash == null) {
			if (!ready) {
				throw new SSLException(xorDecode(""));
			}
			if (this.delegateTasks) {
				final DeferredClientHello deferredClientHello = new DeferredClientHello(
						clientHello, serverHello,
						selectedVersion);
				pendingTasks.put(xorDecode(""),
						deferredClientHello);
				pendingType = 2;
				if (Debug.isOn(xorDecode(""))) {
					Debug.println(Debug.out, xorDecode(""));
				}
				return;
			}
			// Sets cipherSuite and the key fields, then creates a session bound to the peer host
			// and port.
			selectCipherSuite(clientHello, selectedVersion);
			handshakeHash = new HandshakeHash(protocolVersion,
					cipherSuite, sslContext.getSecureRandom(),
					connection.getPeerHost(), connection.getPort());
		}
		// The ServerHello fields come from the session, so a resumed handshake repeats the cached
		// session id and compression.
		serverHello.cipherSuite = cipherSuite;
		serverHello.sessionId = handshakeHash.getSessionId();
		serverHello.compressionMethod = handshakeHash.getCompression();
		if (debug != null && Debug.isOn(xorDecode(""))) {
			serverHello.print(System.out);
			System.out.println(xorDecode("")
					+ handshakeHash.getSuite());
		}
		serverHello.writeTo(outputBuffer);
		// Resumption is an abbreviated handshake. Keys come from the cached master secret and the
		// server sends its Finished at once. Passing true leaves handshakeState open until the
		// client's Finished arrives.
		if (resumingSession) {
			if (delegateTasks) {
				final KeyDerivationTask keyDerivationTask = new KeyDerivationTask(
						handshakeHash.getMasterSecret());
				pendingTasks.put(xorDecode(""),
						keyDerivationTask);
				pendingType = 3;
				if (Debug.isOn(xorDecode(""))) {
					Debug.println(Debug.out, xorDecode(""));
				}
				return;
			}
			// derive the keyblock.
			deriveKeyBlock(handshakeHash.getMasterSecret());
			sendFinished(true);
			return;
		}
		// it is not a resumption:
		// perform the full handshake
		if (suiteType != CipherSuiteConstants.K_DH_ANON) {
			if (serverCertChain == null) {
				throw new RuntimeException(
						xorDecode(""));
			}
			final CertificateMessage serverCert = new CertificateMessage(
					serverCertChain);
			handshakeHash.setLocalCertificates(serverCertChain);
			if (debug != null && Debug.isOn(xorDecode(""))) {
				serverCert.print(System.out);
			}
			serverCert.writeTo(outputBuffer);
		} else {
			// anonymous suites send no certificate
			if (serverCertChain != null) {
				throw new RuntimeException(
						xorDecode(""));
			}
		}

		// The key exchange message depends on the suite type. Plain RSA sends one only when the
		// second selection pass chose an ephemeral key. RSA_EXPORT sends one when that happened or
		// the certificate key is over 512 bits: a 1024-bit key sends it, a 512-bit key does not.
		// DHE sends signed parameters, anonymous DH sends unsigned ones.
		ServerKeyExchange serverKeyExchange = null;

		if (suiteType == CipherSuiteConstants.K_RSA) {
			if (exportKeyUsed == false) {
				serverKeyExchange = null;
			} else {
				try {
					serverKeyExchange = new ServerRSAKeyExchange(
							ephemeralPublicKey, serverPrivateKey,
							clientRandom, serverRandom, sslContext.getSecureRandom());
					// From here on the client encrypts to the ephemeral public key, so decryption
					// must use the ephemeral private key.
					serverPrivateKey = ephemeralPrivateKey;
				} catch (final GeneralSecurityException e) {
					throwSSLException(
							xorDecode(""),
							e);
					serverKeyExchange = null;
				}
			}
		} else if (suiteType == CipherSuiteConstants.K_RSA_EXPORT) {
			final PublicKey pubKey = serverCertChain[0]
					.getPublicKey();
			if (exportKeyUsed == true
					|| ((RSAPublicKey) pubKey).getModulus().bitLength() > 512) {
				try {
					serverKeyExchange = new ServerRSAKeyExchange(
							ephemeralPublicKey, serverPrivateKey,
							clientRandom, serverRandom, sslContext.getSecureRandom());
					serverPrivateKey = ephemeralPrivateKey;
				} catch (final GeneralSecurityException e) {
					throwSSLException(
							xorDecode(""),
							e);
					serverKeyExchange = null;
				}
			} else {
				// a certificate key of at most 512 bits is used directly
				serverKeyExchange = null;
			}
		} else if ((suiteType == CipherSuiteConstants.K_DHE_DSS)
				|| (suiteType == CipherSuiteConstants.K_DHE_RSA)) {
			try {
				// The DH parameters are signed with the server's certificate key over both
				// randoms.
				serverKeyExchange = new ServerDHKeyExchange(
						ephemeralKeyExchange,
						serverPrivateKey, clientRandom.randomBytes,
						serverRandom.randomBytes, sslContext.getSecureRandom());
			} catch (final GeneralSecurityException e) {
				throwSSLException(xorDecode(""),
						e);
				serverKeyExchange = null;
			}
		} else if (suiteType == CipherSuiteConstants.K_DH_ANON) {
			serverKeyExchange = new ServerDHKeyExchange(
					ephemeralKeyExchange);
		} else {
			// Any key exchange type not listed above is rejected as a RuntimeException.
			throw new RuntimeException(
					xorDecode("")
							+ suiteType);
		}
		if (serverKeyExchange != null) {
			if (debug != null && Debug.isOn(xorDecode(""))) {
				serverKeyExchange.print(System.out);
			}
			serverKeyExchange.writeTo(outputBuffer);
		}

		/*
		 * The server may request its client provide a certificate. We
		 * may only skip this if the cipher suite is anonymous.
		 */
		if ((clientAuthMode != SSLEngineImpl.CLIENT_AUTH_NONE)
				&& (suiteType != CipherSuiteConstants.K_DH_ANON)) {
			final X509Certificate[] certList = sslContext.getX509TrustManager()
					.getAcceptedIssuers();

			final CertificateRequest certificateRequest = new CertificateRequest(
					certList, suiteType);

			if (debug != null && Debug.isOn(xorDecode(""))) {
				certificateRequest.print(System.out);
			}

			certificateRequest.writeTo(outputBuffer);
		}

		// now no more data to be sent
		final ServerHelloDone serverHelloDone = new ServerHelloDone();
		if (debug != null && Debug.isOn(xorDecode(""))) {
			serverHelloDone.print(System.out);
		}

		serverHelloDone.writeTo(outputBuffer);
		outputBuffer.flush();
	}

	/**
	 * Select the first usable cipher suite from the client's list. The
	 * second pass only allows suites that use an ephemeral RSA key.
	 */
	private void selectCipherSuite(ClientHello clientHello,
			ProtocolVersion protocolVersion) throws IOException {
		// Walks the client's suites in the client's order, at most twice. Pass one (keyCheck true)
		// needs a certificate key that fits the suite. Pass two accepts only RSA suites using an
		// ephemeral RSA key and anonymous DH. When clientAuthMode is NEED, anonymous DH is skipped
		// on both passes. If neither pass finds a suite, alert 40 is raised.
		int passes = 0;
		boolean keyCheck = true;
		while (passes <= 1) {
			final Iterator i = clientHello.cipherSuites.iterator();
			while (i.hasNext()) {
				final CipherSuite ourSuite = (CipherSuite) i.next();
				if (isSuiteUsable(ourSuite, protocolVersion)
						&& ((this.clientAuthMode != SSLEngineImpl.CLIENT_AUTH_NEED) ||
						(ourSuite.keyExchange !=
						CipherSuiteConstants.K_DH_ANON))) {
					if (tryCipherSuite(ourSuite, keyCheck)) {
						return;
					}
				}
			}
			passes++;
			keyCheck = false;
		}
		connection.fatal((byte) 40, xorDecode(""));
	}

	/**
	 * Check if a ciphersuite can be used and set up the keys it needs.
	 **/
	boolean tryCipherSuite(CipherSuite ourSuite, boolean checkKeys) {
		// When resuming, the cached suite is already set, so the key fields are left as they are.
		if (this.resumingSession) {
			return true;
		}
		final CipherSuite.KeyExchange keyExchange = ourSuite.keyExchange;
		// Clears every key field on each attempt, so nothing from a rejected suite carries over to
		// the one finally chosen.
		serverPrivateKey = null;
		serverCertChain = null;
		ephemeralKeyExchange = null;
		ephemeralPrivateKey = null;
		ephemeralPublicKey = null;
		if (checkKeys) {
			if ((keyExchange == CipherSuiteConstants.K_RSA)
					|| (keyExchange == CipherSuiteConstants.K_RSA_EXPORT)
					|| (keyExchange == CipherSuiteConstants.K_DHE_RSA)) {
				if (!loadServerKeyAndChain(xorDecode(""))) {
					return false;
				}
				if (keyExchange == CipherSuiteConstants.K_RSA_EXPORT) {
					final PublicKey pubKey = serverCertChain[0].getPublicKey();
					if (pubKey instanceof RSAPublicKey) {
						// An export suite whose certificate key is over 512 bits needs an extra
						// ephemeral RSA pair. A key of 512 bits or less is used directly. A
						// non-RSA certificate key rejects the suite.
						if (((RSAPublicKey) pubKey).getModulus().bitLength() > 512) {
							if (!generateKeyPair(ourSuite.exportable)) {
								return false;
							}
						}
					} else {
						return false;
					}
				} else if (keyExchange == CipherSuiteConstants.K_DHE_RSA) {
					createEphemeralKey(ourSuite.exportable);
				}
			} else if (keyExchange == CipherSuiteConstants.K_DHE_DSS) {
				if (!loadServerKeyAndChain(xorDecode(""))) {
					return false;
				}
				createEphemeralKey(ourSuite.exportable);
			} else if (keyExchange == CipherSuiteConstants.K_DH_ANON) {
				createEphemeralKey(ourSuite.exportable);
			} else {
				throw new RuntimeException(
						xorDecode("")
								+ ourSuite);
			}
		} else {
			// Second pass. RSA and RSA_EXPORT suites need a certificate and an ephemeral RSA pair,
			// and exportKeyUsed makes the key exchange code send that ephemeral key. Any other
			// type is refused here.
			if ((keyExchange == CipherSuiteConstants.K_RSA)
					|| (keyExchange == CipherSuiteConstants.K_RSA_EXPORT)
					|| (keyExchange == CipherSuiteConstants.K_DH_ANON)) {
				if (keyExchange == CipherSuiteConstants.K_DH_ANON) {
					createEphemeralKey(ourSuite.exportable);
				} else {
					if (!loadServerKeyAndChain(xorDecode(""))) {
						return false;
					}
					if (!generateKeyPair(ourSuite.exportable)) {
						return false;
					}
					exportKeyUsed = true;
				}
			} else {
				return false;
			}
		}
		setCipherSuite(ourSuite);
		return true;
	}

	/**
	 * Asks the key manager for an alias with null issuers and socket. The alias must yield a
	 * private key and a non-empty chain, and both the private key and the leaf's public key must
	 * report exactly the requested algorithm name. The fields are written only when all checks
	 * pass.
	 */
	private boolean loadServerKeyAndChain(String algorithm) {

		final X509KeyManager km = sslContext.getX509KeyManager();

		final String alias = km
				.chooseServerAlias(algorithm, null, null);
		if (alias == null) {
			return false;
		}
		final PrivateKey pk = km.getPrivateKey(alias);
		if (pk == null) {
			return false;
		}
		final X509Certificate[] x509Certs = km
				.getCertificateChain(alias);
		if (x509Certs == null || x509Certs.length == 0) {
			return false;
		}
		final PublicKey publicKey = x509Certs[0].getPublicKey();
		if (!(pk.getAlgorithm().equals(algorithm) && publicKey
				.getAlgorithm().equals(algorithm))) {
			return false;
		}
		serverPrivateKey = pk;
		serverCertChain = x509Certs;
		return true;
	}

	/*
	 * Diffie-Hellman key exchange: the peer's public value is handed
	 * to the key agreement, which yields the pre-master secret.
	 */
	private byte[] agreePreMasterSecret(DhClientKeyExchange keyExchange)
			throws IOException {

		if (debug != null && Debug.isOn(xorDecode(""))) {
			keyExchange.print(System.out);
		}

		// The client's public value completes the agreement set up by createEphemeralKey, so that
		// method must have run for the chosen suite.
		return ephemeralKeyExchange
				.getAgreedSecret(keyExchange.getPublicValue());
	}

	/*
	 * Read a Certificate Verify message and check its signature over
	 * the handshake messages.
	 */
	private void handleCertificateVerify(CertificateVerify mesg)
			throws IOException {

		if (debug != null && Debug.isOn(xorDecode(""))) {
			mesg.print(System.out);
		}

		try {
			// The signature is checked against the public key of the first certificate that
			// handleCertificateMessage stored in the session.
			final X509Certificate[] peerChain = handshakeHash
					.getPeerCertificates();
			final PublicKey publicKey = peerChain[0].getPublicKey();

			if (!delegateTasks) {
				if (!mesg.verify(protocolVersion, cipherState,
						publicKey, handshakeHash.getMasterSecret())) {
					connection.fatal((byte) 42,
							xorDecode(""));
				}
			} else {
				// In delegated mode the master secret may not exist yet. While the key exchange
				// task is still at state 0, a CertVerifyCheck holding the current digests is
				// stored for later; otherwise the check runs now.
				final DeferredClientKeyExchange deferredStep = (DeferredClientKeyExchange) pendingTasks
						.get(xorDecode(""));
				if (deferredStep.getState() == 0) {
					// the master secret is not ready yet, verify later
					final CertVerifyCheck certVerifyCheck = new CertVerifyCheck(
							mesg, this.cipherState, publicKey);
					pendingDeferred.put(xorDecode(""),
							certVerifyCheck);
					if (Debug.isOn(xorDecode(""))) {
						Debug.println(Debug.out, xorDecode(""));
					}
				} else {
					if (!mesg.verify(protocolVersion, cipherState,
							publicKey, handshakeHash.getMasterSecret())) {
						connection.fatal((byte) 42,
								xorDecode(""));
					}
				}
			}
		} catch (final GeneralSecurityException e) {
			// A signature failure is reported as alert 42, the same alert used when the check
			// returns false.
			connection.fatal((byte) 42,
					xorDecode(""), e);
		}

		// reset the flag for client certificate
		clientCertReceived = false;
	}

	/*
	 * Read a "Finished" message from the client.
	 */
	private void handleFinished(Finished mesg)
			throws IOException {

		if (debug != null && Debug.isOn(xorDecode(""))) {
			mesg.print(System.out);
		}

		// With NEED, this call throws SSLPeerUnverifiedException when the session has no client
		// chain, which ends the handshake.
		if (clientAuthMode == SSLEngineImpl.CLIENT_AUTH_NEED) {
			// We need at least a cert chain here.
			handshakeHash.getPeerCertificates();
		}

		// A flag still set here means the client sent a certificate but no CertificateVerify, so
		// the handshake fails.
		if (this.clientCertReceived) {
			connection.fatal((byte) 40,
					xorDecode(""));
		}

		// The client's verify data is stored before the result is checked, for later
		// renegotiation_info use. In delegated mode the method then returns: pendingType 20 marks
		// a resumption as complete, because the server's Finished went first, and pendingType 19
		// lets unwrapRecord send the server's Finished.
		if (handshakeHash.getMasterSecret() != null) {
			final boolean verified = mesg.verify(protocolVersion,
					this.cipherState, Finished.SENDER_CLIENT,
					handshakeHash.getMasterSecret());
			connection.setClientVerifyData(mesg.getVerifyData());
			if (!verified) {
				connection.fatal((byte) 40,
						xorDecode(""));
			}
			if (delegateTasks) {
				if (resumingSession) {
					pendingType = 20;
					handshakeHash.setLastAccessedTime(System.currentTimeMillis());
				} else {
					pendingType = 19;
				}
				return;
			}
		} else {
			// The master secret is still being derived by a task, so the Finished check is
			// deferred and run from unwrapRecord or wrapRecord at pendingType 19.
			if (delegateTasks) {
				final FinishedCheck finishedCheck = new FinishedCheck(
						mesg);
				pendingDeferred.put(xorDecode(""),
						finishedCheck);
				pendingType = 19;
				if (Debug.isOn(xorDecode(""))) {
					Debug.println(Debug.out, xorDecode(""));
				}
				return;
			}

			connection.fatal((byte) 40,
					xorDecode(""));
		}
		// In a full handshake the server's Finished follows the client's. In a resumption it was
		// already sent.
		if (!resumingSession) {
			inputBuffer.commitMessage();
			sendFinished(false);
		}
		handshakeHash.setLastAccessedTime(System.currentTimeMillis());
		// Only new sessions that can be rejoined are cached. A resumed session is already in the
		// cache and only its access time changes.
		if ((resumingSession == false) && handshakeHash.isRejoinable()) {
			final SessionCache cache = (SessionCache) sslContext.engineGetServerSessionContext();
			cache.put(handshakeHash);
			if (debug != null && Debug.isOn(xorDecode(""))) {
				System.out.println(xorDecode("")
						+ handshakeHash);
			}
		} else if ((resumingSession == false) && debug != null &&
				Debug.isOn(xorDecode(""))) {
			System.out
					.println(xorDecode("")
							+ handshakeHash);
		}
	}

	private void sendFinished(boolean scheduledCompletion)
			throws IOException {

		// Flushes pending handshake output before Finished is built and sent.
		outputBuffer.flush();

		final Finished outMsg = new Finished(protocolVersion,
				this.cipherState, Finished.SENDER_SERVER,
				handshakeHash.getMasterSecret());
		// The server's verify data is kept on the connection for the renegotiation_info extension
		// of a later handshake.
		connection.setServerVerifyData(outMsg.getVerifyData());
		sendFinishedMessage(outMsg);

		// The handshake is marked finished (20) unless this is the resumption case with
		// scheduledCompletion set. There the server's Finished comes first and the client's is
		// still awaited. Example: full handshake calls false, so the state becomes 20; resumption
		// calls true, so the state is unchanged.
		if (!scheduledCompletion || !this.resumingSession) {
			handshakeState = 20;
		}
	}

	HandshakeMessage createHelloMessage() {
		// The server starts renegotiation by asking the client for a new ClientHello.
		return new HelloRequest();
	}

	/*
	 * Handles an alert received from the client; a missing client
	 * certificate is only tolerated when authentication was requested.
	 */
	void receivedAlert(byte alertDescription)
			throws SSLProtocolException, IOException {

		final String description = Alerts.describe(alertDescription);

		if (debug != null && Debug.isOn(xorDecode(""))) {
			System.out.println(xorDecode("")
					+ description);
		}

		// Alert 41 (no_certificate) is tolerated only with WANT. With NEED it raises alert 40. In
		// every other case, including all other alerts and mode NONE, an SSLProtocolException
		// naming the alert is thrown.
		if (alertDescription == 41) {
			if (clientAuthMode == SSLEngineImpl.CLIENT_AUTH_WANT) {
				return;
			}
			if (clientAuthMode == SSLEngineImpl.CLIENT_AUTH_NEED) {
				connection.fatal((byte) 40,
						xorDecode(""));
			}
		}
		throw new SSLProtocolException(
				xorDecode("")
						+ description);
	}

	/*
	 * RSA key exchange: the pre-master secret was encrypted by the
	 * client with the server's public key.
	 */
	private byte[] decryptPreMasterSecret(RsaClientKeyExchange keyExchange)
			throws IOException {

		if (debug != null && Debug.isOn(xorDecode(""))) {
			keyExchange.print(System.out);
		}

		// The RsaClientKeyExchange constructor already decrypted the secret with serverPrivateKey,
		// so this only returns it.
		return keyExchange.preMasterSecret;
	}

	private void handleCertificateMessage(CertificateMessage mesg)
			throws IOException {

		if (debug != null && Debug.isOn(xorDecode(""))) {
			mesg.print(System.out);
		}

		final X509Certificate[] peerCerts = mesg.getCertificates();

		// An empty chain is accepted only with WANT. When clientIdentityCheck is on, a
		// renegotiation fails if the earlier handshake had a client certificate, and a first
		// handshake records that there was none. Any other mode raises alert 40.
		if (peerCerts.length == 0) {
			if (clientAuthMode == SSLEngineImpl.CLIENT_AUTH_WANT) {
				if (clientIdentityCheck) {
					if (isRenegotiation) {
						if (connection.getPeerCertificateDigest() != null) {
							connection.fatal((byte) 40,
									xorDecode(""));
						}
					} else {
						connection.setPeerCertificateDigest(null);
					}
				}
				return;
			}
			connection.fatal((byte) 40,
					xorDecode(""));
		}

		// Identity across renegotiations is tracked through a digest of the leaf certificate's
		// encoding. A renegotiation must present the same leaf, compared with
		// MessageDigest.isEqual; a first handshake stores the digest.
		if (clientIdentityCheck) {
			final MessageDigest sha = CryptoProviders.createMessageDigest();
			byte[] certHash = null;

			try {
				// hash of the client's certificate
				certHash = sha.digest(peerCerts[0]
						.getEncoded());
			} catch (final CertificateEncodingException cee) {
				connection.fatal((byte) 40,
						xorDecode(""));
			}

			if (isRenegotiation) {
				if (connection.getPeerCertificateDigest() == null ||
						!MessageDigest.isEqual(
								connection.getPeerCertificateDigest(),
								certHash)) {
					// the client must present the same certificate
					// as before
					connection.fatal((byte) 40,
							xorDecode(""));
				}
			} else {
				// remember the new cert for later
				connection.setPeerCertificateDigest(certHash);
			}
		}

		// ask the trust manager to verify the chain
		if (delegateTasks) {
			final DeferredCertificateCheck certificateCheck = new DeferredCertificateCheck(
					peerCerts);
			pendingTasks.put(xorDecode(""),
					certificateCheck);
			if (Debug.isOn(xorDecode(""))) {
				Debug.println(Debug.out, xorDecode(""));
			}
		} else {
			final X509TrustManager tm = sslContext.getX509TrustManager();
			if (debug != null && Debug.isOn(xorDecode(""))) {
				System.out.println(xorDecode("")
						+ tm.getClass().getName());
			}
			try {
				// find out the key type first.
				final PublicKey publicKey = peerCerts[0]
						.getPublicKey();

				String keyAlgorithm;

				if (publicKey instanceof RSAPublicKey) {
					keyAlgorithm = xorDecode("");
				} else if (publicKey instanceof DSAPublicKey) {
					keyAlgorithm = xorDecode("");
				} else {
					keyAlgorithm = xorDecode("");
				}
				tm.checkClientTrusted(peerCerts, keyAlgorithm);
			} catch (final CertificateException ce) {
				// Exception messages containing certain text become alert 45 or 44
				// (certificate_expired or certificate_revoked in TLS numbering). Any other failure
				// becomes 46.
				final String msg = ce.getMessage();
				if (msg != null) {
					if ((msg.indexOf(xorDecode("")) != -1) ||
							(msg.indexOf(xorDecode("")) != -1)) {
						connection.fatal((byte) 45, ce);
					}
					if (msg.indexOf(xorDecode("")) != -1) {
						connection.fatal((byte) 44, ce);
					}
				}
				connection.fatal((byte) 46, ce);
			}
		}
		// The chain is stored in the session and the flag is set even when the trust check is
		// still queued as a task.
		clientCertReceived = true;
		handshakeHash.setPeerCertificates(peerCerts);
	}

	private void checkInsecureRenegotiation() throws IOException {

		// Only UNSAFE_ALLOWED lets an insecure renegotiation go on. Otherwise alert 40 is raised,
		// preceded by warning 100 at versions of MAXIMUM or higher.
		if (this.renegotiationMode == RENEGOTIATION_UNSAFE_ALLOWED) {
			if (debug != null && Debug.isOn(xorDecode(""))) {
				System.out
						.println(xorDecode(""));
			}
		} else {
			if (debug != null && Debug.isOn(xorDecode(""))) {
				System.out.println(xorDecode(""));
			}
			if (this.protocolVersion.value >= ProtocolVersion.MAXIMUM.value) {
				connection.warning((byte) 100);
				connection.fatal((byte) 40, xorDecode(""));
			} else {
				connection.fatal((byte) 40, xorDecode(""));
			}
		}
	}

	private void checkInsecureResumption() throws IOException {

		// Same policy as checkInsecureRenegotiation, except that UNSAFE_RESUME also permits
		// resuming a session.
		if ((this.renegotiationMode == RENEGOTIATION_UNSAFE_ALLOWED) ||
				(this.renegotiationMode == RENEGOTIATION_UNSAFE_RESUME)) {
			if (debug != null && Debug.isOn(xorDecode(""))) {
				System.out.println(xorDecode(""));
			}
		} else {
			if (debug != null && Debug.isOn(xorDecode(""))) {
				System.out.println(xorDecode(""));
			}
			if (this.protocolVersion.value >= ProtocolVersion.MAXIMUM.value) {
				connection.warning((byte) 100);
				connection.fatal((byte) 40, xorDecode(""));
			} else {
				connection.fatal((byte) 40, xorDecode(""));
			}
		}
	}

	private boolean checkSecureRenegotiation(ClientHello clientHello)
			throws IOException {

		boolean secureRenegotiation = false;

		// On a first handshake, the signalling suite or an empty renegotiation_info extension each
		// mark the client as supporting secure renegotiation. A non-empty extension raises alert
		// 40. If neither is present, the result is false.
		if (clientHello.cipherSuites.contains(CipherSuite.EMPTY_RENEGO_SCSV)) {
			secureRenegotiation = true;
		}

		final ExtensionBlock renegoInfo = (ExtensionBlock) clientHello.extensions
				.get(ExtensionType.RENEGOTIATION_INFO);

		if (renegoInfo == null) {
			return secureRenegotiation;
		}
		// on an initial handshake the extension must be empty
		if (renegoInfo.length == 0) {
			secureRenegotiation = true;
		} else {
			if (debug != null &&
					Debug.isOn(xorDecode(""))) {
				System.out.println(xorDecode(""));
			}
			connection.fatal((byte) 40,
					xorDecode(""));
		}
		return secureRenegotiation;

	}

	ProtoSSLEngineResult.Status unwrapRecord() throws IOException {

		ProtoSSLEngineResult.Status status = null;

		// Resumes the delegated flight at pendingType. Cases fall through, so one call can write
		// ServerHello, Certificate, key exchange and ServerHelloDone once their tasks are done. It
		// returns HS_NEED_TASK wherever a task is still outstanding, and null for an unlisted
		// pendingType.
		switch (pendingType) {

		case 2: {
			// pendingType 2 waits for the DeferredClientHello. Its chosen suite and new session
			// then fill in the ServerHello that handleClientHello left incomplete.
			if (!checkPendingTask(xorDecode(""))) {
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			}
			// complete the ServerHello with the values chosen by the
			// deferred task
			final DeferredClientHello deferredClientHello = (DeferredClientHello) pendingTasks
					.get(xorDecode(""));
			final ServerHello serverHello = deferredClientHello.getServerHello();
			serverHello.cipherSuite = cipherSuite;
			serverHello.sessionId = handshakeHash.getSessionId();
			serverHello.compressionMethod = handshakeHash.getCompression();

			if (Debug.isOn(xorDecode(""))) {
				Debug.print(Debug.out, xorDecode(""));
				serverHello.print(System.out);
			}
			serverHello.writeTo(outputBuffer);
			pendingType = 11;
		}
		// fall through
		case 11: {
			// Repeats handleClientHello's Certificate and key exchange logic for the delegated
			// path, so both copies must change together.
			if (suiteType != CipherSuiteConstants.K_DH_ANON) {
				if (serverCertChain == null) {
					throw new RuntimeException(
							xorDecode(""));
				}
				final CertificateMessage serverCert = new CertificateMessage(
						serverCertChain);
				handshakeHash.setLocalCertificates(serverCertChain);
				if (Debug.isOn(xorDecode(""))) {
					Debug.print(Debug.out,
							xorDecode(""));
					serverCert.print(System.out);
				}
				serverCert.writeTo(outputBuffer);
			} else {
				// anonymous suites send no certificate
				if (serverCertChain != null) {
					throw new RuntimeException(
							xorDecode(""));
				}
			}

			ServerKeyExchange serverKeyExchange = null;
			if (suiteType == CipherSuiteConstants.K_RSA) {
				if (exportKeyUsed == false) {
					serverKeyExchange = null;
				} else {
					try {
						serverKeyExchange = new ServerRSAKeyExchange(
								ephemeralPublicKey,
								serverPrivateKey, clientRandom,
								serverRandom, sslContext.getSecureRandom());
						serverPrivateKey = ephemeralPrivateKey;
					} catch (final GeneralSecurityException e) {
						throwSSLException(
								xorDecode(""),
								e);
						serverKeyExchange = null;
					}
				}
			} else if (suiteType == CipherSuiteConstants.K_RSA_EXPORT) {
				final PublicKey pubKey = serverCertChain[0]
						.getPublicKey();
				if (exportKeyUsed == true
						|| ((RSAPublicKey) pubKey).getModulus().bitLength() > 512) {
					try {
						serverKeyExchange = new ServerRSAKeyExchange(
								ephemeralPublicKey, serverPrivateKey,
								clientRandom, serverRandom, sslContext.getSecureRandom());
						serverPrivateKey = ephemeralPrivateKey;
					} catch (final GeneralSecurityException e) {
						throwSSLException(
								xorDecode(""),
								e);
						serverKeyExchange = null;
					}
				} else {
					// a certificate key of at most 512 bits is used
					// directly
					serverKeyExchange = null;
				}
			} else if ((suiteType == CipherSuiteConstants.K_DHE_DSS)
					|| (suiteType == CipherSuiteConstants.K_DHE_RSA)) {
				try {
					serverKeyExchange = new ServerDHKeyExchange(
							ephemeralKeyExchange, serverPrivateKey,
							clientRandom.randomBytes, serverRandom.randomBytes,
							sslContext.getSecureRandom());
				} catch (final GeneralSecurityException e) {
					throwSSLException(xorDecode(""),
							e);
					serverKeyExchange = null;
				}
			} else if (suiteType == CipherSuiteConstants.K_DH_ANON) {
				serverKeyExchange = new ServerDHKeyExchange(
						ephemeralKeyExchange);
			} else {
				throw new RuntimeException(
						xorDecode("")
								+ suiteType);
			}
			if (serverKeyExchange != null) {
				if (Debug.isOn(xorDecode(""))) {
					Debug.print(Debug.out, xorDecode(""));
					serverKeyExchange.print(System.out);
				}

				serverKeyExchange.writeTo(outputBuffer);
			}

			pendingType = 12;
		}
		// fall through
		case 12: {
			if ((clientAuthMode != SSLEngineImpl.CLIENT_AUTH_NONE)
					&& (suiteType != CipherSuiteConstants.K_DH_ANON)) {
				// The issuer list comes from the DeferredIssuerList that DeferredClientHello
				// queued when client authentication applies. Writing waits until that task reaches
				// state 1.
				final DeferredStep issuerTask = (DeferredStep) pendingTasks
						.get(xorDecode(""));
				if (issuerTask.getState() != 1) {
					return ProtoSSLEngineResult.Status.HS_NEED_TASK;
				}
				final CertificateRequest certificateRequest = new CertificateRequest(
						((DeferredIssuerList) issuerTask).getAcceptedIssuers(), suiteType);

				if (Debug.isOn(xorDecode(""))) {
					Debug.print(Debug.out, xorDecode(""));
					certificateRequest.print(System.out);
				}

				certificateRequest.writeTo(outputBuffer);
			}
			final ServerHelloDone serverHelloDone = new ServerHelloDone();

			if (Debug.isOn(xorDecode(""))) {
				Debug.print(Debug.out, xorDecode(""));
				serverHelloDone.print(System.out);
			}

			serverHelloDone.writeTo(outputBuffer);
			outputBuffer.flush();
			// The flight is complete. pendingType 14 waits for the client's messages.
			pendingType = 14;
			// now no more data to be sent
			status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
			break;
		}

		// Resumption path from handleClientHello. ServerHello is flushed, then the server's
		// Finished is sent at case 18 once the key derivation task has run.
		case 3: {
			outputBuffer.flush();
			pendingType = 18;
			if (checkPendingTask(xorDecode(""))) {
				return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
			}
			return ProtoSSLEngineResult.Status.HS_NEED_TASK;
		}

		case 14: {
			// With no task pending, more client input is needed. With one pending, control falls
			// into case 18, which sends the server's Finished once that task is no longer at state
			// 0.
			if (getPendingTask() == null) {
				return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
			}
		}
		// fall through
		case 18: {
			if (((DeferredStep) pendingTasks.get(xorDecode(""))).getState() == 0) {
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			}
			sendFinished(true);
			status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
			pendingType = 19;
			break;
		}

		case 19: {
			// A resumption at 19 is still waiting for the client's Finished. A full handshake
			// first runs the deferred CertificateVerify and Finished checks, then sends the
			// server's Finished, caches the session and reports HS_FINISHED.
			if (resumingSession) {
				return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
			}
			if (getPendingTask() != null) {
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			}
			final Object deferredCertCheck = pendingDeferred
					.get(xorDecode(""));
			if (deferredCertCheck != null) {
				final boolean certVerifyResult = ((CertVerifyCheck) deferredCertCheck)
						.verify();
				pendingDeferred.remove(xorDecode(""));
				if (!certVerifyResult) {
					connection.fatal((byte) 42,
							xorDecode(""));
				}
			}

			final Object deferredFinishedCheck = pendingDeferred
					.get(xorDecode(""));
			if (deferredFinishedCheck != null) {
				final boolean finishedCheckResult = ((FinishedCheck) deferredFinishedCheck)
						.verify();
				pendingDeferred.remove(xorDecode(""));
				if (!finishedCheckResult) {
					connection.fatal((byte) 40,
							xorDecode(""));
				}
			}
			inputBuffer.commitMessage();
			sendFinished(false);
			handshakeHash.setLastAccessedTime(System.currentTimeMillis());
			if ((resumingSession == false) && handshakeHash.isRejoinable()) {
				final SessionCache cache = (SessionCache) sslContext.engineGetServerSessionContext();
				cache.put(handshakeHash);
				if (Debug.isOn(xorDecode(""))) {
					Debug.println(Debug.out,
							xorDecode("")
									+ handshakeHash);
				}
			} else if ((resumingSession == false) &&
					Debug.isOn(xorDecode(""))) {
				Debug.println(Debug.out,
						xorDecode("")
								+ handshakeHash);
			}
			status = ProtoSSLEngineResult.Status.HS_FINISHED;
			pendingType = 20;
			break;
		}

		default:
			break;
		}

		return status;
	}

	ProtoSSLEngineResult.Status wrapRecord() throws IOException {

		ProtoSSLEngineResult.Status status;

		// Reports the next engine step from pendingType without writing messages. The only side
		// effects are the deferred checks at 14 and 19.
		if (isIncomplete()) {
			status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		} else {
			switch (pendingType) {

			case -1: {
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;
			}

			case 2:
			case 11:
			case 12: {
				if (getPendingTask() != null) {
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
				} else {
					status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				}
				break;
			}
			case 3: {
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;
			}
			// handshakeState holds the last client message type. After 1, 11 or 16 more input is
			// expected. After 15 (CertificateVerify) the deferred signature check is run now,
			// because the master secret exists by then.
			case 14: {
				if (getPendingTask() != null) {
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
				} else if (handshakeState == 1) {
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				} else if (handshakeState == 11) {
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				} else if (handshakeState == 16) {
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				} else if (handshakeState == 15) {
					final Object deferredCertCheck = pendingDeferred
							.get(xorDecode(""));
					if (deferredCertCheck != null) {
						final boolean certVerifyResult = ((CertVerifyCheck) deferredCertCheck)
								.verify();
						pendingDeferred.remove(xorDecode(""));
						if (!certVerifyResult) {
							connection.fatal((byte) 42,
									xorDecode(""));
						}
					}
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				} else {
					status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				}
				break;
			}
			case 18: {
				if (getPendingTask() != null) {
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
				} else {
					status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				}
				break;
			}
			// A full handshake verifies any deferred client Finished before asking for a wrap, so
			// the server's Finished is never sent after a bad client Finished.
			case 19: {
				if (getPendingTask() != null) {
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
				} else {
					if (resumingSession) {
						status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					} else {
						final Object deferredFinishedCheck = pendingDeferred
								.get(xorDecode(""));
						if (deferredFinishedCheck != null) {
							final boolean finishedCheckResult = ((FinishedCheck) deferredFinishedCheck)
									.verify();
							pendingDeferred
									.remove(xorDecode(""));
							if (!finishedCheckResult) {
								connection.fatal(
										(byte) 40,
										xorDecode(""));
							}
						}
						status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					}
				}
				break;
			}
			case 20: {
				status = ProtoSSLEngineResult.Status.HS_FINISHED;
				break;
			}
			default: {
				status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				break;
			}
			}
		}
		if (Debug.isOn(xorDecode(""))) {
			Debug.println(Debug.out,
					xorDecode("") + status
							+ xorDecode("")
							+ describePendingType(pendingType));
		}

		return status;
	}

	/* Decodes a string constant by XOR with a rotating five-value key. */
	private static String xorDecode(String s) {
		// Each character is XORed with one of five keys chosen by its index modulo 5, so
		// characters 0, 5, 10 and so on share a key. Applying the method twice gives back the
		// input, and an empty string stays empty.
		final char[] chars = s.toCharArray();
		final int length = chars.length;
		int index = 0;
		while (index < length) {
			int key;
			switch (index % 5) {
			case 0:
				key = 53;
				break;
			case 1:
				key = 12;
				break;
			case 2:
				key = 49;
				break;
			case 3:
				key = 32;
				break;
			default:
				key = 121;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars);
	}

	/**
	 * Holds a client Finished until the master secret exists. The cipher state and secret are read
	 * when verify runs, not when the check is created.
	 */
	class FinishedCheck
	{
		private Finished finishedMessage;
		static final String EMPTY = "";

		FinishedCheck(Finished finished) {
			this.finishedMessage = finished;
		}

		boolean verify() {
			return finishedMessage.verify(
					protocolVersion,
					cipherState,
					Finished.SENDER_CLIENT,
					ServerHandshaker.this.handshakeHash
							.getMasterSecret());
		}
	}

	class CertVerifyCheck
	{
		private MessageDigest md5Digest;
		private MessageDigest shaDigest;
		private PublicKey peerPublicKey;
		private CertificateVerify certVerifyMessage;
		static final String EMPTY = "";

		/**
		 * Unlike FinishedCheck, this keeps the MD5 and SHA digest objects obtained when
		 * CertificateVerify arrived and verifies against them, not against the cipher state at
		 * verify time.
		 */
		CertVerifyCheck(CertificateVerify mesg,
				CipherState cipherState,
				PublicKey publicKey) {
			this.certVerifyMessage = mesg;
			this.peerPublicKey = publicKey;
			this.md5Digest = cipherState.getMd5();
			this.shaDigest = cipherState.getSha();
		}

		boolean verify() {
			// Verify the certificate verify message.
			try {
				return certVerifyMessage.verifyWithDigests(
						protocolVersion, this.md5Digest,
						this.shaDigest, peerPublicKey,
						handshakeHash.getMasterSecret());
			} catch (final GeneralSecurityException e) {
				// Any security exception counts as a failed signature, which callers turn into
				// alert 42.
				return false;
			}
		}
	}

	class DeferredClientHello extends DeferredStep implements
			Runnable
	{
		private ClientHello clientHello;
		private ServerHello serverHello;
		private ProtocolVersion selectedVersion;
		static final String EMPTY = "";

		DeferredClientHello(ClientHello clientHello,
				ServerHello serverHello,
				ProtocolVersion selectedVersion) {
			this.clientHello = clientHello;
			this.serverHello = serverHello;
			this.selectedVersion = selectedVersion;
		}

		@Override
		public synchronized void run() {
			// The state test makes a repeated run do nothing. Success sets state 1 and, when
			// client authentication applies, queues a DeferredIssuerList. An IOException,
			// including one from the alert raised when no suite fits, is stored with state 2.
			if (state == 0) {
				try {
					selectCipherSuite(clientHello, selectedVersion);
					handshakeHash = new HandshakeHash(
							protocolVersion, cipherSuite,
							sslContext.getSecureRandom(), connection.getPeerHost(),
							connection.getPort());
					state = 1;
					if ((clientAuthMode != SSLEngineImpl.CLIENT_AUTH_NONE)
							&& (suiteType != CipherSuiteConstants.K_DH_ANON)) {
						final DeferredIssuerList deferredIssuerList = new DeferredIssuerList();
						pendingTasks.put(
								xorDecode(""),
								deferredIssuerList);
						if (Debug.isOn(xorDecode(""))) {
							Debug.println(Debug.out, xorDecode(""));
						}
					}
					if (Debug.isOn(xorDecode(""))) {
						Debug.println(Debug.out,
								xorDecode("")
										+ cipherSuite.toString());
					}
				} catch (final IOException e) {
					error = e;
					state = 2;
					if (Debug.isOn(xorDecode(""))) {
						Debug.print(Debug.out, xorDecode(""));
						e.printStackTrace();
					}
				}
			}
		}

		ServerHello getServerHello() {
			return this.serverHello;
		}

		/**
		 * Same mechanism as the outer xorDecode but with this class's own keys. Calls inside this
		 * class resolve to this copy, so outer strings must not be decoded here.
		 */
		private static String xorDecode(String s) {
			final char[] chars = s.toCharArray();
			final int length = chars.length;
			int index = 0;
			while (index < length) {
				int key;
				switch (index % 5) {
				case 0:
					key = 24;
					break;
				case 1:
					key = 6;
					break;
				case 2:
					key = 110;
					break;
				case 3:
					key = 85;
					break;
				default:
					key = 75;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			return new String(chars);
		}
	}

	class DeferredIssuerList extends DeferredStep implements
			Runnable
	{
		private X509Certificate[] acceptedIssuers;
		static final String EMPTY = "";

		@Override
		public synchronized void run() {
			// Fetches the trust manager's accepted issuers once. getAcceptedIssuers returns null
			// until this has run, and the debug listing skips a null result.
			if (state == 0) {
				acceptedIssuers = sslContext.getX509TrustManager()
						.getAcceptedIssuers();
				state = 1;
				if (Debug.isOn(xorDecode(""))) {
					Debug.println(Debug.out,
							xorDecode(""));
					if (acceptedIssuers != null) {
						for (int i = 0; i < acceptedIssuers.length; i++) {
							Debug.println(
									Debug.out,
									xorDecode("")
											+
											acceptedIssuers[i]
													.getIssuerDN().toString()
											+ xorDecode("")
											+ acceptedIssuers[i]
													.getSerialNumber()
											+ xorDecode("")
											+ acceptedIssuers[i]
													.getSubjectDN().toString());
						}
					}
				}
			}
		}

		X509Certificate[] getAcceptedIssuers() {
			return acceptedIssuers;
		}

		/**
		 * Same mechanism as the outer xorDecode but with this class's own keys. Calls inside this
		 * class resolve to this copy.
		 */
		private static String xorDecode(String s) {
			final char[] chars = s.toCharArray();
			final int length = chars.length;
			int index = 0;
			while (index < length) {
				int key;
				switch (index % 5) {
				case 0:
					key = 93;
					break;
				case 1:
					key = 13;
					break;
				case 2:
					key = 38;
					break;
				case 3:
					key = 77;
					break;
				default:
					key = 73;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			return new String(chars);
		}
	}

	class DeferredCertificateCheck extends DeferredStep implements
			Runnable
	{
		private X509Certificate[] peerCertChain;
		static final String EMPTY = "";

		public DeferredCertificateCheck(
				X509Certificate[] peerCertChain) {
			this.peerCertChain = peerCertChain;
		}

		@Override
		public synchronized void run() {
			// Runs the same trust check as the inline path in handleCertificateMessage. State 1 is
			// set only after checkClientTrusted returns normally.
			if (state == 0) {
				final X509TrustManager accessTM = sslContext.getX509TrustManager();
				try {
					final PublicKey publicKey = peerCertChain[0]
							.getPublicKey();
					String keyAlgorithm;
					if (publicKey instanceof RSAPublicKey) {
						keyAlgorithm = xorDecode("");
					} else if (publicKey instanceof DSAPublicKey) {
						keyAlgorithm = xorDecode("");
					} else {
						keyAlgorithm = xorDecode("");
					}
					accessTM.checkClientTrusted(peerCertChain,
							keyAlgorithm);
					state = 1;
					if (Debug.isOn(xorDecode(""))) {
						Debug.println(Debug.out, xorDecode(""));
					}
				} catch (final CertificateException ce) {
					if (Debug.isOn(xorDecode(""))) {
						Debug.println(Debug.out, xorDecode(""));
						Debug.println(Debug.out, ce.toString());
					}
					// The alert is sent from the task. Any IOException from it is swallowed, and
					// the failure is kept in error with state 2 for the engine to report.
					try {
						final String msg = ce.getMessage();
						if (msg != null) {
							if ((msg.indexOf(xorDecode("")) != -1) ||
									(msg.indexOf(xorDecode("")) != -1)) {
								connection.fatal((byte) 45,
										ce);
							}
							if (msg.indexOf(xorDecode("")) != -1) {
								connection.fatal((byte) 44, ce);
							}
						}
						connection.fatal((byte) 46, ce);
					} catch (final IOException e) {
					}
					state = 2;
					error = (IOException) new IOException(ce.getMessage()).initCause(ce);
				}
			}
		}

		/**
		 * Same mechanism as the outer xorDecode but with this class's own keys. Calls inside this
		 * class resolve to this copy.
		 */
		private static String xorDecode(String s) {
			final char[] chars = s.toCharArray();
			final int length = chars.length;
			int index = 0;
			while (index < length) {
				int key;
				switch (index % 5) {
				case 0:
					key = 54;
					break;
				case 1:
					key = 68;
					break;
				case 2:
					key = 125;
					break;
				case 3:
					key = 28;
					break;
				default:
					key = 48;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			return new String(chars);
		}
	}

	class DeferredClientKeyExchange extends DeferredStep implements
			Runnable
	{
		/**
		 * Owned by the task from construction on and zeroed once the master secret has been
		 * derived.
		 */
		byte[] preMasterSecret;
		static final String EMPTY = "";

		public DeferredClientKeyExchange(byte[] preMasterSecret) {
			this.preMasterSecret = preMasterSecret;
		}

		/*
		 * Derives the master secret from the pre-master secret and
		 * clears the latter.
		 */
		@Override
		public synchronized void run() {
			// Its state is what handleCertificateVerify reads to decide whether the
			// CertificateVerify check must wait. It moves to 1 only after the derivation and the
			// wipe are both done.
			if (state == 0) {
				deriveMasterSecret(preMasterSecret);
				Arrays.fill(preMasterSecret, (byte) 0);
				state = 1;
				if (Debug.isOn(xorDecode(""))) {
					Debug.println(Debug.out, xorDecode(""));
				}
			}
		}

		/**
		 * Same mechanism as the outer xorDecode but with this class's own keys. Calls inside this
		 * class resolve to this copy.
		 */
		private static String xorDecode(String s) {
			final char[] chars = s.toCharArray();
			final int length = chars.length;
			int index = 0;
			while (index < length) {
				int key;
				switch (index % 5) {
				case 0:
					key = 94;
					break;
				case 1:
					key = 2;
					break;
				case 2:
					key = 87;
					break;
				case 3:
					key = 114;
					break;
				default:
					key = 9;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			return new String(chars);
		}
	}
}
