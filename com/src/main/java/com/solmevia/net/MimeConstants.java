/*
 * MIME header names, content type strings and parameter names kept as shared constants; the
 * composed types build full type strings from their parts.
 */
package com.solmevia.net;

/**
 * Public, constants associated with Mime.
 *
 **/
public interface MimeConstants {
    String ContentTypeKeyword = "Content-Type";
    String ContentTransferEncodingKeyword = "Content-Transfer-Encoding";
    String MessageIDKeyword = "Message-ID";
    String MimeVersionKeyword = "Mime-Version";

    String PrimaryTypeDelimiter = "/";
    String TextPrimaryType = "text";
    String PlainSubType = "plain";
    /**
     * Equals TextPrimaryType, PrimaryTypeDelimiter and PlainSubType joined.
     */
    String TextPlainType = "text/plain";
    String MultipartPrimaryType = "multipart";
    String EncryptedSubType = "encrypted";
    String AlternativeSubType = "alternative";
    /**
     * Evaluates to "multipart/encrypted"; the line below evaluates to "multipart/alternative".
     */
    String MultipartEncryptedType = MultipartPrimaryType+PrimaryTypeDelimiter+EncryptedSubType;
    String MultipartAlternativeType = MultipartPrimaryType+PrimaryTypeDelimiter+AlternativeSubType;
    String PGPType = "application/pgp-encrypted";
    String OctetStreamType = "application/octet-stream";

    /**
     * The protocol for encryption.
     **/
    String ProtocolKeyword = "protocol";
    String MimeVersion = "1.0";

    String CharsetKeyword = "charset";
    String PGPMimeVersionField = "Version: 1";
}
