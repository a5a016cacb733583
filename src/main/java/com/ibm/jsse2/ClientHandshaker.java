/*
 * Runs the client side of an SSL/TLS handshake. processMessage takes each incoming handshake
 * message, checks its order against handshakeState and hands it to a handler that records the
 * server random, cipher suite, certificates and key-exchange values. When the server's hello-done
 * arrives, the client replies with an optional certificate, a key exchange, an optional
 * certificate verify and Finished, either at once or, when delegateTasks is set, through runnable
 * tasks queued in pendingTasks. unwrapRecord and wrapRecord then step pendingType through 14, 16,
 * 15 and 20, writing each message once its tasks report state 1. A cached session in handshakeHash
 * is resumed when the server echoes its session id.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import com.ibm.jsse2.CipherSuite.KeyExchange;

/**
 * Holds the state of one client handshake; the inner task classes reach its private fields through
 * the static accessors near the end.
 */
final class ClientHandshaker extends AbstractSslSession {
   /**
    * Fixed at construction; decides whether the certificate digest and renegotiation info are
    * compared with the connection's earlier values or stored fresh.
    */
   private boolean isRenegotiation;
   /**
    * Stays null unless the server sent a certificate request; when set, a client certificate
    * message is written after the server's hello-done.
    */
   private HandshakeMessage.CertificateRequest certRequest;
   /**
    * First taken from the server's leaf certificate; for RSA_EXPORT it is replaced by the key in
    * the server key exchange after that key's signature checks out.
    */
   private PublicKey peerPublicKey;
   /**
    * Reset by each server hello; when false, an RSA_EXPORT certificate is checked with the plain
    * RSA auth type.
    */
   private boolean serverKeyExchangeSeen;
   /**
    * Made from the server's DH modulus and generator, inline or by DhKeyTask; its public value
    * goes into the client key exchange and its agreed secret becomes the pre-master secret.
    */
   private DhKeyAgreement keyAgreement;
   /**
    * The server's DH public value, later combined with keyAgreement to get the pre-master secret.
    */
   private BigInteger peerDhValue;

   ClientHandshaker(Connection connection, SSLContextImpl context, ConnectionParams params, boolean isRenegotiation) {
      super(connection, context, params, true, true);
      this.isRenegotiation = isRenegotiation;
   }

   /**
    * handshakeState holds the highest message type seen so far. A type below it is rejected unless
    * it is a hello request or the state is still at client hello. A type equal to the current
    * state passes this check.
    */
   void processMessage(byte messageType, int messageLength) throws IOException {
      if(this.handshakeState > messageType && messageType != HandshakeMessage.TYPE_HELLO_REQUEST && this.handshakeState != HandshakeMessage.TYPE_CLIENT_HELLO) {
         throw new SSLProtocolException(decryptString("") + messageType);
      } else {
         switch(messageType) {
         case HandshakeMessage.TYPE_HELLO_REQUEST:
            this.handleHelloRequest(new HandshakeMessage.HelloRequest(this.inputBuffer));
            break;
         case HandshakeMessage.TYPE_SERVER_HELLO:
            this.processServerHello(new HandshakeMessage.ServerHello(this.inputBuffer, messageLength));
            break;
         case HandshakeMessage.TYPE_CERTIFICATE:
            // Anonymous DH suites carry no server certificate, so receiving one raises alert 10.
            if(this.suiteType == KeyExchange.DH_ANON) {
               this.connection.fatalAlert((byte)10, decryptString(""));
            }

            // In delegated mode the chain is parsed now but its trust check is queued as a
            // CertVerifyTask, so the chain and public key below are recorded before that check has
            // run.
            if(this.delegateTasks) {
               HandshakeMessage.CertificateMessage certificateMessage = new HandshakeMessage.CertificateMessage(this.inputBuffer);
               X509Certificate[] certificates = certificateMessage.getCertificates();
               if(this.debug != null && Debug.isOn(decryptString(""))) {
                  certificateMessage.print(System.out);
               }

               // An empty chain raises alert 42; every later step reads certificates[0].
               if(certificates.length == 0) {
                  this.connection.fatalAlert((byte)42, decryptString(""));
               }

               ClientHandshaker.CertVerifyTask verifyTask = this.new CertVerifyTask(certificates);
               this.pendingTasks.put(decryptString(""), verifyTask);
               // With the identity check on, a digest of the leaf certificate's encoding is stored
               // on the first handshake and must match on renegotiation, so a renegotiated
               // handshake must present the same leaf certificate.
               if(this.clientIdentityCheck) {
                  MessageDigest digest = CryptoProviders.createMessageDigest();
                  byte[] certificateDigest = null;

                  try {
                     // If encoding fails the digest stays null after the alert call.
                     certificateDigest = digest.digest(certificates[0].getEncoded());
                  } catch (CertificateEncodingException e) {
                     this.connection.fatalAlert((byte)40, decryptString(""));
                  }

                  if(this.isRenegotiation) {
                     if(this.connection.getPeerCertificateDigest() == null || !MessageDigest.isEqual(this.connection.getPeerCertificateDigest(), certificateDigest)) {
                        this.connection.fatalAlert((byte)40, decryptString(""));
                     }
                  } else {
                     this.connection.setPeerCertificateDigest(certificateDigest);
                  }
               }

               this.handshakeHash.setPeerCertificates(certificates);
               this.peerPublicKey = certificates[0].getPublicKey();
               if(Debug.isOn(decryptString(""))) {
                  Debug.log(Debug.CHANNEL, decryptString(""));
               }
            } else {
               // Inline mode checks trust, identity and records the chain in processCertificate,
               // then reads the key back from the recorded chain.
               this.processCertificate(new HandshakeMessage.CertificateMessage(this.inputBuffer));
               this.peerPublicKey = this.handshakeHash.getPeerCertificates()[0].getPublicKey();
            }
            break;
         case HandshakeMessage.TYPE_SERVER_KEY_EXCHANGE:
            // Set before parsing so a certificate check that runs after this point sees that a key
            // exchange arrived.
            this.serverKeyExchangeSeen = true;
            // For RSA_EXPORT the message carries a temporary RSA key that is checked against the
            // certificate key.
            if(this.suiteType == KeyExchange.RSA_EXPORT) {
               try {
                  this.processRsaKeyExchange(new HandshakeMessage.ServerRSAKeyExchange(this.inputBuffer, this.peerPublicKey, messageLength));
               } catch (GeneralSecurityException e) {
                  this.throwSSLException(decryptString(""), e);
               }
            } else if(this.suiteType == KeyExchange.DH_ANON) {
               // An anonymous DH key exchange is parsed without the peer key or randoms, since it
               // carries nothing to verify them against.
               this.processServerKeyExchange(new HandshakeMessage.ServerDHKeyExchange(this.inputBuffer, this.cipherSuite.exportable));
            } else {
               // Only the signed DHE suites may reach this branch; they are parsed with the
               // certificate key and both hello randoms.
               if(this.suiteType != KeyExchange.DHE_DSS && this.suiteType != KeyExchange.DHE_RSA) {
                  throw new SSLProtocolException(decryptString("") + this.suiteType);
               }

               try {
                  this.processServerKeyExchange(new HandshakeMessage.ServerDHKeyExchange(this.inputBuffer, this.peerPublicKey, this.clientRandom.randomBytes, this.serverRandom.randomBytes, messageLength, this.cipherSuite.exportable));
               } catch (GeneralSecurityException e) {
                  this.throwSSLException(decryptString(""), e);
               }
            }
            break;
         case HandshakeMessage.TYPE_CERTIFICATE_REQUEST:
            // A server using an anonymous suite may not ask for a client certificate.
            if(this.suiteType == KeyExchange.DH_ANON) {
               throw new SSLHandshakeException(decryptString(""));
            }

            // The request is only stored here; it is acted on when the server's hello-done
            // arrives.
            this.certRequest = new HandshakeMessage.CertificateRequest(this.inputBuffer);
            if(this.debug != null && Debug.isOn(decryptString(""))) {
               this.certRequest.print(System.out);
            }
            break;
         case HandshakeMessage.TYPE_SERVER_HELLO_DONE:
            this.processServerHelloDone(new HandshakeMessage.ServerHelloDone(this.inputBuffer));
            break;
         case HandshakeMessage.TYPE_FINISHED:
            this.processFinished(new HandshakeMessage.Finished(this.protocolVersion, this.inputBuffer));
            break;
         case HandshakeMessage.TYPE_CERTIFICATE_VERIFY:
         // Types a client sends itself, plus 17 to 19, are never accepted from the server.
         case HandshakeMessage.TYPE_CLIENT_KEY_EXCHANGE:
         case 17:
         case 18:
         case 19:
         default:
            throw new SSLProtocolException(decryptString("") + messageType);
         }

         // The state only moves upward, which is what the order check at the top relies on.
         if(this.handshakeState < messageType) {
            this.handshakeState = messageType;
         }

      }
   }

