package com.solmevia.crypto;

/**
 * XML tags of the crypto services, shared with the classes that
 * write Envelopes' settings files.
 */
public interface XMLTags
{

} // End XMLTags
