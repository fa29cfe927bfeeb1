/*
 * Subclasses CryptoServiceFactory without adding or overriding any members.
 */
package com.solmevia.envelopes.control;

import com.solmevia.crypto.CryptoServiceFactory;

class ControlServiceFactory extends CryptoServiceFactory {

}