   /**
    * A hello request starts a new handshake only when none has started yet, that is while the
    * state is below client hello; otherwise it is ignored.
    */
   private void handleHelloRequest(HandshakeMessage.HelloRequest message) throws IOException {
      if(this.debug != null && Debug.isOn(decryptString(""))) {
         message.print(System.out);
      }

      if(this.handshakeState < HandshakeMessage.TYPE_CLIENT_HELLO) {
         this.startHandshake();
      }

   }

   /**
    * Checks the server's choices against what this client allows, handles renegotiation info, and
    * either resumes the cached session or starts a new one.
    */
   private void processServerHello(HandshakeMessage.ServerHello message) throws IOException {
      // Cleared per hello so a value from an earlier handshake on this instance does not carry
      // over.
      this.serverKeyExchangeSeen = false;
      if(this.debug != null && Debug.isOn(decryptString(""))) {
         message.print(System.out);
      }

      // An anonymous suite is refused outright when the wrapped trust manager is a
      // StrictTrustManager; otherwise the trust manager is asked with a null chain, and an
      // exception means it refuses anonymous servers.
      if(message.cipherSuite.keyExchange == KeyExchange.DH_ANON) {
         X509TrustManager trustManager = this.sslContext.getTrustManager();
         X509TrustManager delegate = ((TrustManagerWrapper)trustManager).delegate;
         if(delegate instanceof StrictTrustManager) {
            throw new SSLHandshakeException(decryptString("") + message.cipherSuite);
         }

         String authType = message.cipherSuite.keyExchange.name;
         // Inline mode asks now; delegated mode queues a CertVerifyTask with a null chain and the
         // auth type already set, so the task does not work one out.
         if(!this.delegateTasks) {
            try {
               trustManager.checkServerTrusted(null, authType);
            } catch (IllegalArgumentException e) {
               throw new SSLHandshakeException(decryptString("") + delegate.getClass().getName() + decryptString("") + message.cipherSuite);
            } catch (CertificateException e) {
               throw new SSLHandshakeException(decryptString("") + delegate.getClass().getName() + decryptString("") + message.cipherSuite);
            }
         } else {
            ClientHandshaker.CertVerifyTask verifyTask = this.new CertVerifyTask(null);
            verifyTask.setAuthType(authType);
            this.pendingTasks.put(decryptString(""), verifyTask);
            if(Debug.isOn(decryptString(""))) {
               Debug.log(Debug.CHANNEL, decryptString(""));
            }
         }

         // With no server certificate, the first handshake clears the stored digest; on
         // renegotiation a stored digest means the first handshake had a certificate, so the
         // anonymous change raises alert 40.
         if(this.clientIdentityCheck) {
            if(this.isRenegotiation) {
               if(this.connection.getPeerCertificateDigest() != null) {
                  this.connection.fatalAlert((byte)40, decryptString(""));
               }
            } else {
               this.connection.setPeerCertificateDigest(null);
            }
         }
      }

      // The version must be enabled before it is adopted; the random and suite are taken only
      // after that.
      ProtocolVersion version = message.protocolVersion;
      if(!this.params.isProtocolEnabled(version)) {
         throw new SSLHandshakeException(decryptString("") + version);
      } else {
         this.setVersion(version);
         this.serverRandom = message.random;
         // The chosen suite must be one this client enables, or alert 47 is raised.
         if(!this.isSuiteEnabled(message.cipherSuite)) {
            this.connection.fatalAlert((byte)47, decryptString("") + this.cipherSuite);
         }

         this.setCipherSuite(message.cipherSuite);
         // Only compression method 0 is accepted.
         if(message.compressionMethod != 0) {
            this.connection.fatalAlert((byte)47, decryptString("") + message.compressionMethod);
         }

         // First handshake: record whether the server sent an empty renegotiation info, and abort
         // if it did not and legacy servers are refused. Renegotiation on a secure connection:
         // verify the info. Unsafe renegotiation allowed: the server must now send none. Otherwise
         // refuse.
         if(!this.isRenegotiation) {
            boolean secureRenegotiation = this.checkSecureRenegotiation(message);
            this.connection.setSecureRenegotiation(secureRenegotiation);
            if(!secureRenegotiation) {
               if(this.legacyHelloMode == LEGACY_SERVER_REFUSED || this.legacyHelloMode == LEGACY_HELLO_REFUSED) {
                  this.connection.fatalAlert((byte)40, decryptString(""));
               } else if(this.debug != null && Debug.isOn(decryptString(""))) {
                  System.out.println(decryptString(""));
               }
            }
         } else if(this.connection.isSecureRenegotiation()) {
            this.verifyRenegotiationInfo(message);
         } else if(this.renegotiationMode == RENEGOTIATION_UNSAFE_ALLOWED) {
            if(message.extensions.get(ExtensionType.RENEGOTIATION_INFO) != null) {
               this.connection.fatalAlert((byte)40, decryptString(""));
            }

            if(this.debug != null && Debug.isOn(decryptString(""))) {
               System.out.println(decryptString(""));
            }
         } else {
            if(this.debug != null && Debug.isOn(decryptString(""))) {
               System.out.println(decryptString(""));
            }

            // From TLS 1.0 upward a warning alert 100 goes out before the fatal alert 40; older
            // versions get only the fatal alert.
            if(this.protocolVersion.value >= ProtocolVersion.TLS10.value) {
               this.connection.warningAlert((byte)100);
               this.connection.fatalAlert((byte)40, decryptString(""));
            } else {
               this.connection.fatalAlert((byte)40, decryptString(""));
            }
         }

         // A non-null handshakeHash here is the cached session offered by createHelloMessage. If
         // the server echoed its id, the suite and version must match the cached ones, and keys
         // are derived from the cached master secret, inline or as a task with pendingType 19.
         if(this.handshakeHash != null) {
            if(this.handshakeHash.getSessionId().equals(message.sessionId)) {
               CipherSuite sessionSuite = this.handshakeHash.getSuite();
               if(this.cipherSuite != sessionSuite) {
                  throw new SSLProtocolException(decryptString(""));
               }

               ProtocolVersion sessionVersion = this.handshakeHash.getProtocolVersion();
               if(this.protocolVersion != sessionVersion) {
                  throw new SSLProtocolException(decryptString(""));
               }

               this.resumingSession = true;
               this.handshakeState = 19;
               if(this.delegateTasks) {
                  AbstractSslSession.KeyDerivationTask derivationTask = new AbstractSslSession.KeyDerivationTask(this.handshakeHash.getMasterSecret());
                  this.pendingTasks.put(decryptString(""), derivationTask);
                  this.pendingType = 19;
                  if(Debug.isOn(decryptString(""))) {
                     Debug.log(Debug.CHANNEL, decryptString(""));
                  }
               } else {
                  this.deriveKeyBlock(this.handshakeHash.getMasterSecret());
               }

               if(this.debug != null && Debug.isOn(decryptString(""))) {
                  System.out.println(decryptString("") + this.handshakeHash);
               }

               // Returning here skips the extension check and the creation of a new session for a
               // resumed handshake.
               return;
            }

            // The server declined the cached session; when ready is false the handshake cannot go
            // on without resuming, so it stops here.
            this.handshakeHash = null;
            if(!this.ready) {
               throw new SSLException(decryptString(""));
            }
         }

         // Any extension other than renegotiation info in the server hello raises alert 110.
         for(HelloExtension extension : message.extensions.list()) {
            ExtensionType type = extension.type;
            if(type != ExtensionType.RENEGOTIATION_INFO) {
               this.connection.fatalAlert((byte)110, decryptString("") + type);
            }
         }

         // A fresh session takes the server's session id, the chosen suite and version, and the
         // peer host and port, the same host and port createHelloMessage uses to look sessions up.
         this.handshakeHash = new HandshakeHash(this.protocolVersion, this.cipherSuite, message.sessionId, this.connection.getHost(), this.connection.getPort());
         if(this.debug != null && Debug.isOn(decryptString(""))) {
            System.out.println(decryptString("") + this.cipherSuite);
         }

      }
   }

