package com.solmevia.crypto.test;

/**
 * Constants for tests.
 */
public interface Constants {
    /**
     * TestUser with TestPassphrase is the identity PrivateStorageTest uses for its storage.
     */
    String TestUser2 = "Test User2 <test2@testlab.example>";
    String TestPassphrase = "256 AV Audio"; // just a test password...
    String TestUser3 = "Test User3 <test3@testlab.example>";
    String TestPassphrase2 = "Memory F4800000"; // another test password
    String TestUser = "Test User <test@testlab.example>";
    String TestDataString = "This is a test.";
}
