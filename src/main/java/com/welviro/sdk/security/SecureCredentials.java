/*
 * Keeps a code and an access code encrypted at rest. updateCachedCredentials makes a fresh AES-GCM
 * key in the Android keystore under a fixed alias, encrypts the two values joined by a separator
 * character, and caches the Base64 IV and ciphertext as this JSON model through the session
 * manager. getDecryptedCredentials reverses this with the key under the same alias. It works only
 * while that key and the cached IV and ciphertext come from the same update. Every operation is
 * skipped below API 23.
 */
package com.welviro.sdk.security;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Pair;

import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.codehaus.jackson.annotate.JsonIgnore;

@JsonModel
public class SecureCredentials {
  /**
   * Base64 of the IV the cipher chose during encryption. Decryption must use the same IV.
   */
  private String encIv;
  private String encCreds;

  public String getEncCreds() {
    return encCreds;
  }

  public String getEncIv() {
    return encIv;
  }

  public void setEncCreds(String encCreds) {
    this.encCreds = encCreds;
  }

  public void setEncIv(String encIv) {
    this.encIv = encIv;
  }

  @JsonIgnore
  @Nullable
  public static SecureCredentials getCachedCredentials() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return NovoSdk.getSessionManager().readCachedObject(SecureCredentials.class);
    }
    return null;
  }

  @JsonIgnore
  @Nullable
  public Pair<String, String> getDecryptedCredentials() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return null;
    }
    try {
      KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      // Any failure from here on turns into null through the catch below. Examples are a missing
      // key entry, bad Base64 or a GCM tag mismatch.
      KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) ks.getEntry("com.welviro.sdk.ksalias", null);
      SecretKey secretKey = secretKeyEntry.getSecretKey();
      byte[] iv = android.util.Base64.decode(encIv, android.util.Base64.DEFAULT);
      // 128 is the tag length in bits that is expected on the ciphertext.
      GCMParameterSpec spec = new GCMParameterSpec(128, iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
      byte[] encrypted = android.util.Base64.decode(encCreds, android.util.Base64.DEFAULT);
      String creds = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
      // split drops trailing empty strings. "A" plus the separator plus "" therefore gives one
      // part, and the access code becomes "". With three parts A, B, C, the result is (A, B) and C
      // is ignored.
      String[] parts = creds.split("\u00fe");
      switch (parts.length) {
        case 0:
          return null;
        case 1:
          return Pair.create(parts[0], "");
        default:
          return Pair.create(parts[0], parts[1]);
      }
    } catch (Throwable t) {}
    return null;
  }

  public static boolean updateCachedCredentials(String code, String accessCode) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return false;
    } else {
      boolean result = true;
      // A null or empty code clears the cached entry and still returns true.
      if (StringUtils.isNullOrEmpty(code)) {
        // Clear active credentials.
        NovoSdk.getSessionManager().removeCachedObject(SecureCredentials.class);
      } else {
        try {
          SecretKey secretKey;
          KeyGenParameterSpec spec =
                  new KeyGenParameterSpec.Builder("com.welviro.sdk.ksalias", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                  .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                  .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                  .build();
          KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
          keyGenerator.init(spec);
          // A new key is made on every update under the same alias. The IV and ciphertext stored
          // below are written together so they match this key.
          secretKey = keyGenerator.generateKey();
          Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
          cipher.init(Cipher.ENCRYPT_MODE, secretKey);
          // No IV was passed to init, so the cipher makes one. It is read back here to be stored
          // beside the ciphertext.
          byte[] iv = cipher.getIV();
          String creds = String.format("%s\u00fe%s", code, accessCode);
          byte[] encCreds = cipher.doFinal(creds.getBytes(StandardCharsets.UTF_8));
          // Reuses the cached instance if there is one, so the write replaces its two fields.
          SecureCredentials secureCreds = SecureCredentials.getCachedCredentials();
          if (secureCreds == null) {
            secureCreds = new SecureCredentials();
          }
          secureCreds.setEncIv(android.util.Base64.encodeToString(iv, android.util.Base64.DEFAULT));
          secureCreds.setEncCreds(android.util.Base64.encodeToString(encCreds, android.util.Base64.DEFAULT));
          NovoSdk.getSessionManager().cacheObject(secureCreds);
        } catch (Throwable t) {
          // Caching is the last step, so any keystore or cipher failure before it writes nothing
          // and reports false.
          result = false;
        }
      }
      return result;
    }
  }
}
