/*
 * Stand-in for the device's Android Keystore, which Robolectric does not provide: a security
 * provider named "AndroidKeyStore" with a KeyStore that holds keys in memory for the life of the
 * process and an AES KeyGenerator that takes its alias and size from a KeyGenParameterSpec and
 * stores the new key under that alias. Used by the tests and the starter (the host's part only).
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStub extends Provider {

    /**
     * Keys live only in this static map, shared by every Store and kept for the life of the
     * process, whereas the device's keystore keeps them across restarts.
     */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreStub() {

        super("AndroidKeyStore", "1.0", "Android Keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());

    }

    /** Puts this provider in place of any earlier one. */
    public static void install() {

        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStub());

    }

    public static final class Store extends KeyStoreSpi {

        @Override
        public Key engineGetKey(final String alias, final char[] password) {

            return KEYS.get(alias);

        }

        @Override
        public Certificate[] engineGetCertificateChain(final String alias) {

            return null;

        }

        @Override
        public Certificate engineGetCertificate(final String alias) {

            return null;

        }

        @Override
        public Date engineGetCreationDate(final String alias) {

            return null;

        }

        @Override
        public void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain) {

            KEYS.put(alias, key);

        }

        @Override
        public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) {

            throw new UnsupportedOperationException();

        }

        @Override
        public void engineSetCertificateEntry(final String alias, final Certificate cert) {

            throw new UnsupportedOperationException();

        }

        @Override
        public void engineDeleteEntry(final String alias) {

            KEYS.remove(alias);

        }

        @Override
        public Enumeration<String> engineAliases() {

            return Collections.enumeration(KEYS.keySet());

        }

        @Override
        public boolean engineContainsAlias(final String alias) {

            return KEYS.containsKey(alias);

        }

        @Override
        public int engineSize() {

            return KEYS.size();

        }

        @Override
        public boolean engineIsKeyEntry(final String alias) {

            return KEYS.containsKey(alias);

        }

        @Override
        public boolean engineIsCertificateEntry(final String alias) {

            return false;

        }

        @Override
        public String engineGetCertificateAlias(final Certificate cert) {

            return null;

        }

        @Override
        public void engineStore(final OutputStream stream, final char[] password) {
        }

        @Override
        public void engineLoad(final InputStream stream, final char[] password) {
        }

    }

    public static final class Generator extends KeyGeneratorSpi {

        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(final SecureRandom random) {

            throw new IllegalStateException("a KeyGenParameterSpec is required");

        }

        @Override
        protected void engineInit(final AlgorithmParameterSpec params, final SecureRandom random)
            throws InvalidAlgorithmParameterException {

            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            }
            spec = (KeyGenParameterSpec) params;

        }

        @Override
        protected void engineInit(final int keySize, final SecureRandom random) {

            throw new IllegalStateException("a KeyGenParameterSpec is required");

        }

        @Override
        protected SecretKey engineGenerateKey() {

            try {
                KeyGenerator aes = KeyGenerator.getInstance("AES");
                // Only the spec's alias and key size are used; its purposes, block modes, paddings
                // and authentication settings are ignored, where the device enforces them, and the
                // key is an ordinary software AES key whose bytes can be read, unlike a device
                // keystore key.
                aes.init(spec.getKeySize());
                SecretKey key = aes.generateKey();
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (java.security.NoSuchAlgorithmException error) {
                throw new IllegalStateException(error);
            }

        }

    }

}
