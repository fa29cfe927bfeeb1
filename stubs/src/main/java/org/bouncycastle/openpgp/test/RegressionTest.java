/*
 * Stand-in for org.bouncycastle.openpgp.test.RegressionTest (BouncyCastle's own OpenPGP
 * regression suite, not in the served bcpg jar). Its `tests` are real checks of the
 * BouncyCastle OpenPGP classes the crypto plugins use: key rings, signatures, public key
 * and passphrase encryption, armour and compression.
 */
package org.bouncycastle.openpgp.test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPBEEncryptedData;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.util.test.SimpleTest;
import org.bouncycastle.util.test.Test;

public class RegressionTest
{
    private static final String BC = "BC";
    private static final String UserID = "Regression Test <regression@test.example>";
    private static final char[] Passphrase = "regression passphrase".toCharArray();
    private static final byte[] Text = "BouncyCastle OpenPGP regression data".getBytes();

    public static Test[] tests = {
        new KeyRingTest(),
        new SignatureTest(),
        new PublicKeyEncryptionTest(),
        new PassphraseEncryptionTest(),
        new ArmorCompressionTest(),
    };

    private static PGPKeyRingGenerator keyRings;

    /** Makes (once) an RSA key ring with an encryption subkey. */
    static synchronized PGPKeyRingGenerator getKeyRings() throws Exception {
        if (Security.getProvider(BC) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        if (keyRings == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BC);
            generator.initialize(1024, new SecureRandom());
            Date now = new Date();
            PGPKeyPair master = new PGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), now);
            PGPKeyPair sub = new PGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), now);
            keyRings = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, master, UserID,
                SymmetricKeyAlgorithmTags.AES_256, Passphrase, true, null, null, new SecureRandom(), BC);
            keyRings.addSubKey(sub);
        }
        return keyRings;
    }

    static PGPPrivateKey getPrivateKey(PGPSecretKeyRing ring, long keyID) throws Exception {
        return ring.getSecretKey(keyID).extractPrivateKey(Passphrase, BC);
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            out.write(c);
        }
        return out.toByteArray();
    }

    static byte[] literal(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PGPLiteralDataGenerator literal = new PGPLiteralDataGenerator();
        OutputStream literalOut = literal.open(out, PGPLiteralData.BINARY, "data", data.length, new Date());
        literalOut.write(data);
        literal.close();
        return out.toByteArray();
    }

    /** Key rings: encode and parse again; user ID, self-signature and passphrase. */
    static class KeyRingTest extends SimpleTest {
        public String getName() {
            return "PGPKeyRingTest";
        }

        public void performTest() throws Exception {
            PGPPublicKeyRing pub = new PGPPublicKeyRing(getKeyRings().generatePublicKeyRing().getEncoded());
            PGPSecretKeyRing sec = new PGPSecretKeyRing(getKeyRings().generateSecretKeyRing().getEncoded());
            PGPPublicKey master = pub.getPublicKey();
            if (master.getKeyID() != sec.getSecretKey().getKeyID()) {
                fail("secret and public key IDs differ");
            }
            if (!UserID.equals(master.getUserIDs().next())) {
                fail("user ID lost");
            }
            PGPSignature selfSignature = (PGPSignature) master.getSignaturesForID(UserID).next();
            selfSignature.initVerify(master, BC);
            if (!selfSignature.verifyCertification(UserID, master)) {
                fail("self-signature does not verify");
            }
            if (getPrivateKey(sec, master.getKeyID()) == null) {
                fail("no private key with the right passphrase");
            }
            try {
                sec.getSecretKey().extractPrivateKey("wrong".toCharArray(), BC);
                fail("private key opened with a wrong passphrase");
            } catch (org.bouncycastle.openpgp.PGPException expected) {
                // a wrong passphrase must be refused
            }
        }
    }

    /** One-pass signature over literal data: good, and bad once the data changes. */
    static class SignatureTest extends SimpleTest {
        public String getName() {
            return "PGPSignatureTest";
        }

        public void performTest() throws Exception {
            PGPSecretKeyRing sec = getKeyRings().generateSecretKeyRing();
            PGPPublicKey master = sec.getPublicKey();
            PGPSignatureGenerator signer = new PGPSignatureGenerator(master.getAlgorithm(), HashAlgorithmTags.SHA256, BC);
            signer.initSign(PGPSignature.BINARY_DOCUMENT, getPrivateKey(sec, master.getKeyID()));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            signer.generateOnePassVersion(false).encode(out);
            out.write(literal(Text));
            signer.update(Text);
            signer.generate().encode(out);

            PGPObjectFactory factory = new PGPObjectFactory(out.toByteArray());
            PGPOnePassSignature onePass = ((PGPOnePassSignatureList) factory.nextObject()).get(0);
            byte[] data = readAll(((PGPLiteralData) factory.nextObject()).getInputStream());
            PGPSignature signature = ((PGPSignatureList) factory.nextObject()).get(0);
            onePass.initVerify(master, BC);
            onePass.update(data);
            if (!onePass.verify(signature)) {
                fail("signature does not verify");
            }
            signature.initVerify(master, BC);
            signature.update(data);
            signature.update((byte) '!');
            if (signature.verify()) {
                fail("signature verifies changed data");
            }
        }
    }

    /** Encryption to the public encryption subkey, with an integrity packet. */
    static class PublicKeyEncryptionTest extends SimpleTest {
        public String getName() {
            return "PGPPublicKeyEncryptionTest";
        }

        public void performTest() throws Exception {
            PGPSecretKeyRing sec = getKeyRings().generateSecretKeyRing();
            PGPPublicKey subkey = null;
            java.util.Iterator keys = getKeyRings().generatePublicKeyRing().getPublicKeys();
            while (keys.hasNext()) {
                PGPPublicKey key = (PGPPublicKey) keys.next();
                if (!key.isMasterKey()) {
                    subkey = key;
                }
            }
            if (subkey == null) {
                fail("no encryption subkey");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PGPEncryptedDataGenerator encrypter = new PGPEncryptedDataGenerator(
                SymmetricKeyAlgorithmTags.AES_128, true, new SecureRandom(), BC);
            encrypter.addMethod(subkey);
            OutputStream encrypted = encrypter.open(out, new byte[1024]);
            encrypted.write(literal(Text));
            encrypted.close();

            PGPEncryptedDataList list = (PGPEncryptedDataList) new PGPObjectFactory(out.toByteArray()).nextObject();
            PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) list.get(0);
            if (data.getKeyID() != subkey.getKeyID()) {
                fail("encrypted to the wrong key");
            }
            InputStream clear = data.getDataStream(getPrivateKey(sec, data.getKeyID()), BC);
            PGPLiteralData literal = (PGPLiteralData) new PGPObjectFactory(clear).nextObject();
            if (!areEqual(Text, readAll(literal.getInputStream()))) {
                fail("decrypted data differs");
            }
            if (!data.isIntegrityProtected() || !data.verify()) {
                fail("integrity check failed");
            }
        }
    }

    /** Conventional (passphrase) encryption: right and wrong passphrase. */
    static class PassphraseEncryptionTest extends SimpleTest {
        public String getName() {
            return "PGPPBETest";
        }

        public void performTest() throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PGPEncryptedDataGenerator encrypter = new PGPEncryptedDataGenerator(
                SymmetricKeyAlgorithmTags.CAST5, true, new SecureRandom(), BC);
            encrypter.addMethod(Passphrase);
            OutputStream encrypted = encrypter.open(out, new byte[1024]);
            encrypted.write(literal(Text));
            encrypted.close();

            PGPEncryptedDataList list = (PGPEncryptedDataList) new PGPObjectFactory(out.toByteArray()).nextObject();
            PGPPBEEncryptedData data = (PGPPBEEncryptedData) list.get(0);
            PGPLiteralData literal = (PGPLiteralData) new PGPObjectFactory(data.getDataStream(Passphrase, BC)).nextObject();
            if (!areEqual(Text, readAll(literal.getInputStream())) || !data.verify()) {
                fail("passphrase decryption failed");
            }

            list = (PGPEncryptedDataList) new PGPObjectFactory(out.toByteArray()).nextObject();
            try {
                ((PGPPBEEncryptedData) list.get(0)).getDataStream("wrong".toCharArray(), BC);
                fail("opened with a wrong passphrase");
            } catch (org.bouncycastle.openpgp.PGPException expected) {
                // the quick check of the session key must fail
            }
        }
    }

    /** Armoured key ring and compressed data come back unchanged. */
    static class ArmorCompressionTest extends SimpleTest {
        public String getName() {
            return "PGPArmoredCompressedTest";
        }

        public void performTest() throws Exception {
            byte[] encoded = getKeyRings().generatePublicKeyRing().getEncoded();
            ByteArrayOutputStream armored = new ByteArrayOutputStream();
            ArmoredOutputStream armor = new ArmoredOutputStream(armored);
            armor.write(encoded);
            armor.close();
            if (!new String(armored.toByteArray()).startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----")) {
                fail("no armour header");
            }
            byte[] decoded = readAll(PGPUtil.getDecoderStream(new ByteArrayInputStream(armored.toByteArray())));
            if (!areEqual(encoded, decoded)) {
                fail("armoured key ring differs");
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PGPCompressedDataGenerator compresser = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
            OutputStream compressed = compresser.open(out);
            compressed.write(literal(Text));
            compresser.close();
            PGPCompressedData data = (PGPCompressedData) new PGPObjectFactory(out.toByteArray()).nextObject();
            PGPLiteralData literal = (PGPLiteralData) new PGPObjectFactory(data.getDataStream()).nextObject();
            if (!areEqual(Text, readAll(literal.getInputStream()))) {
                fail("decompressed data differs");
            }
        }
    }
}
