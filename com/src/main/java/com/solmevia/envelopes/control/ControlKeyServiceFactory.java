package com.solmevia.envelopes.control;

import com.solmevia.crypto.key.KeyServiceFactory;

class ControlKeyServiceFactory extends KeyServiceFactory {

}
