/*
 * Stand-in for the device's Android Keystore, which this host (Robolectric) does not have: a
 * security provider named "AndroidKeyStore" with a keystore kept in memory and an AES key generator
 * that takes a KeyGenParameterSpec and keeps the key under its alias. Only the keystore is replaced;
 * security-crypto and Tink run as they are. Compiled for the tests and the start, never the app.
 */
package br.com.belledex.tv;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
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

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class ChaveiroAndroid extends Provider {

    private static final Map<String, Key> chaves = new ConcurrentHashMap<>();

    public ChaveiroAndroid() {
        super("AndroidKeyStore", "1.0", "Android Keystore em memória");
        put("KeyStore.AndroidKeyStore", Chaveiro.class.getName());
        put("KeyGenerator.AES", GeradorAes.class.getName());
    }

    /** Installs the provider in place of one left by an earlier Robolectric sandbox. */
    public static void instalar() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new ChaveiroAndroid());
    }

    /** Keeps each key it makes under the alias of the KeyGenParameterSpec it was given. */
    public static final class GeradorAes extends KeyGeneratorSpi {
        private KeyGenParameterSpec parametros;

        @Override
        protected void engineInit(SecureRandom aleatorio) {
            throw new UnsupportedOperationException("KeyGenParameterSpec obrigatório");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom aleatorio) {
            parametros = (KeyGenParameterSpec) spec;
        }

        @Override
        protected void engineInit(int bits, SecureRandom aleatorio) {
            throw new UnsupportedOperationException("KeyGenParameterSpec obrigatório");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[parametros.getKeySize() / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey chave = new SecretKeySpec(bytes, "AES");
            chaves.put(parametros.getKeystoreAlias(), chave);
            return chave;
        }
    }

    public static final class Chaveiro extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] senha) {
            return chaves.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key chave, char[] senha, Certificate[] cadeia) {
            chaves.put(alias, chave);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] chave, Certificate[] cadeia) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificado) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            chaves.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(chaves.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return chaves.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return chaves.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return chaves.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificado) {
            return null;
        }

        @Override
        public void engineStore(OutputStream saida, char[] senha) {
        }

        @Override
        public void engineLoad(InputStream entrada, char[] senha) {
        }
    }
}
