package lib.billing;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the store's key.
 */
final class SignatureVerifier
{
	private SignatureVerifier()
	{
	}

	/**
	 * @param publicKey Base64 X.509 RSA public key
	 * @param signedData the purchase data as it was signed
	 * @param signature Base64 SHA1withRSA signature of signedData
	 * @return true only when the signature verifies under the key
	 */
	static boolean verify(final String publicKey, final String signedData, final String signature)
	{
		if ((publicKey == null) || publicKey.isEmpty() || (signedData == null) || signedData.isEmpty()
				|| (signature == null) || signature.isEmpty())
			return false;

		try
		{
			final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			final Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (final Exception e)
		{
			// A key or signature that does not decode counts as not verified.
			return false;
		}
	}
}
