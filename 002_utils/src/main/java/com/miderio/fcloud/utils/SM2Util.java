/*
 * Wraps Bouncy Castle's SM2 for string use: encrypting UTF-8 text with a public key and decrypting
 * it with a private key, SM3withSM2 signing and verifying with a caller-supplied ID, and
 * generating SM2 key pairs. Keys travel as Base64 strings, public keys in X.509 form and private
 * keys in PKCS#8. These are the forms generateKeys emits and the two private parsers read back.
 * Ciphertext and signatures are Base64 too, so output from encryptByPublicKey or signByPrivateKey
 * can go straight into decryptByPrivateKey or verifyByPublicKey with the other key of the same
 * pair.
 */
package com.miderio.fcloud.utils;

import org.apache.xerces.impl.dv.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;

public class SM2Util {

	static {
		// Adds Bouncy Castle to the JVM provider list once, when the class loads; the methods
		// below still pass their own provider instance to each getInstance call.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * 解密
	 *
	 * @param data 待解密数据
	 * @param key 密钥
	 * @return
	 * @throws Exception
	 */
	public static String decryptByPrivateKey(String data, String key) throws Exception {
		// 获取私钥对象
		BCECPrivateKey privateKey = (BCECPrivateKey) generatePrivateKey(key);
		// SM2Engine takes low-level EC parameters, not JCA keys, so the curve, base point, order
		// and cofactor are copied out of the parsed key and paired with the private scalar.
		ECParameterSpec parameterSpec = privateKey.getParameters();
		ECDomainParameters domainParameters = new ECDomainParameters(parameterSpec.getCurve(), parameterSpec.getG(),
				parameterSpec.getN(), parameterSpec.getH());

		// 解密
		ECPrivateKeyParameters priKeyParameters = new ECPrivateKeyParameters(privateKey.getD(), domainParameters);
		SM2Engine engine = new SM2Engine();
		engine.init(false, priKeyParameters);
		// The whole Base64-decoded ciphertext is processed as one block, and the plaintext bytes
		// are read as UTF-8; a wrong key or altered ciphertext makes processBlock throw, and the
		// exception reaches the caller.
		return new String(engine.processBlock(Base64.decode(data), 0, Base64.decode(data).length),"utf-8");
	}

	/**
	 * 公钥加密
	 *
	 * @param data
	 *            待加密的字符串
	 * @param key
	 *            公钥
	 * @return
	 * @throws Exception
	 */
	public static String encryptByPublicKey(String data, String key) throws Exception {
		BCECPublicKey publicKey = (BCECPublicKey) generatePublicKey(key);
		ECParameterSpec parameterSpec = publicKey.getParameters();
		ECDomainParameters domainParameters = new ECDomainParameters(parameterSpec.getCurve(), parameterSpec.getG(),
				parameterSpec.getN(), parameterSpec.getH());

		ECPublicKeyParameters publicKeyParameters = new ECPublicKeyParameters(publicKey.getQ(), domainParameters);
		SM2Engine engine = new SM2Engine();
		// Encryption draws randomness for its ephemeral key, so encrypting the same text twice
		// gives different Base64 output; no SecureRandom is named here, so Bouncy Castle picks the
		// source.
		engine.init(true, new ParametersWithRandom(publicKeyParameters));
		return Base64.encode(engine.processBlock(data.getBytes("utf-8"), 0, data.getBytes("utf-8").length));
	}

	/**
	 * 签名
	 *
	 * @param data 待签名数据
	 * @param key 私钥
	 * @return
	 * @throws Exception
	 */
	public static String signByPrivateKey(String data, String key, String appID) throws Exception {
		PrivateKey priKey = generatePrivateKey(key);
		// 生成SM3摘要再生成签名
		Signature sig = Signature.getInstance("SM3withSM2", new BouncyCastleProvider());
		// The ID bytes enter the SM3 digest of the signer identity, so verifyByPublicKey only
		// succeeds when given the same appID; these bytes use the platform default charset, while
		// the data uses UTF-8.
		sig.setParameter(new SM2ParameterSpec(appID.getBytes()));
		sig.initSign(priKey);
        sig.update(data.getBytes("utf-8"));
		return  Base64.encode(sig.sign());
	}

	/**
	 * 验签
	 *
	 * @param sign 签名
	 * @param key 公钥
	 * @param appID
	 * @param originalText 原文
	 * @return
	 * @throws Exception
	 */
	public static boolean verifyByPublicKey(String sign, String key, String appID, String originalText) throws Exception {
		PublicKey pubKey = generatePublicKey(key);
		Signature sig = Signature.getInstance("SM3withSM2", new BouncyCastleProvider());
		sig.setParameter(new SM2ParameterSpec(appID.getBytes()));
		sig.initVerify(pubKey);
        sig.update(originalText.getBytes("utf-8"));
		// A signature that does not match returns false, but a value that is not a valid signature
		// encoding can throw instead.
		return sig.verify(Base64.decode(sign));
	}

	/**
	 * 生成密钥对
	 *
	 * @return
	 * @throws Exception
	 */
	public static Map<String, Object> generateKeys() throws Exception {
		ECGenParameterSpec sm2Spec = new ECGenParameterSpec("sm2p256v1");

		// 获取一个椭圆曲线类型的密匙对生成器
		final KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());

		// The next initialize call, with the named curve sm2p256v1, replaces this size setting, so
		// the keys come from that curve.
		kpg.initialize(256);
		kpg.initialize(sm2Spec);

		KeyPair keyPair = kpg.generateKeyPair();
		BCECPublicKey publicKey = (BCECPublicKey) keyPair.getPublic();
		BCECPrivateKey privateKey = (BCECPrivateKey) keyPair.getPrivate();

		HashMap<String, Object> keyMap = new HashMap<String, Object>(2);
		// getEncoded yields X.509 for the public key and PKCS#8 for the private key, the forms
		// generatePublicKey and generatePrivateKey parse; callers read the results under the keys
		// sm2PublicKey and sm2PrivateKey.
		keyMap.put("sm2PublicKey", Base64.encode(publicKey.getEncoded()));
		keyMap.put("sm2PrivateKey", Base64.encode(privateKey.getEncoded()));

		return keyMap;
	}

	/**
	 * 通过私钥byte[]生成私钥
	 */
	private static PrivateKey generatePrivateKey(String privateKey) throws Exception {
		byte[] keyBytes = Base64.decode(privateKey);
		// Input must be Base64 of a PKCS#8 EC private key; since the factory is Bouncy Castle's,
		// the result is the BCECPrivateKey that decryptByPrivateKey casts to, and malformed input
		// throws to the caller.
		PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance("EC", new BouncyCastleProvider());
		PrivateKey priKey = keyFactory.generatePrivate(pkcs8KeySpec);
		return priKey;
	}

	/**
	 * 通过公钥byte[]生成公钥
	 */
	private static PublicKey generatePublicKey(String publicKey) throws Exception {
		byte[] keyBytes = Base64.decode(publicKey);
		// Input must be Base64 of an X.509 EC public key; the Bouncy Castle factory returns the
		// BCECPublicKey type that encryptByPublicKey casts to.
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance("EC", new BouncyCastleProvider());
		PublicKey pubKey = keyFactory.generatePublic(x509KeySpec);
		return pubKey;
	}
}
