/*
 * Stand-in for com.valbeza.runtime.WindowsRegistry (host: the Windows registry, which this
 * machine does not have). Keys and values live in a plain text file named by the JVM property
 * "envelopes.registry" (default: <user.home>/registry.txt), in the .reg style:
 *
 *   [HKEY_CURRENT_USER\Software\Example\Key]
 *   "Value name"="text"
 *   "Port"=dword:00000019
 *   @="the key's default value"
 *
 * getData answers a dword in decimal and binary data as hex digits.
 */
package com.valbeza.runtime;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WindowsRegistry {
    public static final String FileProperty = "envelopes.registry";
    private static final String DefaultName = "@";
    private static final String Dword = "dword:";
    private static final String Hex = "hex:";

    private static File getFile() {
        return new File(System.getProperty(FileProperty,
            new File(System.getProperty("user.home"), "registry.txt").getPath()));
    }

    /** Keys in file order, each with its values in the file's own notation. */
    private static Map load() {
        Map keys = new LinkedHashMap();
        try {
            Map values = null;
            for (Iterator it = Files.readAllLines(getFile().toPath()).iterator(); it.hasNext();) {
                String line = ((String) it.next()).trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    values = new LinkedHashMap();
                    keys.put(line.substring(1, line.length() - 1), values);
                } else if (values != null && line.length() > 0) {
                    int eq = line.startsWith("\"") ? line.indexOf("\"=", 1) + 1 : line.indexOf('=');
                    if (eq > 0) {
                        values.put(unquote(line.substring(0, eq)), line.substring(eq + 1));
                    }
                }
            }
        } catch (IOException e) {
            // no registry file: no keys
        }
        return keys;
    }

    private static String unquote(String s) {
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return s;
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static String valueName(String name) {
        return name == null || name.length() == 0 ? DefaultName : name;
    }

    private static synchronized boolean save(Map keys, File file, String onlyKey) {
        try (PrintWriter out = new PrintWriter(file)) {
            for (Iterator it = keys.entrySet().iterator(); it.hasNext();) {
                Map.Entry key = (Map.Entry) it.next();
                String name = (String) key.getKey();
                if (onlyKey == null || name.equals(onlyKey) || name.startsWith(onlyKey + "\\")) {
                    out.println("[" + name + "]");
                    for (Iterator v = ((Map) key.getValue()).entrySet().iterator(); v.hasNext();) {
                        Map.Entry value = (Map.Entry) v.next();
                        String valueName = (String) value.getKey();
                        out.println((DefaultName.equals(valueName) ? valueName : quote(valueName))
                            + "=" + value.getValue());
                    }
                    out.println();
                }
            }
            return !out.checkError();
        } catch (IOException e) {
            return false;
        }
    }

    /** The value's data, or null when the key or value is missing ("" names the key itself). */
    public static synchronized String getData(String key, String name) {
        Map values = (Map) load().get(key);
        if (values == null) {
            return null;
        }
        String data = (String) values.get(valueName(name));
        if (data == null) {
            return valueName(name) == DefaultName ? "" : null;
        }
        if (data.startsWith(Dword)) {
            return String.valueOf(Long.parseLong(data.substring(Dword.length()), 16));
        }
        if (data.startsWith(Hex)) {
            return data.substring(Hex.length()).replace(",", "");
        }
        return unquote(data);
    }

    public static synchronized boolean exists(String key) {
        return load().containsKey(key);
    }

    /** The names of the subkeys directly under key\subkey (or key when subkey is null). */
    public static synchronized List enumerate(String key, String subkey) {
        String parent = subkey == null || subkey.length() == 0 ? key : key + "\\" + subkey;
        Map keys = load();
        if (!keys.containsKey(parent)) {
            return null;
        }
        List names = new ArrayList();
        for (Iterator it = keys.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            if (name.startsWith(parent + "\\") && name.indexOf('\\', parent.length() + 1) < 0) {
                names.add(name.substring(parent.length() + 1));
            }
        }
        return names;
    }

    /** Write the key and its subkeys to a file in the registry file's format. */
    public static synchronized boolean exportEntries(String filename, String key) {
        Map keys = load();
        return keys.containsKey(key) && save(keys, new File(filename), key);
    }

    private static synchronized boolean replace(String key, String name, String data) {
        Map keys = load();
        Map values = (Map) keys.get(key);
        if (values == null) {
            values = new LinkedHashMap();
            keys.put(key, values);
        }
        values.put(valueName(name), data);
        return save(keys, getFile(), null);
    }

    public static boolean replaceData(String key, String name, String data) {
        return replace(key, name, quote(data == null ? "" : data));
    }

    public static boolean replaceData(String key, String name, Integer data) {
        String hex = Integer.toHexString(data.intValue());
        return replace(key, name, Dword + "00000000".substring(hex.length()) + hex);
    }

    /** Binary data given as hex digits. */
    public static boolean replaceBinaryData(String key, String name, String hexData) {
        return replace(key, name, Hex + (hexData == null ? "" : hexData));
    }
}
