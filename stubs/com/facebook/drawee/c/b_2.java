/* Stand-in for the image library's controller builder base, under the obfuscated name the app calls. */
package com.facebook.drawee.c;

public class b_2 {

    /** What the app sets; nothing here reads it. */
    public boolean d;
}