   /**
    * The signature is checked with the certificate key before peerPublicKey is overwritten by the
    * temporary key; reversing the two steps would check the key against itself.
    */
   private void processRsaKeyExchange(HandshakeMessage.ServerRSAKeyExchange message) throws IOException, GeneralSecurityException {
      if(this.debug != null && Debug.isOn(decryptString(""))) {
         message.print(System.out);
      }

      if(!message.verifySignature(this.peerPublicKey, this.clientRandom, this.serverRandom)) {
         this.connection.fatalAlert((byte)40, decryptString(""));
      }

      this.peerPublicKey = message.getPublicKey();
   }

   /**
    * Exportable suites get a 512-bit key pair, others 1024; DhKeyTask repeats this choice for
    * delegated mode.
    */
   private void initKeyAgreement(BigInteger modulus, BigInteger generator, boolean exportable) {
      this.keyAgreement = new DhKeyAgreement(modulus, generator);
      int keySize = 1024;
      if(exportable) {
         keySize = 512;
      }

      this.keyAgreement.generateKeyPair(this.sslContext.getSecureRandom(), keySize);
   }

   /**
    * The key pair is made now or queued as a DhKeyTask, but the server value Ys is stored in both
    * modes so the key exchange step can use it later.
    */
   private void processServerKeyExchange(HandshakeMessage.ServerDHKeyExchange message) throws IOException {
      if(this.debug != null && Debug.isOn(decryptString(""))) {
         message.print(System.out);
      }

      if(this.delegateTasks) {
         ClientHandshaker.DhKeyTask dhTask = this.new DhKeyTask(message.getDhP(), message.getDhG(), message.isExportable());
         this.pendingTasks.put(decryptString(""), dhTask);
         if(Debug.isOn(decryptString(""))) {
            Debug.log(Debug.CHANNEL, decryptString(""));
         }
      } else {
         this.initKeyAgreement(message.getDhP(), message.getDhG(), message.isExportable());
      }

      this.peerDhValue = message.getDhYs();
   }

