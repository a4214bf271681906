/* Stand-in for an obfuscated Square library class that the app only reads one shared instance of. */
package com.squareup.a;

public final class a {
    public static final a a = new a();
}
