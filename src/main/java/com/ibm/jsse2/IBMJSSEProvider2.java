/*
 * Registers a JSSE security provider. The constructor passes a name, version 1.42 and the info
 * string to Provider, then stores eight key/value entries in the provider's property table inside
 * a privileged action. Every string comes from one of two helpers that XOR each character with a
 * repeating five-value key. install() adds a new instance through Security.addProvider, and a
 * debug check prints a message after registration.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

/**
 * Defines the IBMJSSE2 Provider.
 */
public final class IBMJSSEProvider2 extends Provider
{
    /**
     * Provider is Serializable, so a fixed value keeps the serialized class identity stable.
     */
    static final long serialVersionUID = -7704267969561265640L;

    static final Debug debug =
		Debug.getInstance(decode(""));

    /**
     * Being static, info is computed at class initialization, before the constructor's super call
     * reads it.
     */
    private static String info = decode("");

    /** Adds the provider to the installed ones, unless one of its name is there. */
    public static synchronized void install() {
        Security.addProvider(new IBMJSSEProvider2());
    }

	/**
	 * Constructs the provider and registers its entries.
	 */
    public IBMJSSEProvider2() {
        super(decode(""), 1.42, info);
		// Provider.put checks a SecurityPermission when a SecurityManager is installed, so the
		// puts run with this class's own permissions.
		AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                IBMJSSEProvider2.this.put(decodeEntry(""), decodeEntry(""));
                IBMJSSEProvider2.this.put(decodeEntry(""), decodeEntry(""));
                IBMJSSEProvider2.this.put(decodeEntry(""), decodeEntry(""));
                IBMJSSEProvider2.this.put(decodeEntry(""), decodeEntry(""));
                IBMJSSEProvider2.this.put(decodeEntry(""), decodeEntry(""));
                IBMJSSEProvider2.this.put(decodeEntry(""), decodeEntry(""));
                IBMJSSEProvider2.this.put(decodeEntry(""), decodeEntry(""));
                IBMJSSEProvider2.this.put(decodeEntry(""), decodeEntry(""));
                return null;
            }

            // Decodes an obfuscated string constant.
            private String decodeEntry(String s) {
                char[] chars = s.toCharArray();
                int i = 0;
                while (i < chars.length) {
                    int key;
                    // The key cycles with the character index; for example, index 7 gives 7 % 5 =
                    // 2, so key 93 is used.
                    switch (i % 5) {
                        case 0:
                            key = 47;
                            break;
                        case 1:
                            key = 68;
                            break;
                        case 2:
                            key = 93;
                            break;
                        case 3:
                            key = 35;
                            break;
                        default:
                            key = 17;
                            break;
                    }
                    // XOR is its own inverse, so applying the same key sequence again restores the
                    // input.
                    chars[i] = (char) (chars[i] ^ key);
                    i++;
                }
                return new String(chars);
            }
        });
        // The null check keeps isOn from being reached when no debug handle was obtained.
        if (debug != null && Debug.isOn(decode(""))) {
            System.out.println(decode(""));        
        }
	}

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            // This is the same scheme as decodeEntry with a different key set, so the two helpers'
            // strings are not interchangeable.
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