   /**
    * Builds the client's reply flight: an optional certificate, then in delegated mode a
    * KeyExchangeTask, or inline the key exchange, optional certificate verify and Finished.
    */
   private void processServerHelloDone(HandshakeMessage.ServerHelloDone message) throws IOException {
      if(this.debug != null && Debug.isOn(decryptString(""))) {
         message.print(System.out);
      }

      this.inputBuffer.commitMessage();
      PrivateKey privateKey = null;
      if(this.certRequest != null) {
         X509KeyManager keyManager = this.sslContext.getKeyManager();
         if(this.debug != null && Debug.isOn(decryptString(""))) {
            System.out.println(decryptString("") + keyManager.getClass().getName());
         }

         String alias = null;
         HandshakeMessage.CertificateMessage certificateMessage = null;
         X509Certificate[] certificates = null;
         // Certificate type codes 1 to 4 map to key type names; other codes and repeats are
         // skipped, so types 1, 1, 5, 2 give two entries, in the order first seen.
         ArrayList keyTypes = new ArrayList(4);

         for(int index = 0; index < this.certRequest.certificateTypes.length; ++index) {
            String keyType;
            switch(this.certRequest.certificateTypes[index]) {
            case 1:
               keyType = decryptString("");
               break;
            case 2:
               keyType = decryptString("");
               break;
            case 3:
               keyType = decryptString("");
               break;
            case 4:
               keyType = decryptString("");
               break;
            default:
               keyType = null;
            }

            if(keyType != null && !keyTypes.contains(keyType)) {
               keyTypes.add(keyType);
            }
         }

         int size = keyTypes.size();
         // With no recognised type, no alias is chosen and inline mode goes on as if the client
         // had no certificate.
         if(size != 0) {
            String[] keyTypeArray = (String[])keyTypes.toArray(new String[size]);
            if(this.delegateTasks) {
               ClientHandshaker.ClientCertTask certTask = null;

               // If the authorities cannot be read, certTask stays null and unwrapRecord later
               // treats that as no client certificate.
               try {
                  certTask = this.new ClientCertTask(keyTypeArray, this.certRequest.getAuthorities());
               } catch (IOException e) {
                  if(Debug.isOn(decryptString(""))) {
                     Debug.print(Debug.CHANNEL, e.toString());
                     e.printStackTrace();
                  }
               }

               if(certTask != null) {
                  this.pendingTasks.put(decryptString(""), certTask);
                  if(Debug.isOn(decryptString(""))) {
                     Debug.log(Debug.CHANNEL, decryptString(""));
                  }
               }
            } else {
               alias = keyManager.chooseClientAlias(keyTypeArray, this.certRequest.getAuthorities(), null);
            }
         }

         // With an alias the chain and private key are taken and the session is marked
         // client-authenticated; without one, TLS 1.0 and later send an empty certificate message
         // while older versions send warning alert 41 and no message.
         if(!this.delegateTasks) {
            if(alias != null) {
               certificates = keyManager.getCertificateChain(alias);
               certificateMessage = new HandshakeMessage.CertificateMessage(certificates);
               privateKey = keyManager.getPrivateKey(alias);
               this.handshakeHash.setClientAuthenticated(true);
            } else if(this.protocolVersion.value >= ProtocolVersion.TLS10.value) {
               certificateMessage = new HandshakeMessage.CertificateMessage(new X509Certificate[0]);
            } else {
               this.connection.warningAlert((byte)41);
            }

            if(certificateMessage != null) {
               // certificates stays null when the empty message is sent, so no local chain is
               // recorded in that case.
               this.handshakeHash.setLocalCertificates(certificates);
               if(this.debug != null && Debug.isOn(decryptString(""))) {
                  certificateMessage.print(System.out);
               }

               certificateMessage.writeTo(this.outputBuffer);
            }
         }
      }

      // In delegated mode the messages are written later by unwrapRecord once the queued tasks
      // finish; pendingType 14 marks that stage.
      if(this.delegateTasks) {
         ClientHandshaker.KeyExchangeTask exchangeTask = this.new KeyExchangeTask();
         this.pendingTasks.put(decryptString(""), exchangeTask);
         this.pendingType = 14;
         if(Debug.isOn(decryptString(""))) {
            Debug.log(Debug.CHANNEL, decryptString(""));
         }

      } else {
         HandshakeMessage keyExchange;
         // RSA suites send an encrypted pre-master secret; DH_RSA and DH_DSS send an empty DH
         // message; DHE and anonymous DH send the client's DH public value; any other suite is a
         // runtime error.
         if(this.suiteType != KeyExchange.RSA && this.suiteType != KeyExchange.RSA_EXPORT) {
            if(this.suiteType != KeyExchange.DH_RSA && this.suiteType != KeyExchange.DH_DSS) {
               if(this.suiteType != KeyExchange.DHE_RSA && this.suiteType != KeyExchange.DHE_DSS && this.suiteType != KeyExchange.DH_ANON) {
                  throw new RuntimeException(decryptString("") + this.suiteType);
               }

               keyExchange = new DhClientKeyExchange(this.keyAgreement.getYs());
            } else {
               keyExchange = new DhClientKeyExchange();
            }
         } else {
            keyExchange = new RsaClientKeyExchange(this.protocolVersion, this.params.maxProtocolVersion, this.sslContext.getSecureRandom(), this.peerPublicKey);
         }

         if(this.debug != null && Debug.isOn(decryptString(""))) {
            keyExchange.print(System.out);
         }

         // The key exchange is written before the master secret is derived from it.
         keyExchange.writeTo(this.outputBuffer);
         this.outputBuffer.mark();
         this.outputBuffer.flush();
         byte[] preMasterSecret;
         if(this.suiteType != KeyExchange.RSA && this.suiteType != KeyExchange.RSA_EXPORT) {
            preMasterSecret = this.keyAgreement.getAgreedSecret(this.peerDhValue);
         } else {
            preMasterSecret = ((RsaClientKeyExchange)keyExchange).preMasterSecret;
         }

         // Once the master secret exists the pre-master secret is zeroed; for RSA this clears the
         // array held by the key exchange message itself.
         this.deriveMasterSecret(preMasterSecret);
         Arrays.fill(preMasterSecret, (byte)0);
         // A certificate verify is sent only when a private key was found, and only after key
         // exchange, since it is built from the master secret.
         if(privateKey != null) {
            HandshakeMessage.CertificateVerify certificateVerify;

            try {
               certificateVerify = new HandshakeMessage.CertificateVerify(this.protocolVersion, this.cipherState, privateKey, this.handshakeHash.getMasterSecret(), this.sslContext.getSecureRandom());
            } catch (GeneralSecurityException e) {
               this.connection.fatalAlert((byte)40, decryptString(""), e);
               certificateVerify = null;
            }

            if(this.debug != null && Debug.isOn(decryptString(""))) {
               certificateVerify.print(System.out);
            }

            certificateVerify.writeTo(this.outputBuffer);
            this.outputBuffer.mark();
         }

         // sendFinished also moves handshakeState to 19.
         this.sendFinished();
      }
   }

   /**
    * The server's verify data is stored on the connection before the result is acted on, so it is
    * recorded even when verification fails.
    */
   private void processFinished(HandshakeMessage.Finished message) throws IOException {
      if(this.debug != null && Debug.isOn(decryptString(""))) {
         message.print(System.out);
      }

      boolean verified = message.verify(this.protocolVersion, this.cipherState, HandshakeMessage.Finished.SENDER_SERVER, this.handshakeHash.getMasterSecret());
      this.connection.setServerVerifyData(message.getVerifyData());
      if(!verified) {
         this.connection.fatalAlert((byte)47, decryptString(""));
      }

      // In a resumed handshake the server's Finished comes first, so the client sends its own now
      // and jumps to pendingType 20.
      if(this.resumingSession) {
         this.inputBuffer.commitMessage();
         this.sendFinished();
         this.pendingType = 20;
      }

      // After a full handshake the session goes into the client session cache only when it is
      // rejoinable; a resumed one was already cached.
      this.handshakeHash.setLastAccessedTime(System.currentTimeMillis());
      if(!this.resumingSession) {
         if(this.handshakeHash.isRejoinable()) {
            if(this.debug != null && Debug.isOn(decryptString(""))) {
               System.out.println(decryptString(""));
            }

            this.sslContext.engineGetClientSessionContext().put(this.handshakeHash);
         } else if(this.debug != null && Debug.isOn(decryptString(""))) {
            System.out.println(decryptString("") + this.handshakeHash);
         }

      }
   }

