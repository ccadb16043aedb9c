// Stand-in for Android's "AndroidKeyStore" JCA provider: the device's hardware-backed key store,
// which Robolectric does not have. KeystoreManager (RSA key pairs) and security-crypto's MasterKey
// (an AES key) need it. This software provider keeps the keys in memory. Host side only: the start
// command and the tests install it; app code never does.
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
    /** alias -> {Key, Certificate[]} */
    static final Map<String, Object[]> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "software stand-in for the Android key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGen.class.getName());
        put("KeyGenerator.AES", AesGen.class.getName());
    }

    /** Registers the provider once per JVM. */
    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** A certificate that only carries the public key, as KeystoreManager reads it. */
    static final class Cert extends Certificate {
        private final PublicKey key;

        Cert(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public byte[] getEncoded() { return key.getEncoded(); }
        /**
         * Accepts any key without checking a signature, unlike the self-signed X.509 certificate
         * that Android's key store returns, whose verify throws when the key does not match.
         */
        @Override public void verify(PublicKey k) {}
        @Override public void verify(PublicKey k, String p) {}
        @Override public String toString() { return "Cert(" + key.getAlgorithm() + ")"; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String a, char[] p) { Object[] e = ENTRIES.get(a); return e == null ? null : (Key) e[0]; }
        @Override public Certificate[] engineGetCertificateChain(String a) { Object[] e = ENTRIES.get(a); return e == null ? null : (Certificate[]) e[1]; }
        @Override public Certificate engineGetCertificate(String a) { Certificate[] c = engineGetCertificateChain(a); return c == null || c.length == 0 ? null : c[0]; }
        /**
         * Gives the time of the call for any alias, even one that is absent, unlike Android's key
         * store, which reports when the entry was created and gives null for an unknown alias.
         */
        @Override public Date engineGetCreationDate(String a) { return new Date(); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { ENTRIES.put(a, new Object[]{k, c}); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String a) { ENTRIES.remove(a); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(ENTRIES.keySet())); }
        @Override public boolean engineContainsAlias(String a) { return ENTRIES.containsKey(a); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String a) { return ENTRIES.containsKey(a); }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream s, char[] p) {}
        @Override public void engineLoad(InputStream s, char[] p) {}

        // The JDK default refuses the null protection parameter that Android callers pass.
        @Override public KeyStore.Entry engineGetEntry(String a, KeyStore.ProtectionParameter p) {
            Object[] e = ENTRIES.get(a);
            if (e == null) return null;
            if (e[0] instanceof PrivateKey) return new KeyStore.PrivateKeyEntry((PrivateKey) e[0], (Certificate[]) e[1]);
            return new KeyStore.SecretKeyEntry((SecretKey) e[0]);
        }
    }

    /** RSA key pairs, stored under the alias of their KeyGenParameterSpec. */
    public static final class RsaGen extends KeyPairGeneratorSpi {
        private String alias;
        private int size = 2048;

        @Override public void initialize(int keysize, SecureRandom r) { size = keysize; }

        @Override public void initialize(AlgorithmParameterSpec s, SecureRandom r) {
            KeyGenParameterSpec k = (KeyGenParameterSpec) s;
            alias = k.getKeystoreAlias();
            if (k.getKeySize() > 0) size = k.getKeySize();
        }

        @Override public KeyPair generateKeyPair() {
            try {
                // A software JDK key pair: its private key's getEncoded returns the bytes, unlike
                // Android key store private keys, which return null. Purposes, digests and
                // paddings in the spec are ignored, since only the alias and key size are read.
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                g.initialize(size);
                KeyPair kp = g.generateKeyPair();
                if (alias != null) ENTRIES.put(alias, new Object[]{kp.getPrivate(), new Certificate[]{new Cert(kp.getPublic())}});
                return kp;
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }

    /** AES keys (security-crypto's master key), stored under their alias. */
    public static final class AesGen extends KeyGeneratorSpi {
        private String alias;
        private int size = 256;

        @Override protected void engineInit(SecureRandom r) {}

        @Override protected void engineInit(AlgorithmParameterSpec s, SecureRandom r) {
            KeyGenParameterSpec k = (KeyGenParameterSpec) s;
            alias = k.getKeystoreAlias();
            if (k.getKeySize() > 0) size = k.getKeySize();
        }

        @Override protected void engineInit(int keysize, SecureRandom r) { size = keysize; }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator g = KeyGenerator.getInstance("AES", "SunJCE");
                g.init(size);
                SecretKey k = g.generateKey();
                if (alias != null) ENTRIES.put(alias, new Object[]{k, new Certificate[0]});
                return k;
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }
}
