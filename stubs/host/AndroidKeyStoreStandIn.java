// Host stand-in: Android's "AndroidKeyStore" JCA provider, which Robolectric does not register.
// Keeps AES secret keys in memory for this process. Registered by stubs/java.security (given in
// surefire's argLine), not by code.
package host;

import java.io.*;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.*;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
  static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();
  public AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore stand-in");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", AesGen.class.getName());
  }
  public static final class AesGen extends KeyGeneratorSpi {
    private String alias; private int bits = 256; private SecureRandom rnd = new SecureRandom();
    /**
     * Only the alias and key size are read from the spec. Purposes, block modes and authentication
     * limits are ignored, whereas Android's keystore enforces them on every use of the key.
     */
    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) throws InvalidAlgorithmParameterException {
      try { // reflection, not a cast: spec's class may come from another class loader than this provider
        alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
        int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
        if (size > 0) bits = size;
      } catch (ReflectiveOperationException | RuntimeException e) {
        throw new InvalidAlgorithmParameterException("need KeyGenParameterSpec, got " + spec, e);
      }
      if (r != null) rnd = r;
    }
    @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("KeyGenParameterSpec required"); }
    @Override protected void engineInit(int size, SecureRandom r) { throw new IllegalStateException("KeyGenParameterSpec required"); }
    @Override protected SecretKey engineGenerateKey() {
      byte[] b = new byte[bits / 8]; rnd.nextBytes(b);
      // Keys are plain SecretKeySpec objects whose getEncoded returns the key bytes, whereas
      // Android's keystore keys never expose their material.
      SecretKey k = new SecretKeySpec(b, "AES"); KEYS.put(Objects.requireNonNull(alias, "not initialised"), k); return k;
    }
  }
  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String a, char[] p) { return KEYS.get(a); }
    @Override public KeyStore.Entry engineGetEntry(String a, KeyStore.ProtectionParameter p) { // default impl rejects p == null
      SecretKey k = KEYS.get(a); return k == null ? null : new KeyStore.SecretKeyEntry(k);
    }
    @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) throws KeyStoreException {
      if (!(k instanceof SecretKey)) throw new KeyStoreException("only SecretKey supported"); KEYS.put(a, (SecretKey) k);
    }
    @Override public void engineDeleteEntry(String a) { KEYS.remove(a); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
    @Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
    @Override public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
    @Override public int engineSize() { return KEYS.size(); }
    /**
     * Reports the current time, not the time the entry was made, which is what Android's keystore
     * returns.
     */
    @Override public Date engineGetCreationDate(String a) { return KEYS.containsKey(a) ? new Date() : null; }
    @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
    @Override public Certificate engineGetCertificate(String a) { return null; }
    @Override public boolean engineIsCertificateEntry(String a) { return false; }
    @Override public String engineGetCertificateAlias(Certificate c) { return null; }
    @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) throws KeyStoreException { throw new KeyStoreException("unsupported"); }
    @Override public void engineSetCertificateEntry(String a, Certificate c) throws KeyStoreException { throw new KeyStoreException("unsupported"); }
    @Override public void engineStore(OutputStream o, char[] p) { throw new UnsupportedOperationException(); }
    @Override public void engineLoad(InputStream i, char[] p) { } // ks.load(null) is the Android idiom
  }
}