   /**
    * The client's verify data is saved on the connection, where createHelloMessage later reads it
    * into the renegotiation info of the next hello.
    */
   private void sendFinished() throws IOException {
      HandshakeMessage.Finished finished = new HandshakeMessage.Finished(this.protocolVersion, this.cipherState, HandshakeMessage.Finished.SENDER_CLIENT, this.handshakeHash.getMasterSecret());
      this.connection.setClientVerifyData(finished.getVerifyData());
      this.sendFinishedMessage(finished);
      this.handshakeState = 19;
   }

   /**
    * Builds the client hello. A cached session for the peer host and port is offered only when its
    * suite is enabled and the handshaker's current version is enabled; otherwise it is dropped.
    */
   HandshakeMessage createHelloMessage() throws SSLException {
      HandshakeMessage.ClientHello clientHello = new HandshakeMessage.ClientHello(this.sslContext.getSecureRandom(), this.protocolVersion);
      this.clientRandom = clientHello.random;
      this.handshakeHash = this.sslContext.engineGetClientSessionContext().get(this.connection.getHost(), this.connection.getPort());
      if(this.debug != null && Debug.isOn(decryptString(""))) {
         if(this.handshakeHash != null) {
            System.out.println(decryptString("") + this.handshakeHash + (this.handshakeHash.isRejoinable()?"":decryptString("")));
         } else {
            System.out.println(decryptString(""));
         }
      }

      if(this.handshakeHash != null) {
         CipherSuite sessionSuite = this.handshakeHash.getSuite();
         ProtocolVersion version = this.protocolVersion;
         if(!this.isSuiteEnabled(sessionSuite)) {
            if(this.debug != null && Debug.isOn(decryptString(""))) {
               System.out.println(decryptString(""));
            }

            this.handshakeHash = null;
         }

         if(this.handshakeHash != null && !this.params.isProtocolEnabled(version)) {
            if(this.debug != null && Debug.isOn(decryptString(""))) {
               System.out.println(decryptString(""));
            }

            this.handshakeHash = null;
         }

         if(this.handshakeHash != null) {
            if(this.debug != null && (Debug.isOn(decryptString("")) || Debug.isOn(decryptString("")))) {
               System.out.println(decryptString("") + this.handshakeHash);
            }

            clientHello.sessionId = this.handshakeHash.getSessionId();
            clientHello.protocolVersion = version;
            this.setVersion(version);
         }

         // When ready is false only resumption is possible: without a cached session the hello
         // cannot be built, and with one it offers just the cached suite.
         if(!this.ready) {
            if(this.handshakeHash == null) {
               throw new SSLException(decryptString(""));
            }

            clientHello.cipherSuites = new CipherSuiteList(sessionSuite);
            // A renegotiating hello carries the previous client verify data; a first hello carries
            // an empty renegotiation info unless the suite list already includes the signalling
            // suite.
            if(this.isRenegotiation) {
               clientHello.extensions.add(new ExtensionBlock(this.connection.getClientVerifyData()));
            } else if(!clientHello.cipherSuites.contains(CipherSuite.EMPTY_RENEGO_SCSV)) {
               clientHello.extensions.add(ExtensionBlock.EMPTY);
            }

            return clientHello;
         }
      }

      // With no session to resume, the null session id is sent, which still requires ready.
      if(this.handshakeHash == null) {
         if(!this.ready) {
            throw new SSLException(decryptString(""));
         }

         clientHello.sessionId = HandshakeHash.NULL_SESSION.getSessionId();
      }

      // A full handshake offers the handshaker's whole suite list, with the same renegotiation
      // rule as above.
      clientHello.cipherSuites = this.filter;
      if(this.isRenegotiation) {
         clientHello.extensions.add(new ExtensionBlock(this.connection.getClientVerifyData()));
      } else if(!clientHello.cipherSuites.contains(CipherSuite.EMPTY_RENEGO_SCSV)) {
         clientHello.extensions.add(ExtensionBlock.EMPTY);
      }

      return clientHello;
   }

   /**
    * Every alert passed here ends the handshake with an SSLProtocolException carrying its
    * description.
    */
   void receivedAlert(byte alertDescription) throws SSLProtocolException {
      String description = Alerts.describe(alertDescription);
      if(this.debug != null && Debug.isOn(decryptString(""))) {
         System.out.println(decryptString("") + description);
      }

      throw new SSLProtocolException(decryptString("") + description);
   }

   /**
    * Checks the server chain inline with the trust manager, applies the identity check, and
    * records the chain only after both.
    */
   private void processCertificate(HandshakeMessage.CertificateMessage message) throws IOException {
      if(this.debug != null && Debug.isOn(decryptString(""))) {
         message.print(System.out);
      }

      X509Certificate[] certificates = message.getCertificates();
      if(certificates.length == 0) {
         this.connection.fatalAlert((byte)42, decryptString(""));
      }

      X509TrustManager trustManager = this.sslContext.getTrustManager();

      try {
         String authType;
         // Before any server key exchange, an RSA_EXPORT certificate is checked as plain RSA;
         // processMessage calls this on the certificate message, so that flag is still false at
         // this point.
         if(this.suiteType == KeyExchange.RSA_EXPORT && !this.serverKeyExchangeSeen) {
            authType = KeyExchange.RSA.name;
         } else {
            authType = this.suiteType.name;
         }

         trustManager.checkServerTrusted(certificates, authType);
      } catch (CertificateException e) {
         // Certain text in the trust failure's message selects alert 45 or 44; anything else,
         // including a null message, falls to alert 46.
         String errorMessage = e.getMessage();
         if(errorMessage != null) {
            if(errorMessage.indexOf(decryptString("")) != -1 || errorMessage.indexOf(decryptString("")) != -1) {
               this.connection.fatalAlert((byte)45, e);
            }

            if(errorMessage.indexOf(decryptString("")) != -1) {
               this.connection.fatalAlert((byte)44, e);
            }
         }

         this.connection.fatalAlert((byte)46, e);
      }

      if(this.clientIdentityCheck) {
         MessageDigest digest = CryptoProviders.createMessageDigest();
         byte[] certificateDigest = null;

         try {
            certificateDigest = digest.digest(certificates[0].getEncoded());
         } catch (CertificateEncodingException e) {
            this.connection.fatalAlert((byte)40, decryptString(""));
         }

         if(this.isRenegotiation) {
            if(this.connection.getPeerCertificateDigest() == null || !MessageDigest.isEqual(this.connection.getPeerCertificateDigest(), certificateDigest)) {
               this.connection.fatalAlert((byte)40, decryptString(""));
            }
         } else {
            this.connection.setPeerCertificateDigest(certificateDigest);
         }
      }

      this.handshakeHash.setPeerCertificates(certificates);
   }

