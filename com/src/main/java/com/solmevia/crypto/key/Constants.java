package com.solmevia.crypto.key;

/**
 * Constants of the key services.
 */
public interface Constants
{
    /** The package of the key service plugins. */
    String KeyPluginPackage = "com.solmevia.crypto.key.";

    /** The suffix of the key service plugin class names. */
    String KeyPluginSuffix = "Plugin";

    /** The functions a key service may offer. */
    String CreateFunction = "create";
    String DeleteFunction = "delete";
    String ExportPublicFunction = "exportPublic";
    String ImportPublicFunction = "importPublic";
    String IsFunctionSupportedFunction = "isFunctionSupported";
    String IsValidFunction = "isValid";

} // End Constants
