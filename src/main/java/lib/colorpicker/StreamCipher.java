/*
 * Wraps streams with AES/CBC encryption or decryption, using one key per app install kept in a
 * file named sec in the app's files directory. Each wrap builds a fresh Cipher through
 * createCipher, which obtains the key from getKey: loaded from disk once, or generated and saved
 * when none exists, then cached in a static holder under a lock. Data written through
 * encryptStream reads back through decryptStream only while that same key is in use.
 */
package lib.colorpicker;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("all")
public final class StreamCipher {

	private static final AlgorithmParameterSpec iv = new IvParameterSpec(
			"5y23grh683t@$#h6".getBytes()
	);

	private static final Object lock = new Object();
	/**
	 * One-element array used as a mutable static slot; read and written under lock in getKey.
	 */
	private static final Key[] keyHolder = { null };

	public static InputStream decryptStream(Context context, InputStream in) {
		// Each call gets its own Cipher, since a Cipher keeps per-stream state.
		return new CipherInputStream(in, createCipher(context, Cipher.DECRYPT_MODE));
	}

	public static OutputStream encryptStream(Context context, OutputStream out) {
		return new CipherOutputStream(out, createCipher(context, Cipher.ENCRYPT_MODE));
	}

	private static void saveKey(Context context) {

		try {
			final File filesDir = context.getFilesDir();
			final ObjectOutput out = new ObjectOutputStream(new FileOutputStream(new File(filesDir + "/sec")));

			try {
				// Only the raw encoded key bytes are serialized, as a byte[] object, which is the
				// exact form loadKey casts back.
				out.writeObject(keyHolder[0].getEncoded()); // Saves the key.
			} finally {
				out.close();
			}

		} catch (IOException e) {
			// On a write failure the key lives only in memory, so a later process that cannot read
			// the file generates a different key.
			e.printStackTrace();
		}
	}

	private static void loadKey(Context context) {

		try {
			final File filesDir = context.getFilesDir();
			final ObjectInput in = new ObjectInputStream(new FileInputStream(new File(filesDir + "/sec")));

			try {
				final byte[] encodedKey = (byte[]) in.readObject(); // Loads the key.
				// Rebuilds an AES key from the stored bytes; a missing or unreadable file throws
				// and leaves the holder null.
				keyHolder[0] = new SecretKeySpec(encodedKey, "AES");
			} finally {
				in.close();
			}

		} catch (IOException | ClassNotFoundException ignored) {
		}
	}

	private static Key getKey(Context context) {

		synchronized (lock) {

			try {

				// Checked inside the lock so only one thread loads or generates the key.
				if (keyHolder[0] == null) {
					loadKey(context);
				}

				// Still null means the file was absent or unreadable, since loadKey swallows those
				// errors.
				if (keyHolder[0] == null) {
					// Key does not exist, so regenerate.
					final KeyGenerator keygen = KeyGenerator.getInstance("AES");
					keygen.init(128);
					keyHolder[0] = keygen.generateKey();
					saveKey(context);
				}

			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}

			return keyHolder[0];
		}
	}

	private static Cipher createCipher(Context context, int mode) {

		Cipher cipher = null;

		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, getKey(context), iv);
		} catch (NoSuchAlgorithmException |
				NoSuchPaddingException |
				InvalidKeyException |
				InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}

		// Null when setup failed; the exception is only printed.
		return cipher;
	}
}