   /**
    * Absent info returns false; empty info returns true; non-empty info on a first handshake
    * raises alert 40 and returns false.
    */
   private boolean checkSecureRenegotiation(HandshakeMessage.ServerHello message) throws IOException {
      boolean accepted = false;
      ExtensionBlock extension = (ExtensionBlock)message.extensions.get(ExtensionType.RENEGOTIATION_INFO);
      if(extension == null) {
         return accepted;
      } else if(extension.length == 0) {
         accepted = true;
         return accepted;
      } else {
         if(this.debug != null && Debug.isOn(decryptString(""))) {
            System.out.println(decryptString(""));
         }

         this.connection.fatalAlert((byte)40, decryptString(""));
         return accepted;
      }
   }

   /**
    * Moves the delegated handshake forward each time input is handled and tells the engine what to
    * do next: run a task, wrap output, unwrap more input or carry on.
    */
   ProtoSSLEngineResult.Status unwrapRecord() throws IOException {
      switch(this.pendingType) {
      case 14:
         // Stage 14 goes ahead only when checkPendingTask is true for all four task keys; until
         // then the engine is told to run tasks.
         if(this.checkPendingTask(decryptString("")) && this.checkPendingTask(decryptString("")) && this.checkPendingTask(decryptString("")) && this.checkPendingTask(decryptString(""))) {
            HandshakeMessage.CertificateMessage certificateMessage = null;
            if(this.certRequest != null) {
               // A missing certTask or a null chain means no client certificate: an empty
               // certificate message from TLS 1.0 upward, warning alert 41 below.
               ClientHandshaker.ClientCertTask certTask = (ClientHandshaker.ClientCertTask)this.pendingTasks.get(decryptString(""));
               X509Certificate[] certificates = certTask == null ? null : certTask.getCertificateChain();
               if(certificates != null) {
                  certificateMessage = new HandshakeMessage.CertificateMessage(certificates);
                  this.handshakeHash.setLocalCertificates(certificates);
               } else if(this.protocolVersion.value >= ProtocolVersion.TLS10.value) {
                  certificateMessage = new HandshakeMessage.CertificateMessage(new X509Certificate[0]);
               } else {
                  this.connection.warningAlert((byte)41);
               }
            }

            HandshakeMessage keyExchange;
            if(this.suiteType != KeyExchange.RSA && this.suiteType != KeyExchange.RSA_EXPORT) {
               if(this.suiteType != KeyExchange.DH_RSA && this.suiteType != KeyExchange.DH_DSS) {
                  if(this.suiteType != KeyExchange.DHE_RSA && this.suiteType != KeyExchange.DHE_DSS && this.suiteType != KeyExchange.DH_ANON) {
                     throw new RuntimeException(decryptString("") + this.suiteType);
                  }

                  // For DHE and anonymous suites keyAgreement was filled in by DhKeyTask, so its
                  // public value is ready once the tasks are done.
                  ClientHandshaker.DhKeyTask dhTask = (ClientHandshaker.DhKeyTask)this.pendingTasks.get(decryptString(""));
                  keyExchange = new DhClientKeyExchange(this.keyAgreement.getYs());
               } else {
                  keyExchange = new DhClientKeyExchange();
               }
            } else {
               // For RSA the key exchange message was built in the KeyExchangeTask constructor.
               keyExchange = ((ClientHandshaker.KeyExchangeTask)this.pendingTasks.get(decryptString(""))).getMessage();
            }

            if(certificateMessage != null) {
               if(Debug.isOn(decryptString(""))) {
                  Debug.print(Debug.CHANNEL, decryptString(""));
                  certificateMessage.print(System.out);
               }

               certificateMessage.writeTo(this.outputBuffer);
            }

            if(Debug.isOn(decryptString(""))) {
               Debug.print(Debug.CHANNEL, decryptString(""));
               keyExchange.print(System.out);
            }

            keyExchange.writeTo(this.outputBuffer);
            this.outputBuffer.mark();
            this.outputBuffer.flush();
            // The certificate precedes the key exchange on the wire; stage 16 then handles the
            // certificate verify.
            this.pendingType = 16;
            return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
         }

         return ProtoSSLEngineResult.Status.HS_NEED_TASK;
      case 16:
         // A certificate verify is written only when ClientCertTask found a private key; otherwise
         // control falls through to stage 15 without one.
         ClientHandshaker.ClientCertTask certTask = (ClientHandshaker.ClientCertTask)this.pendingTasks.get(decryptString(""));
         if(certTask != null) {
            PrivateKey privateKey = certTask.getPrivateKey();
            if(privateKey != null) {
               HandshakeMessage.CertificateVerify certificateVerify;

               try {
                  certificateVerify = new HandshakeMessage.CertificateVerify(this.protocolVersion, this.cipherState, privateKey, this.handshakeHash.getMasterSecret(), this.sslContext.getSecureRandom());
               } catch (GeneralSecurityException e) {
                  if(Debug.isOn(decryptString(""))) {
                     Debug.print(Debug.CHANNEL, e.toString());
                     e.printStackTrace();
                  }

                  this.connection.fatalAlert((byte)40, decryptString(""), e);
                  certificateVerify = null;
               }

               if(Debug.isOn(decryptString(""))) {
                  Debug.print(Debug.CHANNEL, decryptString(""));
                  certificateVerify.print(System.out);
               }

               certificateVerify.writeTo(this.outputBuffer);
               this.outputBuffer.mark();
               this.outputBuffer.flush();
               this.pendingType = 15;
               return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
            }
         }

         this.pendingType = 15;
      case 15:
         // KeyExchangeTask state 0 means still pending, 1 means the master secret is ready so
         // Finished is sent and the stage becomes 20, and 2 means failure.
         switch(((ClientHandshaker.KeyExchangeTask)this.pendingTasks.get(decryptString(""))).getState()) {
         case 0:
            return ProtoSSLEngineResult.Status.HS_NEED_TASK;
         case 1:
            this.sendFinished();
            this.pendingType = 20;
            return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
         case 2:
            throw new SSLException(decryptString(""));
         default:
            break;
         }
         break;
      // Stage 19, and a stage 15 task state other than 0 to 2, end in a check of the step under
      // one more key: still pending means run a task, otherwise unwrap.
      case 19:
         break;
      case 20:
         // Stage 20 means the client's Finished is out, so normal processing resumes.
         return ProtoSSLEngineResult.Status.OK;
      default:
         return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
      }

      DeferredStep step = (DeferredStep)this.pendingTasks.get(decryptString(""));
      if(step != null && step.getState() == 0) {
         return ProtoSSLEngineResult.Status.HS_NEED_TASK;
      }

      return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
   }

   /**
    * Reports the status after output: unread input first, then any pending task, then the stage,
    * where -1, 14, 15 and 16 need wrapping, 19 needs the server's input and 20 is finished.
    */
   ProtoSSLEngineResult.Status wrapRecord() {
      ProtoSSLEngineResult.Status status = null;
      if(this.isIncomplete()) {
         status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
      } else if(this.getPendingTask() != null) {
         status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
      } else {
         switch(this.pendingType) {
         case -1:
         case 14:
         case 15:
         case 16:
            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
            break;
         case 19:
            status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
            break;
         case 20:
            status = ProtoSSLEngineResult.Status.HS_FINISHED;
            break;
         default:
            status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
         }
      }

      if(Debug.isOn(decryptString(""))) {
         Debug.log(Debug.CHANNEL, decryptString("") + status + decryptString("") + this.describePendingType(this.pendingType));
      }

      return status;
   }

   /**
    * Static accessors used by the inner task classes to read and write this handshaker's private
    * fields.
    */
   static PublicKey getPeerPublicKey(ClientHandshaker handshaker) {
      return handshaker.peerPublicKey;
   }

   static BigInteger getPeerDhValue(ClientHandshaker handshaker) {
      return handshaker.peerDhValue;
   }

   static DhKeyAgreement getKeyAgreement(ClientHandshaker handshaker) {
      return handshaker.keyAgreement;
   }

   /**
    * Returns the agreement just stored, which DhKeyTask then reads back through getKeyAgreement.
    */
   static DhKeyAgreement setKeyAgreement(ClientHandshaker handshaker, DhKeyAgreement agreement) {
      return handshaker.keyAgreement = agreement;
   }

   static boolean isServerKeyExchangeSeen(ClientHandshaker handshaker) {
      return handshaker.serverKeyExchangeSeen;
   }

   // Decodes a string stored XOR-masked with a five-value key.
   private static String decryptString(String encoded) {
      // Each character is XORed with one of five keys picked by its index mod 5; index 7, for
      // example, gives 7 % 5 = 2 and uses key 13. The first pass is made whether the length is one
      // or more.
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;
      int checkBounds;
      if(length == 1) {
         checkBounds = 0;
      } else {
         checkBounds = 1;
      }

      while(true) {
         if(checkBounds != 0) {
            if(index >= length) {
               return new String(chars);
            }

            checkBounds = 0;
            continue;
         }

         char[] target = chars;
         int position = index;

         while(true) {
            char current = target[position];
            int key;
            switch(index % 5) {
            case 0:
               key = 41;
               break;
            case 1:
               key = 75;
               break;
            case 2:
               key = 13;
               break;
            case 3:
               key = 48;
               break;
            default:
               key = 14;
            }

            target[position] = (char)(current ^ key);
            ++index;
            if(length != 0) {
               checkBounds = 1;
               break;
            }

            target = chars;
            position = length;
         }
      }
   }

   /**
    * Derives the master secret off the handshake thread. For RSA suites the key exchange message,
    * with its pre-master secret, is built in the constructor; for DH suites the message stays null
    * and run uses keyAgreement and peerDhValue, so DhKeyTask must have finished first.
    */
   class KeyExchangeTask extends DeferredStep implements Runnable {
      static final String EMPTY_TAG = "";
      HandshakeMessage message;

      KeyExchangeTask() throws IOException {
         if(ClientHandshaker.this.suiteType == KeyExchange.RSA || ClientHandshaker.this.suiteType == KeyExchange.RSA_EXPORT) {
            this.message = new RsaClientKeyExchange(ClientHandshaker.this.protocolVersion, ClientHandshaker.this.params.maxProtocolVersion, ClientHandshaker.this.sslContext.getSecureRandom(), ClientHandshaker.getPeerPublicKey(ClientHandshaker.this));
         }

      }

      HandshakeMessage getMessage() {
         return this.message;
      }

      /**
       * Synchronized and guarded by state 0, so a second run does nothing; the pre-master secret
       * is zeroed once used and state 1 marks success.
       */
      public synchronized void run() {
         if(this.state == 0) {
            byte[] preMasterSecret = null;
            if(this.message != null) {
               preMasterSecret = ((RsaClientKeyExchange)this.message).preMasterSecret;
            } else {
               preMasterSecret = ClientHandshaker.getKeyAgreement(ClientHandshaker.this).getAgreedSecret(ClientHandshaker.getPeerDhValue(ClientHandshaker.this));
            }

            ClientHandshaker.this.deriveMasterSecret(preMasterSecret);
            Arrays.fill(preMasterSecret, (byte)0);
            this.state = 1;
            if(Debug.isOn(decryptString(""))) {
               Debug.log(Debug.CHANNEL, decryptString(""));
            }
         }

      }

      private static String decryptString(String encoded) {
         // Same scheme as the outer decoder but with this class's own five keys; index 3, for
         // example, uses key 62.
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int index = 0;
         int checkBounds;
         if(length == 1) {
            checkBounds = 0;
         } else {
            checkBounds = 1;
         }

         while(true) {
            if(checkBounds != 0) {
               if(index >= length) {
                  return new String(chars);
               }

               checkBounds = 0;
               continue;
            }

            char[] target = chars;
            int position = index;

            while(true) {
               char current = target[position];
               int key;
               switch(index % 5) {
               case 0:
                  key = 39;
                  break;
               case 1:
                  key = 114;
                  break;
               case 2:
                  key = 117;
                  break;
               case 3:
                  key = 62;
                  break;
               default:
                  key = 84;
               }

               target[position] = (char)(current ^ key);
               ++index;
               if(length != 0) {
                  checkBounds = 1;
                  break;
               }

               target = chars;
               position = length;
            }
         }
      }
   }

   /**
    * Picks the client certificate off the handshake thread. If the key manager gives no alias,
    * chain and key stay null, so unwrapRecord sends no chain and no certificate verify; state
    * becomes 1 either way.
    */
   class ClientCertTask extends DeferredStep implements Runnable {
      static final String EMPTY_TAG = "";
      private String[] keyTypes;
      private X500Principal[] issuers;
      private X509Certificate[] certificateChain;
      private PrivateKey privateKey;

      ClientCertTask(String[] keyTypes, X500Principal[] issuers) {
         this.keyTypes = keyTypes;
         this.issuers = issuers;
      }

      public synchronized void run() {
         if(this.state == 0) {
            X509KeyManager keyManager = ClientHandshaker.this.sslContext.getKeyManager();
            String alias = null;
            alias = keyManager.chooseClientAlias(this.keyTypes, this.issuers, null);
            if(alias != null) {
               this.certificateChain = keyManager.getCertificateChain(alias);
               this.privateKey = keyManager.getPrivateKey(alias);
               // Marking the session client-authenticated happens here, when run executes, not
               // when the certificate message is later written.
               ClientHandshaker.this.handshakeHash.setClientAuthenticated(true);
               if(Debug.isOn(decryptString(""))) {
                  Debug.log(Debug.CHANNEL, decryptString("") + alias);

                  for(int index = 0; index < this.certificateChain.length; ++index) {
                     Debug.log(Debug.CHANNEL, this.certificateChain[index].toString());
                  }
               }
            }

            this.state = 1;
         }

      }

      public PrivateKey getPrivateKey() {
         return this.privateKey;
      }

      public X509Certificate[] getCertificateChain() {
         return this.certificateChain;
      }

      private static String decryptString(String encoded) {
         // Same scheme with this class's keys; index 4 uses the fifth key, 118.
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int index = 0;
         int checkBounds;
         if(length == 1) {
            checkBounds = 0;
         } else {
            checkBounds = 1;
         }

         while(true) {
            if(checkBounds != 0) {
               if(index >= length) {
                  return new String(chars);
               }

               checkBounds = 0;
               continue;
            }

            char[] target = chars;
            int position = index;

            while(true) {
               char current = target[position];
               int key;
               switch(index % 5) {
               case 0:
                  key = 112;
                  break;
               case 1:
                  key = 11;
                  break;
               case 2:
                  key = 59;
                  break;
               case 3:
                  key = 92;
                  break;
               default:
                  key = 118;
               }

               target[position] = (char)(current ^ key);
               ++index;
               if(length != 0) {
                  checkBounds = 1;
                  break;
               }

               target = chars;
               position = length;
            }
         }
      }
   }

   /**
    * Checks the server chain off the handshake thread. A null chain with a preset auth type is the
    * anonymous case from processServerHello; otherwise the auth type is worked out when run
    * executes, reading serverKeyExchangeSeen at that moment.
    */
   class CertVerifyTask extends DeferredStep implements Runnable {
      private X509Certificate[] certificates;
      private String authType;
      static final String EMPTY_1 = "";
      static final String EMPTY_2 = "";

      CertVerifyTask(X509Certificate[] certificates) {
         this.certificates = certificates;
      }

      void setAuthType(String authType) {
         this.authType = authType;
      }

      public synchronized void run() {
         if(this.state == 0) {
            X509TrustManager trustManager = ClientHandshaker.this.sslContext.getTrustManager();
            if(this.authType == null) {
               if(ClientHandshaker.this.suiteType == KeyExchange.RSA_EXPORT && !ClientHandshaker.isServerKeyExchangeSeen(ClientHandshaker.this)) {
                  this.authType = KeyExchange.RSA.name;
               } else {
                  this.authType = ClientHandshaker.this.suiteType.name;
               }
            }

            try {
               trustManager.checkServerTrusted(this.certificates, this.authType);
            } catch (CertificateException e) {
               if(Debug.isOn(decryptString(""))) {
                  Debug.print(Debug.CHANNEL, decryptString("") + e.toString());
                  e.printStackTrace();
               }

               // Alerts are tried in the same order as processCertificate, but an IOException from
               // sending them is only logged so the failure can still be recorded below.
               try {
                  String errorMessage = e.getMessage();
                  if(errorMessage != null) {
                     if(errorMessage.indexOf(decryptString("")) != -1 || errorMessage.indexOf(decryptString("")) != -1) {
                        ClientHandshaker.this.connection.fatalAlert((byte)45, e);
                     }

                     if(errorMessage.indexOf(decryptString("")) != -1) {
                        ClientHandshaker.this.connection.fatalAlert((byte)44, e);
                     }
                  }

                  ClientHandshaker.this.connection.fatalAlert((byte)46, e);
               } catch (IOException alertError) {
                  if(Debug.isOn(decryptString(""))) {
                     Debug.print(Debug.CHANNEL, decryptString("") + alertError.toString());
                     alertError.printStackTrace();
                  }
               }

               // The failure is kept as an IOException whose cause is the trust failure, and state
               // 2 marks this task as failed.
               IOException failure = new IOException(e.getMessage());
               this.error = (IOException)failure.initCause(e);
               this.state = 2;
               return;
            }

            this.state = 1;
            if(Debug.isOn(decryptString(""))) {
               Debug.log(Debug.CHANNEL, decryptString(""));
            }
         }

      }

      private static String decryptString(String encoded) {
         // Same scheme with this class's keys; index 5 wraps to 5 % 5 = 0 and uses key 74.
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int index = 0;
         int checkBounds;
         if(length == 1) {
            checkBounds = 0;
         } else {
            checkBounds = 1;
         }

         while(true) {
            if(checkBounds != 0) {
               if(index >= length) {
                  return new String(chars);
               }

               checkBounds = 0;
               continue;
            }

            char[] target = chars;
            int position = index;

            while(true) {
               char current = target[position];
               int key;
               switch(index % 5) {
               case 0:
                  key = 74;
                  break;
               case 1:
                  key = 10;
                  break;
               case 2:
                  key = 70;
                  break;
               case 3:
                  key = 90;
                  break;
               default:
                  key = 15;
               }

               target[position] = (char)(current ^ key);
               ++index;
               if(length != 0) {
                  checkBounds = 1;
                  break;
               }

               target = chars;
               position = length;
            }
         }
      }
   }

   /**
    * Creates the client's DH key pair off the handshake thread, storing the agreement through the
    * handshaker's setter so the key exchange step and KeyExchangeTask can use it.
    */
   class DhKeyTask extends DeferredStep implements Runnable {
      BigInteger dhModulus;
      BigInteger dhGenerator;
      boolean exportable;
      static final String EMPTY_TAG = "";

      DhKeyTask(BigInteger dhModulus, BigInteger dhGenerator, boolean exportable) {
         this.dhModulus = dhModulus;
         this.dhGenerator = dhGenerator;
         this.exportable = exportable;
      }

      public synchronized void run() {
         if(this.state == 0) {
            ClientHandshaker.setKeyAgreement(ClientHandshaker.this, new DhKeyAgreement(this.dhModulus, this.dhGenerator));
            // 512 bits for exportable suites, 1024 otherwise, as in initKeyAgreement.
            int keySize = 1024;
            if(this.exportable) {
               keySize = 512;
            }

            ClientHandshaker.getKeyAgreement(ClientHandshaker.this).generateKeyPair(ClientHandshaker.this.sslContext.getSecureRandom(), keySize);
            this.state = 1;
            if(Debug.isOn(decryptString(""))) {
               Debug.log(Debug.CHANNEL, decryptString(""));
            }
         }

      }

      private static String decryptString(String encoded) {
         // Same scheme with this class's keys; index 1 uses key 99.
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int index = 0;
         int checkBounds;
         if(length == 1) {
            checkBounds = 0;
         } else {
            checkBounds = 1;
         }

         while(true) {
            if(checkBounds != 0) {
               if(index >= length) {
                  return new String(chars);
               }

               checkBounds = 0;
               continue;
            }

            char[] target = chars;
            int position = index;

            while(true) {
               char current = target[position];
               int key;
               switch(index % 5) {
               case 0:
                  key = 117;
                  break;
               case 1:
                  key = 99;
                  break;
               case 2:
                  key = 57;
                  break;
               case 3:
                  key = 19;
                  break;
               default:
                  key = 8;
               }

               target[position] = (char)(current ^ key);
               ++index;
               if(length != 0) {
                  checkBounds = 1;
                  break;
               }

               target = chars;
               position = length;
            }
         }
      }
   }
}
